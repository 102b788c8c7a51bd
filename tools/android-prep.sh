#!/usr/bin/env bash
# Called by maven-antrun-plugin in the initialize phase (env vars come from pom.xml).
#  a) unzip each AAR copied by maven-dependency-plugin to $AARS/{main,test}/*.aar into $AARS/{main,test}/<name>/,
#     and its classes.jar (+ libs/*.jar) into $CLASSES (main) or $TEST_CLASSES (test), so they are on the class paths
#  b) aapt (v1, Debian): app manifest + app res + every main AAR's res ->
#       $OUT/resources.ap_ (binary resources for Robolectric) and $R_OUT/**/R.java for the app package and,
#       via --extra-packages, for every AAR package that has resources (androidx code reads e.g. androidx.core.R$id)
#  c) $TEST_CLASSES/com/android/tools/test_config.properties: where Robolectric finds the apk and manifest
set -euo pipefail
for scope in main test; do
  dest=$CLASSES; [ $scope = test ] && dest=$TEST_CLASSES
  mkdir -p "$AARS/$scope" "$dest"
  for aar in "$AARS/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      # aapt v1 does not know the <id name=".."/> shorthand that newer AARs use
      [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
                  -e '/<attr name="android:lStar"\/>/d' {} +
      # ^ android:lStar is an API 31 attribute, unknown to Debian's framework-res.apk (API 29)
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
      done
      touch "$d"
    fi
  done
done

mkdir -p "$OUT" "$R_OUT" "$TEST_CLASSES/com/android/tools"
res_args=()
[ -d "$RES" ] && res_args+=(-S "$RES")
asset_args=()
[ -d "$ASSETS" ] && asset_args+=(-A "$ASSETS" -0 txt)
extra=()
for d in "$AARS"/main/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | grep -vx "$PACKAGE" | paste -sd: -)
stamp="$OUT/inputs.txt"
printf '%s\n' "$MANIFEST" "${res_args[@]}" "$extra_csv" > "$stamp.new"
newer=""
[ -f "$OUT/resources.ap_" ] && newer=$(find "$MANIFEST" $( [ -d "$RES" ] && echo "$RES") $( [ -d "$ASSETS" ] && echo "$ASSETS") -newer "$OUT/resources.ap_" 2>/dev/null | head -1)
if [ -f "$OUT/resources.ap_" ] && cmp -s "$stamp" "$stamp.new" && [ -z "$newer" ] && [ -d "$R_OUT" ]; then
  echo "aapt: up to date"
else
  rm -rf "$R_OUT"; mkdir -p "$R_OUT"
  aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" -I "$ANDROID_JAR" \
    --custom-package "$PACKAGE" --extra-packages "$extra_csv" \
    -J "$R_OUT" -F "$OUT/resources.ap_"
  mv "$stamp.new" "$stamp"
  echo "aapt: packaged $(( ${#res_args[@]} / 2 )) res dirs; R.java for $PACKAGE + $(echo "$extra_csv" | tr ':' '\n' | wc -l) library packages"
fi
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PACKAGE
android_merged_assets=$ASSETS
PROPS

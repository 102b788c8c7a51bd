/*
 * Builds the app's Material 3 theme and a per-carrier accent palette. carrierAccent returns the
 * palette for a detected Carrier, or the neutral brand set when the carrier is null, and
 * rememberCarrierAccent animates toward that palette. HawwelhaTheme uses the neutral set for the
 * color scheme and LocalCarrierColors, forces right-to-left layout, and applies Tajawal text and
 * rounded shapes. rememberDark produces the dark flag that callers pass to these functions.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.R
import com.elnotro.syriatelpay.core.Carrier

/**
 * carrierColors reads these carrier primaries, and SyriatelDarkRed becomes the dark field of the
 * SYRIATEL palette. MtnDarkText serves as the MTN onPrimary.
 */
val SyriatelRed = Color(0xFFD32F2F)
val SyriatelDarkRed = Color(0xFFB71C1C)
val MtnYellow = Color(0xFFF9A825)
val MtnDarkText = Color(0xFF3E2723)

val SuccessGreen = Color(0xFF1C7C3A)
val WarningAmber = Color(0xFFC07000)

// Neutral brand accent used before a carrier is detected (first screen).
val BrandPrimary = Color(0xFF0B7A43)
/**
 * Fills the neutral palette's dark field and, in the light scheme only, onSecondaryContainer.
 */
val BrandDark = Color(0xFF075C32)

// Default before a carrier is detected: neutral container, matching light or dark mode.
fun neutralColors(dark: Boolean) = CarrierColors(
    primary = BrandPrimary,
    onPrimary = Color.White,
    container = if (dark) Color(0xFF0E2A1A) else Color(0xFFE2F3E8),
    dark = BrandDark,
)

// Holds the neutral light-mode look until a carrier is provided.
val LocalCarrierColors = staticCompositionLocalOf { neutralColors(dark = false) }

/**
 * A null carrier yields neutralColors for the given mode, and every other value goes to
 * carrierColors.
 */
fun carrierAccent(carrier: Carrier?, dark: Boolean): CarrierColors = when (carrier) {
    null -> neutralColors(dark)
    else -> carrierColors(carrier, dark)
}

// Same as carrierAccent but animates each color towards the target over 400ms
// instead of snapping.
@Composable
fun rememberCarrierAccent(carrier: Carrier?, dark: Boolean): CarrierColors {
    // Each animateColorAsState keeps its state across recompositions and restarts its tween
    // whenever its target changes. For example, a carrier change from null to MTN moves primary
    // from BrandPrimary to MtnYellow over 400ms, with blended colors on the frames in between.
    val target = carrierAccent(carrier, dark)
    // All four animations share one spec, so they finish together when the carrier changes.
    val tween = tween<androidx.compose.ui.graphics.Color>(durationMillis = 400)
    // The four calls must stay unconditional and in this order, because Compose matches remembered
    // animation state by call position.
    return target.copy(
        primary = animateColorAsState(target.primary, tween, label = "accentPrimary").value,
        onPrimary = animateColorAsState(target.onPrimary, tween, label = "accentOnPrimary").value,
        container = animateColorAsState(target.container, tween, label = "accentContainer").value,
        dark = animateColorAsState(target.dark, tween, label = "accentDark").value,
    )
}

/**
 * With no else branch, a new Carrier value fails to compile until it gets a palette here. Only
 * container varies with dark.
 */
fun carrierColors(carrier: Carrier, dark: Boolean): CarrierColors = when (carrier) {
    Carrier.SYRIATEL -> CarrierColors(
        primary = SyriatelRed,
        onPrimary = Color.White,
        container = if (dark) Color(0xFF3A1414) else Color(0xFFFFEBEE),
        dark = SyriatelDarkRed,
    )
    Carrier.MTN -> CarrierColors(
        primary = MtnYellow,
        onPrimary = MtnDarkText,
        container = if (dark) Color(0xFF3A2E0A) else Color(0xFFFFF8E1),
        dark = Color(0xFFF57F17),
    )
}

@Composable
fun HawwelhaTheme(
    dark: Boolean,
    content: @Composable () -> Unit,
) {
    // Neutral look for the app-wide theme; also provided as LocalCarrierColors.
    val accentContainer = neutralColors(dark)

    // Both schemes take their primary and container roles from the neutral palette, so
    // MaterialTheme colors never follow the carrier. Roles not listed keep Material 3 defaults.
    val colorScheme = if (dark) {
        // A transparent surfaceTint means tonal elevation adds no tint to elevated surfaces.
        darkColorScheme(
            primary = accentContainer.primary,
            onPrimary = accentContainer.onPrimary,
            primaryContainer = accentContainer.container,
            secondaryContainer = accentContainer.container,
            onSecondaryContainer = Color(0xFF9BE3B8),
            background = Color(0xFF0A0F0E),
            onBackground = Color.White,
            surface = Color(0xFF171D1C),
            onSurface = Color.White,
            surfaceVariant = Color(0xFF232A29),
            onSurfaceVariant = Color(0xFFC7C7CC),
            surfaceTint = Color.Transparent,
            error = Color(0xFFFF6B6B),
            outline = Color(0xFF34403E),
        )
    } else {
        lightColorScheme(
            primary = accentContainer.primary,
            onPrimary = accentContainer.onPrimary,
            primaryContainer = accentContainer.container,
            secondaryContainer = accentContainer.container,
            onSecondaryContainer = BrandDark,
            background = Color(0xFFF4F5F7),
            onBackground = Color(0xFF1C1C1E),
            surface = Color.White,
            onSurface = Color(0xFF1C1C1E),
            surfaceVariant = Color(0xFFF0F2F4),
            onSurfaceVariant = Color(0xFF5A5A60),
            surfaceTint = Color.Transparent,
            error = Color(0xFFC62828),
            outline = Color(0xFFE2E5E9),
        )
    }

    // Tajawal for all text; ExtraBold also serves the Black weight.
    val tajawal = FontFamily(
        Font(R.font.tajawal_regular, FontWeight.Normal),
        Font(R.font.tajawal_medium, FontWeight.Medium),
        Font(R.font.tajawal_bold, FontWeight.Bold),
        Font(R.font.tajawal_extrabold, FontWeight.ExtraBold),
        Font(R.font.tajawal_extrabold, FontWeight.Black),
    )
    // Only these seven styles use Tajawal, and the other Typography slots keep Material's default
    // font.
    val typography = Typography(
        headlineMedium = TextStyle(fontFamily = tajawal, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp, lineHeight = 32.sp),
        titleLarge = TextStyle(fontFamily = tajawal, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, lineHeight = 28.sp),
        titleMedium = TextStyle(fontFamily = tajawal, fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 24.sp),
        bodyLarge = TextStyle(fontFamily = tajawal, fontWeight = FontWeight.Medium, fontSize = 15.sp, lineHeight = 23.sp),
        bodyMedium = TextStyle(fontFamily = tajawal, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 21.sp),
        labelLarge = TextStyle(fontFamily = tajawal, fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 20.sp),
        labelMedium = TextStyle(fontFamily = tajawal, fontWeight = FontWeight.Bold, fontSize = 12.sp, lineHeight = 17.sp),
    )

    // Radii step up by 4dp from 12dp to 24dp, and extraSmall keeps its default.
    val shapes = Shapes(
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(20.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )

    // Right-to-left applies whatever the device locale. Because LocalCarrierColors is static, a
    // change to its value recomposes all of content.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalCarrierColors provides accentContainer,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            shapes = shapes,
            content = content,
        )
    }
}

/**
 * When useSystem is true, isDarkOverride is ignored and the result tracks the system setting.
 */
@Composable
fun rememberDark(useSystem: Boolean, isDarkOverride: Boolean): Boolean =
    if (useSystem) isSystemInDarkTheme() else isDarkOverride

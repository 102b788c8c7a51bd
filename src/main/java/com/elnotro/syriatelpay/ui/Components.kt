/*
 * The shared design-system pieces the screens call: cards, fields, buttons, the confirm dialog,
 * the segmented control, icons, avatars, chips, badges, small texts, the bar chart and the entry
 * animation, plus the muted, blue and note colours and the carrier tint. There is no icon art:
 * AppIcon draws one plain solid shape per icon name, each name in its own colour, and every
 * button that would show only an icon also shows a word.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.carrierForPhone

// Secondary text on both light and dark backgrounds.
val MutedColor = Color(0xFF8E8E93)
// Link-style action text (the settings screen's save buttons).
val AppBlue = Color(0xFF1E88E5)

// The theme's background decides light or dark, so these helpers follow HawwelhaTheme's flag.
@Composable
private fun darkTheme(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

/** Colour of a pinned note line: brown on light backgrounds, light amber on dark ones. */
@Composable
fun noteColor(): Color = if (darkTheme()) Color(0xFFFFCC80) else Color(0xFF8D5B00)

// The stored carrier name wins; without one the phone's prefix decides, and null means unknown.
private fun carrierOf(carrier: String?, phone: String): Carrier? =
    Carrier.entries.find { it.name == carrier } ?: carrierForPhone(phone)

/** A card background tinted with the carrier's container colour, or the plain surface. */
@Composable
fun carrierTint(carrier: String?, phone: String): Color =
    carrierOf(carrier, phone)?.let { carrierColors(it, darkTheme()).container } ?: MaterialTheme.colorScheme.surface

/**
 * A rounded, outlined card whose content lays out as a column with no inner padding; the callers
 * pad their own content. A non-null onClick makes the whole card clickable.
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    containerColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    val colors = CardDefaults.cardColors(containerColor = containerColor ?: MaterialTheme.colorScheme.surface)
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    if (onClick != null) Card(onClick, modifier.fillMaxWidth(), shape = shape, colors = colors, border = border, content = content)
    else Card(modifier.fillMaxWidth(), shape = shape, colors = colors, border = border, content = content)
}

/**
 * An outlined text field with its label inside. maxLength cuts longer input, note shows a line
 * under the field, highlight colours the focused border and label, and forceLtr keeps numbers
 * left to right inside the right-to-left layout. More than one line turns singleLine off.
 */
@Composable
fun AppField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    minLines: Int = 1,
    singleLine: Boolean = minLines == 1,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    note: String? = null,
    noteBold: Boolean = false,
    maxLength: Int? = null,
    highlight: Color? = null,
    forceLtr: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(if (maxLength != null) it.take(maxLength) else it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = leadingIcon,
        trailingIcon = trailing,
        supportingText = if (note != null) { { Text(note, fontWeight = if (noteBold) FontWeight.Bold else null) } } else null,
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        textStyle = if (forceLtr) LocalTextStyle.current.copy(textDirection = TextDirection.Ltr) else LocalTextStyle.current,
        shape = RoundedCornerShape(14.dp),
        colors = if (highlight != null) OutlinedTextFieldDefaults.colors(focusedBorderColor = highlight, focusedLabelColor = highlight)
        else OutlinedTextFieldDefaults.colors(),
    )
}

/** A full-width filled button in the carrier's primary colour. */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val cc = LocalCarrierColors.current
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = cc.primary, contentColor = cc.onPrimary),
    ) { Text(text, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

/** A full-width outlined button. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(14.dp),
    ) { Text(text, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

/** Asks before a destructive step. The red confirm button runs onConfirm and then onDismiss. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.ExtraBold) },
        text = { Text(message) },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        confirmButton = {
            TextButton({ onConfirm(); onDismiss() }) {
                Text(confirmLabel, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("إلغاء") } },
    )
}

/** A row of equal segments; the selected one is filled with the carrier's primary colour. */
@Composable
fun Segmented(
    items: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val cc = LocalCarrierColors.current
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(3.dp),
    ) {
        items.forEachIndexed { i, label ->
            val selected = i == selectedIndex
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (selected) cc.primary else Color.Transparent)
                    .clickable { onSelected(i) }
                    .padding(vertical = 8.dp, horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) cc.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

// The solid shapes AppIcon can draw.
private enum class IconShape {
    Circle, Square, RoundedSquare, TriangleUp, TriangleDown, TriangleRight, Diamond, Hexagon,
    Pentagon, Octagon, Star, Plus, BarH, BarV, Oval, HalfDisc, ThreeQuarter, Bolt, Page, Trapezoid,
}

// One shape and one colour per icon name. Every colour sits at mid lightness, so it reads on the
// light and the dark backgrounds. Back points right because the layout is always right to left.
private val iconArt: Map<String, Pair<IconShape, Color>> = mapOf(
    "home" to (IconShape.TriangleUp to Color(0xFF26A69A)),
    "pay" to (IconShape.Circle to Color(0xFFD81B60)),
    "grid" to (IconShape.Square to Color(0xFF689F38)),
    "log" to (IconShape.BarH to Color(0xFF7E57C2)),
    "customers" to (IconShape.Oval to Color(0xFFEF6C00)),
    "settings" to (IconShape.Hexagon to Color(0xFF757575)),
    "back" to (IconShape.TriangleRight to Color(0xFF78909C)),
    "balance" to (IconShape.HalfDisc to Color(0xFF00897B)),
    "bolt" to (IconShape.Bolt to Color(0xFFE65100)),
    "copy" to (IconShape.Page to Color(0xFF5C6BC0)),
    "delete" to (IconShape.TriangleDown to Color(0xFFE53935)),
    "edit" to (IconShape.Diamond to Color(0xFF8D6E63)),
    "history" to (IconShape.BarV to Color(0xFF0288D1)),
    "people" to (IconShape.Trapezoid to Color(0xFFAB47BC)),
    "plus" to (IconShape.Plus to Color(0xFF43A047)),
    "refresh" to (IconShape.ThreeQuarter to Color(0xFF0097A7)),
    "search" to (IconShape.Octagon to Color(0xFF1E88E5)),
    "star" to (IconShape.Star to Color(0xFFC98A00)),
    "userplus" to (IconShape.Pentagon to Color(0xFFEC407A)),
    "wallet" to (IconShape.RoundedSquare to Color(0xFFA1887F)),
)

// Points are given as fractions of the icon box.
private fun DrawScope.polygon(color: Color, vararg xy: Float) {
    val path = Path()
    path.moveTo(xy[0] * size.width, xy[1] * size.height)
    for (i in 2 until xy.size step 2) path.lineTo(xy[i] * size.width, xy[i + 1] * size.height)
    path.close()
    drawPath(path, color)
}

// A regular polygon (or, with two radii, a star) centred in the box, first point at the top.
private fun DrawScope.regular(color: Color, points: Int, outer: Float, inner: Float = outer) {
    val xy = FloatArray(points * 2)
    for (i in 0 until points) {
        val r = if (i % 2 == 0) outer else inner
        val a = -PI / 2 + 2 * PI * i / points
        xy[2 * i] = 0.5f + r * cos(a).toFloat()
        xy[2 * i + 1] = 0.5f + r * sin(a).toFloat()
    }
    polygon(color, *xy)
}

private fun DrawScope.drawIconShape(shape: IconShape, c: Color) {
    val w = size.width
    val h = size.height
    when (shape) {
        IconShape.Circle -> drawCircle(c, radius = size.minDimension * 0.45f)
        IconShape.Square -> drawRect(c, Offset(w * 0.1f, h * 0.1f), Size(w * 0.8f, h * 0.8f))
        IconShape.RoundedSquare -> drawRoundRect(c, Offset(w * 0.08f, h * 0.18f), Size(w * 0.84f, h * 0.64f), CornerRadius(w * 0.16f))
        IconShape.TriangleUp -> polygon(c, 0.5f, 0.08f, 0.94f, 0.88f, 0.06f, 0.88f)
        IconShape.TriangleDown -> polygon(c, 0.06f, 0.12f, 0.94f, 0.12f, 0.5f, 0.92f)
        IconShape.TriangleRight -> polygon(c, 0.12f, 0.06f, 0.92f, 0.5f, 0.12f, 0.94f)
        IconShape.Diamond -> polygon(c, 0.5f, 0.04f, 0.96f, 0.5f, 0.5f, 0.96f, 0.04f, 0.5f)
        IconShape.Hexagon -> regular(c, 6, 0.47f)
        IconShape.Pentagon -> regular(c, 5, 0.47f)
        IconShape.Octagon -> regular(c, 8, 0.47f)
        IconShape.Star -> regular(c, 10, 0.5f, 0.22f)
        IconShape.Plus -> polygon(
            c, 0.35f, 0.06f, 0.65f, 0.06f, 0.65f, 0.35f, 0.94f, 0.35f, 0.94f, 0.65f, 0.65f, 0.65f,
            0.65f, 0.94f, 0.35f, 0.94f, 0.35f, 0.65f, 0.06f, 0.65f, 0.06f, 0.35f, 0.35f, 0.35f,
        )
        IconShape.BarH -> drawRoundRect(c, Offset(w * 0.04f, h * 0.32f), Size(w * 0.92f, h * 0.36f), CornerRadius(h * 0.18f))
        IconShape.BarV -> drawRoundRect(c, Offset(w * 0.32f, h * 0.04f), Size(w * 0.36f, h * 0.92f), CornerRadius(w * 0.18f))
        IconShape.Oval -> drawOval(c, Offset(w * 0.04f, h * 0.2f), Size(w * 0.92f, h * 0.6f))
        IconShape.HalfDisc -> drawArc(c, 180f, 180f, true, Offset(w * 0.04f, h * 0.3f), Size(w * 0.92f, h * 0.92f))
        IconShape.ThreeQuarter -> drawArc(c, -45f, 270f, true, Offset(w * 0.05f, h * 0.05f), Size(w * 0.9f, h * 0.9f))
        IconShape.Bolt -> polygon(c, 0.62f, 0.03f, 0.18f, 0.56f, 0.47f, 0.56f, 0.38f, 0.97f, 0.82f, 0.42f, 0.53f, 0.42f)
        IconShape.Page -> drawRoundRect(c, Offset(w * 0.2f, h * 0.05f), Size(w * 0.6f, h * 0.9f), CornerRadius(w * 0.1f))
        IconShape.Trapezoid -> polygon(c, 0.3f, 0.18f, 0.7f, 0.18f, 0.96f, 0.84f, 0.04f, 0.84f)
    }
}

/**
 * Draws the icon named name as one solid shape in that name's own colour, 24 dp unless the
 * modifier sizes it. A name with no shape of its own is drawn as a dot in color.
 */
@Composable
fun AppIcon(name: String, modifier: Modifier = Modifier, color: Color = LocalContentColor.current) {
    val art = iconArt[name]
    Canvas(modifier.size(24.dp)) {
        if (art != null) drawIconShape(art.first, art.second) else drawCircle(color, radius = size.minDimension * 0.3f)
    }
}

/** The same icon at a given size. The shapes are solid, so strokeWidth draws nothing. */
@Composable
fun pIcon(name: String, size: Dp, strokeWidth: Float) = AppIcon(name, Modifier.size(size))

/** A full-width outlined button with an icon and its label. */
@Composable
fun IconLabelButton(icon: String, label: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        AppIcon(icon, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** A tinted circle holding the first letter of name (a question mark when it is blank). */
@Composable
fun Avatar(name: String, color: Color = LocalCarrierColors.current.primary, sizeDp: Int = 44) {
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(color.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.trim().take(1).ifEmpty { "؟" },
            color = color,
            fontSize = (sizeDp * 0.42f).sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/** A small card with a title, a large value in the accent colour and an optional line under it. */
@Composable
fun StatCard(
    title: String,
    value: String,
    modifier: Modifier,
    accent: Color,
    right: (@Composable () -> Unit)? = null,
) {
    AppCard(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(value, color = accent, fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1)
            right?.invoke()
        }
    }
}

/** A horizontal or vertical gap of size, whichever way the parent lays out. */
@Composable
fun Space(size: Dp) = Spacer(Modifier.size(size))

/** A bold section heading above a card. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 6.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

/** A muted, centred hint line. */
@Composable
fun InfoText(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

/** A centred title and message for an empty list; a blank title is left out. */
@Composable
fun EmptyState(title: String, message: String) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (title.isNotBlank()) Text(title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** Key and value pairs in two columns: the key small and muted, the value bold under it. */
@Composable
fun KvGrid(pairs: List<Pair<String, String>>) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        pairs.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (k, v) ->
                    Column(Modifier.weight(1f)) {
                        Text(k, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        Text(v, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                // An odd last pair keeps its half width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Vertical bars scaled to the largest value, with a label under each. With a selected index the
 * other bars are faded, and onSelect makes each bar tappable.
 */
@Composable
fun BarChart(
    labels: List<String>,
    values: List<Double>,
    color: Color,
    modifier: Modifier = Modifier,
    selectedIndex: Int = -1,
    onSelect: ((Int) -> Unit)? = null,
) {
    val max = values.maxOrNull()?.takeIf { it > 0 } ?: 1.0
    Row(
        modifier.fillMaxWidth().height(140.dp).padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        values.forEachIndexed { i, v ->
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(if (onSelect != null) Modifier.clickable { onSelect(i) } else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
                    Box(
                        Modifier
                            .fillMaxWidth(0.7f)
                            .fillMaxHeight((v / max).toFloat().coerceIn(0.02f, 1f))
                            .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp))
                            .background(if (selectedIndex < 0 || selectedIndex == i) color else color.copy(alpha = 0.4f)),
                    )
                }
                Text(
                    labels.getOrElse(i) { "" },
                    fontSize = 10.sp,
                    fontWeight = if (i == selectedIndex) FontWeight.ExtraBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

/** A label with a switch at the end of the row. */
@Composable
fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A plain bold text in the given colour. */
@Composable
fun Txt(text: String, color: Color) = Text(text, color = color, fontWeight = FontWeight.Bold)

/** A small pill naming the carrier of the stored name or the phone's prefix; nothing when unknown. */
@Composable
fun CarrierChip(carrier: String?, phone: String) {
    val c = carrierOf(carrier, phone) ?: return
    val cc = carrierColors(c, darkTheme())
    Text(
        if (c == Carrier.MTN) "MTN" else "سيريتل",
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(cc.primary).padding(horizontal = 6.dp, vertical = 1.dp),
        color = cc.onPrimary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/** A rounded badge: text in fg on bg. A solid bg with no fg gets white text. */
@Composable
fun StatusBadge(text: String, bg: Color, fg: Color = Color.White) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
    )
}

/** A small word button that puts text on the clipboard. */
@Composable
fun CopyButton(text: String, modifier: Modifier = Modifier) {
    val clipboard = LocalClipboardManager.current
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable { clipboard.setText(AnnotatedString(text)) },
        contentAlignment = Alignment.Center,
    ) {
        Text("نسخ", fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false)
    }
}

/** Collects the bold and normal pieces of one RichText. */
class RichTextScope {
    internal val builder = AnnotatedString.Builder()
    fun Bold(s: String) = builder.withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold)) { append(s) }
    fun Normal(s: String) = builder.append(s)
}

/** One text built from bold and normal pieces in the order the builder adds them. */
@Composable
fun RichText(builder: RichTextScope.() -> Unit) {
    Text(RichTextScope().apply(builder).builder.toAnnotatedString(), fontSize = 13.sp)
}

/** A solid dot with a soft halo of the same colour around it. */
@Composable
fun GlowDot(dotColor: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        drawCircle(Brush.radialGradient(listOf(dotColor.copy(alpha = 0.5f), Color.Transparent)), radius = size.minDimension / 2)
        drawCircle(dotColor, radius = size.minDimension / 5)
    }
}

/** Fades and slides content in once, each index a little later than the one before. */
@Composable
fun AnimatedItem(index: Int, content: @Composable () -> Unit) {
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    AnimatedVisibility(
        visibleState = visible,
        enter = fadeIn(tween(250, delayMillis = (index * 40).coerceAtMost(400))) +
            slideInVertically(tween(250, delayMillis = (index * 40).coerceAtMost(400))) { it / 4 },
    ) { content() }
}

/** Label of the permission help's dismiss button. */
@Composable
fun permissionHelpDismissLabel() = Text("ليس الآن")

/** Label of the permission help's button that opens the app's system settings. */
@Composable
fun permissionSettingsLabel() = Text("فتح الإعدادات")

/*
 * Draws one chat message as a bubble, styled by whether msg.fromUser is set. The sender side
 * decides the row alignment, corner shape, fill, border and text colour, and non-user messages
 * also get a round avatar before the bubble. A long press on the bubble and the small button under
 * it both copy msg.text to the clipboard and then call state.showToast, so any change to one copy
 * path should be made to the other as well.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Of its inputs, it reads only msg.text, msg.fromUser, state.showToast, colors.primary and
 * colors.onPrimary; every other colour comes from MaterialTheme.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AnimatedVisibilityScope.AssistantMessageBubble(
    msg: ChatMsg,
    state: AppState,
    colors: CarrierColors,
) {
    // Start and End follow the layout direction, so under right-to-left the side each sender lands
    // on is mirrored. Bottom alignment keeps the avatar level with the last line of a tall bubble.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (msg.fromUser) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The avatar and its 7.dp gap are placed first in the row, so they sit on the leading side
        // of non-user bubbles only.
        if (!msg.fromUser) {
            // This gradient is fixed and does not follow the colors passed in.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFFD32F2F), Color(0xFFF9A825)),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A 17.dp icon inside the 30.dp circle leaves 6.5.dp on each side.
                AppIcon("bolt", Modifier.size(17.dp), Color.White)
            }
            Spacer(Modifier.width(7.dp))
        }
        // It is read once here so that both copy handlers below use the same clipboard.
        val clipboard = LocalClipboardManager.current
        Column {
            // The bubble grows up to a 315.dp cap, and shorter text makes it narrower. The corner
            // nearest the avatar side is cut to 4.dp: bottomStart for user messages and bottomEnd
            // otherwise. The border shape repeats the non-user corners by hand, so a change to the
            // clip shape needs the same change in the border.
            Box(
                modifier = Modifier
                    .widthIn(max = 315.dp)
                    // الضغطة المطوّلة تنسخ الرسالة؛ الضغطة العادية لا تفعل شيئاً.
                    .combinedClickable(
                        onClick = { },
                        onLongClick = {
                            clipboard.setText(AnnotatedString(msg.text))
                            state.showToast("اننسخت الرسالة")
                        },
                    )
                    .clip(
                        RoundedCornerShape(
                            topStart = 18.dp, topEnd = 18.dp,
                            bottomEnd = if (msg.fromUser) 18.dp else 4.dp,
                            bottomStart = if (msg.fromUser) 4.dp else 18.dp,
                        ),
                    )
                    .background(
                        if (msg.fromUser) colors.primary
                        else MaterialTheme.colorScheme.surface,
                    )
                    .then(
                        if (msg.fromUser) Modifier else Modifier.border(
                            1.dp,
                            MaterialTheme.colorScheme.outline,
                            RoundedCornerShape(
                                topStart = 18.dp, topEnd = 18.dp,
                                bottomEnd = 4.dp, bottomStart = 18.dp,
                            ),
                        ),
                    )
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            ) {
                // عند الرسالة الخارجة، النص بلون يقرأ فوق اللون
                // الأساسي للمشغّل؛ عند الواردة، نص عادي.
                val msgColor = if (msg.fromUser) colors.onPrimary
                               else MaterialTheme.colorScheme.onSurface
                // The text wraps inside the 315.dp cap minus 28.dp of horizontal padding, which
                // leaves 287.dp. The 20.sp line height keeps wrapped 14.sp lines evenly spaced.
                Text(
                    text = msg.text,
                    color = msgColor,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
            // زر نسخ صريح تحت الفقاعة لكلا الجانبين.
            androidx.compose.material3.TextButton(
                onClick = {
                    clipboard.setText(AnnotatedString(msg.text))
                    state.showToast("اننسخت الرسالة")
                },
                modifier = Modifier.height(30.dp),
                colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = 6.dp, vertical = 0.dp,
                ),
            ) {
                // With a 30.dp height and no vertical padding, the button stays compact under the
                // bubble, holding only the icon, a 4.dp gap and the label.
                AppIcon("copy", Modifier.size(13.dp))
                Spacer(Modifier.width(4.dp))
                Text("نسخ", fontSize = 11.sp)
            }
        }
    }
}

/*
 * Shows MemoryCard and increments the shared refresh counter whenever MemoryCard invokes its
 * callback.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.MemoryCardItem(state: AppState, refresh: MutableIntState) {
    MemoryCard(state) { refresh.intValue++ }
}

/**
 * The assistant's memory notes: each with edit and delete, then a field to add one. Every change
 * goes through AppState's memory functions and then onChanged.
 */
@Composable
internal fun MemoryCard(state: AppState, onChanged: () -> Unit) {
    var draft by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<AppState.MemoryNote?>(null) }
    AppCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("ملاحظات يحفظها المساعد ويجيب منها عند سؤاله.", fontSize = 13.sp, color = MutedColor)
            state.memoryNotes.forEach { n ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(n.text, Modifier.weight(1f))
                    TextButton({ editing = n }) { Text("تعديل") }
                    TextButton({ state.deleteMemoryNote(n.id); onChanged() }) { Text("حذف") }
                }
            }
            AppField(draft, { draft = it }, "ملاحظة جديدة", maxLength = 500)
            PrimaryButton("حفظ في الذاكرة") {
                if (state.addMemoryNote(draft)) { draft = ""; onChanged(); state.showToast("تم الحفظ في الذاكرة") }
                else state.showToast("الملاحظة قصيرة جداً أو محفوظة من قبل", true)
            }
        }
    }
    editing?.let { n ->
        var text by remember(n.id) { mutableStateOf(n.text) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("تعديل الملاحظة", fontWeight = FontWeight.ExtraBold) },
            text = { AppField(text, { text = it }, "الملاحظة", minLines = 2, maxLength = 500) },
            confirmButton = { TextButton({ state.editMemoryNote(n.id, text); editing = null; onChanged() }) { Text("حفظ") } },
            dismissButton = { TextButton({ editing = null }) { Text("إلغاء") } },
        )
    }
}

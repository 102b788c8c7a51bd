/*
 * This log-screen list item only sets confirmDeleteAll to true. A click deletes nothing by itself;
 * the clearing is left to whatever reads that flag.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.LogDeleteAllButton(confirmDeleteAll: MutableState<Boolean>) {
    OutlinedButton(onClick = { confirmDeleteAll.value = true }, modifier = Modifier.fillMaxWidth()) { Text("حذف كل السجل") }
}

/*
 * This log-screen list item only calls onDeleteAll, which opens the confirmation. A click deletes
 * nothing by itself.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.LogDeleteAllButton(onDeleteAll: () -> Unit) {
    OutlinedButton(onClick = onDeleteAll, modifier = Modifier.fillMaxWidth()) { Text("حذف كل السجل") }
}

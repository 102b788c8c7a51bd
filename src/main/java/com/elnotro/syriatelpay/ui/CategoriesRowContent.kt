/*
 * Lays out the editor's button row. The delete button appears only when an existing category is
 * being edited, and it only raises the confirm-delete flag without deleting anything. The other
 * button closes the form.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.elnotro.syriatelpay.data.CategoryEntity

class CategoriesRowContent(
    private val existing: CategoryEntity?,
    private val confirmDeleteState: MutableState<Boolean>,
    private val addingState: MutableState<Boolean>,
    private val editingState: MutableState<CategoryEntity?>,
) {
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (existing != null) {
                TextButton(onClick = { confirmDeleteState.value = true }) {
                    Text("حذف", color = MaterialTheme.colorScheme.error)
                }
            }
            // Closes without saving. Clearing both the adding flag and the editing target covers
            // both add and edit modes.
            TextButton(onClick = {
                addingState.value = false
                editingState.value = null
            }) {
                Text("إلغاء")
            }
        }
    }
}

/*
 * Draws the recent operation at a given index inside its entry animation, passing the shared app
 * state, the open callback and the edit, note and delete state holders through unchanged.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.data.OperationEntity

internal class HomeItemContentLambda(
    private val items: List<Any?>,
    private val state: AppState,
    private val onOpenOperation: (OperationEntity) -> Unit,
    private val editRecent: MutableState<OperationEntity?>,
    private val noteRecent: MutableState<OperationEntity?>,
    private val deleteRecent: MutableState<OperationEntity?>,
) {
    // Renders one recent operation row wrapped in its entry animation
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast requires every item to be an OperationEntity; an item of any other type throws
        // a ClassCastException.
        val it = items[index] as OperationEntity
        AnimatedItem(index) {
            OperationItemContent(state, it, onOpenOperation, editRecent, noteRecent, deleteRecent)
        }
    }
}

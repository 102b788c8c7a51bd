/*
 * Wraps Compose state holders in small read and write extensions and lays out the categories
 * screen inside a lazy list. The builder receives shared state objects (selected carrier, SIM
 * slot, category, expanded, loading and note-dialog flags) and hands the same instances to several
 * composables, so a write in one is seen by the others on recomposition. The header item is always
 * emitted, then either a placeholder or the list and footer.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.data.CategoryEntity

internal fun MutableState<Carrier>.readCarrier(): Carrier = value

internal fun MutableIntState.readIntValue(): Int = intValue

internal fun MutableState<Boolean>.readFlag(): Boolean = value

/**
 * Assigning to value goes through the Compose snapshot system, so composables that read this state
 * are recomposed after the write.
 */
internal fun MutableState<Boolean>.writeFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<CategoryEntity?>.readCategory(): CategoryEntity? = value

private fun MutableState<Boolean>.readSelectedFlag(): Boolean = value

internal fun MutableState<Boolean>.writeSelectedFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readExpandedFlag(): Boolean = value

internal fun MutableState<Boolean>.writeExpandedFlag(value: Boolean) {
    this.value = value
}

internal fun MutableState<String>.readNameText(): String = value

internal fun MutableState<String>.readCodeText(): String = value

internal fun MutableState<String>.readNoteText(): String = value

private fun MutableState<Boolean>.readDialogFlag(): Boolean = value

internal fun MutableState<Boolean>.writeDialogFlag(value: Boolean) {
    this.value = value
}

/**
 * Lays out the categories screen: a header, then either an empty placeholder
 * or the category list followed by a footer.
 */
private fun LazyListScope.buildCategoryItems(
    categories: List<CategoryEntity>,
    isDualSim: Boolean,
    appState: AppState,
    carriers: List<Carrier>,
    selectedCarrier: MutableState<Carrier>,
    selectedSimSlot: MutableIntState,
    selectedCategory: MutableState<CategoryEntity?>,
    expanded: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    onCategorySelected: (CategoryEntity, Carrier, Int) -> Unit,
    note: String,
    showNoteDialog: MutableState<Boolean>
) {
    // The header is emitted unconditionally, so the carrier, SIM and category controls appear even
    // when categories is empty.
    item {
        CategoriesHeaderContent(
            isDualSim = isDualSim,
            appState = appState,
            carriers = carriers,
            selectedCarrier = selectedCarrier,
            selectedSimSlot = selectedSimSlot,
            categories = categories,
            selectedCategory = selectedCategory,
            expanded = expanded
        )
    }

    // An empty list yields two items in total (header and placeholder), and no footer; otherwise
    // there are three.
    if (categories.isEmpty()) {
        item {
            CategoriesEmptyContent(isLoading = isLoading)
        }
    } else {
        item {
            // The whole category list sits in one lazy item, so the lazy list does not load
            // individual categories on demand.
            CategoriesListContent(
                categories = categories,
                onCategorySelected = onCategorySelected,
                note = note,
                selectedCarrier = selectedCarrier,
                noteCategory = selectedCategory,
                showNoteDialog = showNoteDialog,
                appState = appState
            )
        }

        item {
            CategoriesFooterContent(isLoading = isLoading)
        }
    }
}

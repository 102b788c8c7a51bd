/*
 * Adds a single list item whose button sets adding to true to start entering a category.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal fun LazyListScope.CategoryAddItem(adding: MutableState<Boolean>) {

    item { PrimaryButton(text = "إضافة فئة جديدة", onClick = { adding.value = true }) }

}

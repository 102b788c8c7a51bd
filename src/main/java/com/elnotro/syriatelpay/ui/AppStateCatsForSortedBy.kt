package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.CategoryEntity

// Cheapest categories first.
internal fun Iterable<CategoryEntity>.sortedByPrice(): List<CategoryEntity> = sortedBy { it.price }

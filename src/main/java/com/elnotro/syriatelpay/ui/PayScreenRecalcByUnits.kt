package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Cat
import com.elnotro.syriatelpay.core.UnitsResult
import com.elnotro.syriatelpay.core.unitsSearch
import com.elnotro.syriatelpay.data.CategoryEntity

// يحوّل الفئات إلى Cat ويمرّرها مع عدد الوحدات المطلوب إلى unitsSearch
private fun recalcByUnitsResult(target: Double, cats: List<CategoryEntity>): UnitsResult =
    unitsSearch(target, cats.map { Cat(it.price, it.units) })

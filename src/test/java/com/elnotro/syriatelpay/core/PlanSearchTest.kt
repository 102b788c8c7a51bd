package com.elnotro.syriatelpay.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Category plans: by price (priceSearch) and by units (unitsSearch). */
class PlanSearchTest {
    private val cats = listOf(Cat(250.0, 250.0), Cat(500.0, 500.0), Cat(1200.0, 1200.0), Cat(100.0, 96.0))

    @Test fun priceSearchTakesFewestCategoriesReachingTheTarget() {
        val plan = priceSearch(1700.0, cats)!!
        assertEquals(listOf(PlanItem(1200.0, 1200.0, 1), PlanItem(500.0, 500.0, 1)), plan.items)
        assertEquals(1700.0, plan.totalPrice, 0.0)
        assertEquals(2, plan.count)
        // 260 is not reachable exactly: the smallest reachable amount above it (one 500), never the removed 96-unit category
        assertEquals(listOf(PlanItem(500.0, 500.0, 1)), priceSearch(260.0, cats)!!.items)
        assertNull(priceSearch(0.0, cats))
        assertNull(priceSearch(100.0, listOf(Cat(100.0, 96.0))))
    }

    @Test fun unitsSearchGivesOverAndUnderPlans() {
        // the smallest reachable total at or above the target wins over a single larger category
        val r = unitsSearch(1000.0, cats)
        assertEquals(listOf(PlanItem(500.0, 500.0, 2)), r.over!!.items)
        assertEquals(750.0, r.under!!.totalUnits, 0.0)
        assertEquals(750.0, r.under!!.totalPrice, 0.0)
        val big = unitsSearch(1_000_000.0, cats)
        assertTrue(big.tooLarge)
        assertEquals(600_000.0, big.maxTarget, 0.0)
        assertNull(unitsSearch(-1.0, cats).over)
    }
}

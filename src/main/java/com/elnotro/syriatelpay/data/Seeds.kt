/*
 * Builds the built-in seed data: price categories from two fixed quantity-to-cost tables, and four
 * ready profiles. categories() turns each pair into a CategoryEntity whose sale price equals its
 * quantity, and scales the second table by 100. profiles() returns one UNITS and one BILLS profile
 * per carrier. Both functions build new lists on every call and only read the immutable tables, so
 * they can be called in any order.
 */
package com.elnotro.syriatelpay.data

object Seeds {

    /**
     * Pairs of quantity to cost, used unscaled; for example, 250.0 to 192.0 yields quantity 250,
     * buy price 192 and sale price 250.
     */
    val syriatelUnits = listOf(
        250.0 to 192.0, 350.0 to 288.0, 500.0 to 384.0, 600.0 to 480.0, 700.0 to 576.0,
        1200.0 to 961.0, 2500.0 to 2019.0, 2800.0 to 2307.0, 2900.0 to 2403.0,
        3200.0 to 2596.0, 3800.0 to 3076.0, 5000.0 to 4038.0, 5500.0 to 4519.0,
        5800.0 to 4807.0, 6500.0 to 5288.0, 7500.0 to 6250.0, 8200.0 to 6826.0,
        8700.0 to 7211.0, 9500.0 to 7788.0, 9800.0 to 8173.0, 10500.0 to 8653.0,
        11500.0 to 9615.0, 12000.0 to 10096.0, 12700.0 to 10576.0, 14000.0 to 11538.0,
        15700.0 to 13076.0, 17500.0 to 14423.0, 19500.0 to 16057.0, 19800.0 to 16346.0,
        21000.0 to 17307.0, 22000.0 to 18365.0, 23000.0 to 19230.0, 25500.0 to 21153.0,
        29000.0 to 24038.0, 34500.0 to 28846.0, 38000.0 to 31730.0, 44500.0 to 37019.0,
        52000.0 to 43269.0, 57500.0 to 48076.0, 69000.0 to 57692.0, 86500.0 to 72115.0,
        92500.0 to 76923.0, 114000.0 to 95192.0, 127000.0 to 105769.0, 231000.0 to 192307.0,
        254000.0 to 211538.0, 288500.0 to 240384.0, 461500.0 to 384615.0
    )

    /**
     * Same pair layout as the first table, but categories() multiplies both values by 100, so 12.0
     * to 10.0 becomes quantity 1200, buy price 1000 and sale price 1200.
     */
    val mtnUnits = listOf(
        12.0 to 10.0, 15.0 to 12.0, 18.0 to 15.0, 24.0 to 20.0, 30.0 to 25.0,
        36.0 to 30.0, 42.0 to 35.0, 48.0 to 40.0, 60.0 to 50.0, 72.0 to 60.0,
        84.0 to 70.0, 102.0 to 85.0, 108.0 to 90.0, 120.0 to 100.0, 132.0 to 110.0,
        180.0 to 150.0, 205.0 to 170.0, 230.0 to 190.0, 240.0 to 200.0, 275.0 to 230.0,
        310.0 to 260.0, 335.0 to 280.0, 360.0 to 300.0, 385.0 to 320.0, 410.0 to 340.0,
        430.0 to 360.0, 480.0 to 400.0, 505.0 to 420.0, 530.0 to 440.0, 550.0 to 460.0,
        575.0 to 480.0, 600.0 to 500.0, 660.0 to 550.0, 720.0 to 600.0, 780.0 to 650.0,
        840.0 to 700.0, 900.0 to 750.0, 1200.0 to 1000.0, 1800.0 to 1500.0,
        2400.0 to 2000.0, 3000.0 to 2500.0, 3600.0 to 3000.0, 4200.0 to 3500.0,
        4320.0 to 3600.0, 5400.0 to 4500.0, 5760.0 to 4800.0, 6000.0 to 5000.0,
        6600.0 to 5500.0, 7200.0 to 6000.0, 8640.0 to 7200.0
    )

    /**
     * Output keeps the table order, all of the first table then all of the second, so its size is
     * the sum of both table sizes.
     */
    fun categories(): List<CategoryEntity> = buildList {
        // Nothing filters repeats, so a duplicate pair in a table yields a duplicate category.
        syriatelUnits.forEach { (qty, cost) ->
            add(CategoryEntity(carrier = "SYRIATEL", kind = "UNITS",
                units = qty, buyPrice = cost, price = qty))
        }
        // MTN seed values are listed in hundreds
        mtnUnits.forEach { (qty, cost) ->
            add(CategoryEntity(carrier = "MTN", kind = "UNITS",
                units = qty * 100, buyPrice = cost * 100, price = qty * 100))
        }
    }

    /**
     * Ids stay at the default 0, and sortOrder runs from 1 to 4. UNITS profiles buy and sell at
     * 1060, while BILLS profiles set freeAmount and sell at 1050 against a buy price of 1010.
     */
    fun profiles(): List<ProfileEntity> = listOf(
        ProfileEntity(name = "سيريتل مسبق الدفع", carrier = "SYRIATEL", kind = "UNITS",
            transferTemplate = "*150*1*{pass}*1*{amount}*{num}*{num}#", balanceTemplate = "*150*2*{dist}*{pass}*1#",
            simSlot = 0, buyQty = 1000.0, buyPrice = 1060.0, saleQty = 1000.0, salePrice = 1060.0, sortOrder = 1),
        ProfileEntity(name = "سيريتل لاحق الدفع", carrier = "SYRIATEL", kind = "BILLS",
            transferTemplate = "*150*1*{pass}*5*{amount}*{num}*{num}#", balanceTemplate = "*150*2*{dist}*{pass}*5#",
            simSlot = 0, freeAmount = true, buyQty = 1000.0, buyPrice = 1010.0, saleQty = 1000.0, salePrice = 1050.0, sortOrder = 2),
        ProfileEntity(name = "MTN مسبق الدفع", carrier = "MTN", kind = "UNITS",
            transferTemplate = "*150*{pass}*{num}*{amount}#", balanceTemplate = "*155*1#",
            simSlot = 1, buyQty = 1000.0, buyPrice = 1060.0, saleQty = 1000.0, salePrice = 1060.0, sortOrder = 3),
        ProfileEntity(name = "MTN لاحق الدفع", carrier = "MTN", kind = "BILLS",
            transferTemplate = "*154*{pass}*{num}*{amount}#", balanceTemplate = "*155*1#",
            simSlot = 1, freeAmount = true, buyQty = 1000.0, buyPrice = 1010.0, saleQty = 1000.0, salePrice = 1050.0, sortOrder = 4)
    )
}

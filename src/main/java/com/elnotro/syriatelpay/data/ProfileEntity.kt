/*
 * Holds one saved transfer profile: its carrier and kind, the dial templates, SIM slot, the buy
 * and sale rates per quantity, and display flags.
 */
package com.elnotro.syriatelpay.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only name, carrier, kind and transferTemplate have no default, so every caller must supply them.
 */
@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val carrier: String,            // SYRIATEL / MTN
    val kind: String,               // UNITS / BILLS
    val mode: String = "RETAIL",
    val transferTemplate: String,
    val balanceTemplate: String = "",
    val simSlot: Int = -1,
    val freeAmount: Boolean = false,
    val buyQty: Double = 1000.0,
    val buyPrice: Double = 1000.0,
    val saleQty: Double = 1000.0,
    val salePrice: Double = 1060.0,
    val lowBalance: Double = 0.0,
    val visible: Boolean = true,
    val custom: Boolean = false,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)

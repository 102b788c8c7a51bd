/*
 * Defines one row of the Room "operations" table, with one column per constructor property, and
 * gives defaults so a row can be built from just the fields at hand.
 */
package com.elnotro.syriatelpay.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign the next key on insert, and the nullable properties are stored
 * as NULL when unset.
 */
@Entity(tableName = "operations")
data class OperationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val ts: Long? = null,
    val dateStr: String = "",
    val timeStr: String = "",
    val carrier: String = "SYRIATEL",
    val kind: String = "UNITS",
    val mode: String = "RETAIL",
    val phone: String = "",
    val name: String = "",
    val code: String = "",
    val units: Double = 0.0,
    val price: Double = 0.0,
    val cost: Double = 0.0,
    val debt: Boolean = false,
    val failed: Boolean = false,
    val status: String = "RECORDED",
    val response: String = "",
    val note: String = "",
    val itemsJson: String? = null,
    val targetP: Double? = null,
    val targetU: Double? = null,
    val profileId: Long? = null,
    val customerId: Long? = null,
)

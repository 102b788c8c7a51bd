/*
 * Defines one row of the Room "payments" table, linked to a customer through customerId, which is
 * indexed for lookups.
 */
package com.elnotro.syriatelpay.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "payments",
    indices = [Index("customerId")],
)
/**
 * ts defaults to when the object is constructed, not when it is inserted.
 */
data class PaymentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long,
    val ts: Long = System.currentTimeMillis(),
    val amount: Double,
    val note: String = "",
    val isPurchase: Boolean = false,
    val isOpening: Boolean = false,
)

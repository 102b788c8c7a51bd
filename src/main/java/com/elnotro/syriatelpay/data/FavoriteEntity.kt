/*
 * Room row for a saved target phone with its carrier, service kind, amount and price, plus an
 * optional scheduled time that is null when unset and a done flag.
 */
package com.elnotro.syriatelpay.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    val phone: String,                 // الرقم الهدف
    val carrier: String,
    val kind: String = "UNITS",
    val amount: Double = 0.0,
    val price: Double = 0.0,
    val scheduledAt: Long? = null,
    val done: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)

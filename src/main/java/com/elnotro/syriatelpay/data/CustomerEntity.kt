package com.elnotro.syriatelpay.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** زبون/مورِّد. */
@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val tel: String,
    val note: String = "",
    val code: String = "",
    val isSupplier: Boolean = false,
    @ColumnInfo(defaultValue = "0") val openingBalance: Double = 0.0,
    val hidden: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)

package com.elnotro.syriatelpay.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// باقة/مبلغ لكل (شركة + نوع خدمة).
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val carrier: String,
    val kind: String,
    val price: Double,
    val units: Double,
    val buyPrice: Double = 0.0
)

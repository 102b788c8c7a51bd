/*
 * Builds one Room database over the six entity tables on first request and hands the same instance
 * to every later caller of get().
 */
package com.elnotro.syriatelpay.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** قاعدة البيانات. */
@Database(
    entities = [
        CategoryEntity::class, OperationEntity::class, FavoriteEntity::class,
        CustomerEntity::class, PaymentEntity::class, ProfileEntity::class
    ],
    version = 12, exportSchema = false
)
abstract class AppDb : RoomDatabase() {
    abstract fun dao(): AppDao

    companion object {
        /**
         * Volatile makes an instance assigned inside the lock visible to threads that read it
         * outside the lock.
         */
        @Volatile private var instance: AppDb? = null
        /**
         * Double-checked: the unlocked read is the fast path, and the second check inside
         * synchronized stops two threads from each building a database.
         */
        fun get(context: Context): AppDb = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDb::class.java, "hawwelha.db")
                // بدون ترحيلات: عند رفع الإصدار تُعاد بناء الجداول وتُصفَّر البيانات.
                .fallbackToDestructiveMigration()
                .build().also { instance = it }
        }
    }
}

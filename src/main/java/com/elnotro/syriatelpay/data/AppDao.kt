/*
 * Room data-access contract for six tables. Each table can be read once through a suspend call or
 * observed as a Flow that emits again after writes to that table. Inserts return the generated row
 * id, and updates match rows by primary key. Deletes work either by id or as whole-table clears,
 * with narrower clears for categories by carrier and kind, and for payments by customer.
 */
package com.elnotro.syriatelpay.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    // الباقات
    @Query("SELECT * FROM categories ORDER BY price ASC")
    suspend fun categories(): List<CategoryEntity>
    /**
     * Same ordering as categories(), but as a Flow, so collectors receive a fresh price-ascending
     * list after every change to the table.
     */
    @Query("SELECT * FROM categories ORDER BY price ASC")
    fun categoriesFlow(): Flow<List<CategoryEntity>>
    /**
     * With autoGenerate, an id of 0 lets Room assign the key, and the new key is returned here.
     */
    @Insert suspend fun insertCategory(c: CategoryEntity): Long
    /**
     * Rows are matched by primary key, so an entity whose id has no row changes nothing.
     */
    @Update suspend fun updateCategory(c: CategoryEntity)
    @Query("DELETE FROM categories WHERE id = :id") suspend fun deleteCategory(id: Long)
    /**
     * Both conditions must match, so categories of the same carrier but another kind are kept.
     */
    @Query("DELETE FROM categories WHERE carrier = :carrier AND kind = :kind")
    suspend fun clearCategories(carrier: String, kind: String)

    // العمليات
    @Query("SELECT * FROM operations ORDER BY ts DESC")
    suspend fun operations(): List<OperationEntity>
    /**
     * Newest first, because rows are ordered by descending timestamp.
     */
    @Query("SELECT * FROM operations ORDER BY ts DESC")
    fun operationsFlow(): Flow<List<OperationEntity>>
    @Insert suspend fun insertOperation(o: OperationEntity): Long
    @Update suspend fun updateOperation(o: OperationEntity)
    /**
     * Returns only the row count, so emptiness can be checked without loading every operation.
     */
    @Query("SELECT COUNT(*) FROM operations") suspend fun operationCount(): Int
    @Query("DELETE FROM operations") suspend fun clearOperations()
    /**
     * Removes one operation; an id with no row leaves the table unchanged.
     */
    @Query("DELETE FROM operations WHERE id = :id") suspend fun deleteOperation(id: Long)

    // المفضّلة
    @Query("SELECT * FROM favorites ORDER BY createdAt DESC")
    fun favoritesFlow(): Flow<List<FavoriteEntity>>
    @Insert suspend fun insertFavorite(f: FavoriteEntity): Long
    @Update suspend fun updateFavorite(f: FavoriteEntity)
    @Query("DELETE FROM favorites WHERE id = :id") suspend fun deleteFavorite(id: Long)
    @Query("DELETE FROM favorites") suspend fun clearFavorites()

    // الزبائن
    @Query("SELECT * FROM customers ORDER BY createdAt ASC")
    fun customersFlow(): Flow<List<CustomerEntity>>
    /**
     * Oldest first by createdAt, which matches customersFlow, so one-shot reads and observed lists
     * agree on order.
     */
    @Query("SELECT * FROM customers ORDER BY createdAt ASC")
    suspend fun customers(): List<CustomerEntity>
    @Insert suspend fun insertCustomer(c: CustomerEntity): Long
    @Update suspend fun updateCustomer(c: CustomerEntity)
    @Query("DELETE FROM customers WHERE id = :id") suspend fun deleteCustomer(id: Long)
    @Query("DELETE FROM customers") suspend fun clearCustomers()

    // الدفعات + البروفايلات
    @Insert suspend fun insertPayment(p: PaymentEntity): Long
    @Query("SELECT * FROM payments ORDER BY ts DESC") fun paymentsFlow(): Flow<List<PaymentEntity>>
    @Query("SELECT * FROM payments ORDER BY ts DESC") suspend fun payments(): List<PaymentEntity>
    @Query("DELETE FROM payments WHERE id = :id") suspend fun deletePayment(id: Long)
    /**
     * Removes only the payments whose customerId equals cid and leaves other customers' payments
     * in place.
     */
    @Query("DELETE FROM payments WHERE customerId = :cid") suspend fun clearPaymentsFor(cid: Long)
    @Query("DELETE FROM payments") suspend fun clearPayments()

    @Insert suspend fun insertProfile(p: ProfileEntity): Long
    @Update suspend fun updateProfile(p: ProfileEntity)
    @Query("SELECT * FROM profiles ORDER BY createdAt ASC") fun profilesFlow(): Flow<List<ProfileEntity>>
    @Query("SELECT * FROM profiles ORDER BY createdAt ASC") suspend fun profiles(): List<ProfileEntity>
    /**
     * Counts profiles without loading them, for example returning 0 on a fresh database.
     */
    @Query("SELECT COUNT(*) FROM profiles") suspend fun profileCount(): Int
    /**
     * Counts categories across every carrier and kind together.
     */
    @Query("SELECT COUNT(*) FROM categories") suspend fun categoryCount(): Int
    @Query("DELETE FROM profiles WHERE id = :id") suspend fun deleteProfile(id: Long)
    @Query("DELETE FROM profiles") suspend fun clearProfiles()
}

/*
 * Runs the Room DAO against an in-memory AppDb under Robolectric. It checks that inserts show up
 * in each flow in that flow's sort order, and that deletes and clears remove only the targeted
 * rows. Seeds are loaded into the same database, then checked for counts, prices and ordering.
 * Each test runs its suspend DAO calls in runBlocking and takes the first value each flow emits.
 */
package com.elnotro.syriatelpay.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Room on Robolectric: inserts, the order of each flow, and the seed data. */
@RunWith(RobolectricTestRunner::class)
class AppDaoTest {
    /**
     * Main-thread queries are allowed because runBlocking runs the DAO calls on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDb::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.dao()

    /**
     * The in-memory database is closed after each test, so every test starts empty.
     */
    @After fun close() = db.close()

    @Test fun insertsAndFlowOrder() = runBlocking {
        dao.insertOperation(OperationEntity(ts = 2_000, name = "b"))
        dao.insertOperation(OperationEntity(ts = 3_000, name = "c"))
        val id = dao.insertOperation(OperationEntity(ts = 1_000, name = "a"))
        // Operations come newest timestamp first, whatever the insert order.
        assertEquals(listOf("c", "b", "a"), dao.operationsFlow().first().map { it.name })
        // The row id returned by the insert is used to delete operation "a".
        dao.deleteOperation(id)
        assertEquals(2, dao.operationCount())

        dao.insertCustomer(CustomerEntity(name = "second", tel = "0944123456", createdAt = 20))
        dao.insertCustomer(CustomerEntity(name = "first", tel = "0933123456", createdAt = 10))
        // Customers are ordered by createdAt ascending, so the later insert comes first.
        assertEquals(listOf("first", "second"), dao.customersFlow().first().map { it.name })

        val cid = dao.customers().first().id
        dao.insertPayment(PaymentEntity(customerId = cid, ts = 5, amount = 100.0))
        // The second payment belongs to another customer id, so the clear below must leave it
        // alone.
        dao.insertPayment(PaymentEntity(customerId = cid + 1, ts = 9, amount = 200.0))
        // Payments come newest timestamp first.
        assertEquals(listOf(200.0, 100.0), dao.paymentsFlow().first().map { it.amount })
        dao.clearPaymentsFor(cid)
        assertEquals(listOf(200.0), dao.payments().map { it.amount })
    }

    @Test fun seeds() = runBlocking {
        Seeds.categories().forEach { dao.insertCategory(it) }
        // Profiles get createdAt 100, 99, 98 and so on, so later seeds are older.
        Seeds.profiles().forEachIndexed { i, p -> dao.insertProfile(p.copy(createdAt = 100L - i)) }
        assertEquals(Seeds.syriatelUnits.size + Seeds.mtnUnits.size, dao.categoryCount())
        val cats = dao.categoriesFlow().first()
        // Categories are emitted sorted by price.
        assertEquals(cats.sortedBy { it.price }, cats)
        val mtn = cats.first { it.carrier == "MTN" && it.units == 1200.0 }
        // The seeded buy and sell prices: MTN 1200 units cost 1000 and sell for 1200, Syriatel 250
        // units cost 192.
        assertEquals(1000.0 to 1200.0, mtn.buyPrice to mtn.price)
        val syr = cats.first { it.carrier == "SYRIATEL" && it.units == 250.0 }
        assertEquals(192.0 to 250.0, syr.buyPrice to syr.price)
        assertEquals(4, dao.profileCount())
        // The flow orders profiles by createdAt ascending, which reverses the seed order.
        assertEquals(Seeds.profiles().map { it.name }.reversed(), dao.profilesFlow().first().map { it.name })
        // Clearing MTN UNITS leaves only the Syriatel seed rows.
        dao.clearCategories("MTN", "UNITS")
        assertEquals(Seeds.syriatelUnits.size, dao.categories().size)
    }
}

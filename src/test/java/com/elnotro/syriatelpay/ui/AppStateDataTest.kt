/*
 * Tests AppState on a real Room file under Robolectric: seeding a fresh install, migrating an old
 * install, and a full backup export and import. Every AppState runs on its own Main-dispatcher
 * scope. idleUntil drives the main looper until the state's flows catch up. resetDb closes and
 * forgets the process-wide AppDb and deletes its file before and after each test. The round-trip
 * test compares a normalized snapshot of every table and setting taken before export with one
 * taken after import into an empty install.
 */
package com.elnotro.syriatelpay.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.core.parseImport
import com.elnotro.syriatelpay.data.AppDb
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.FavoriteEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds (the state's flows and launches run there). */
internal fun idleUntil(cond: () -> Boolean) {
    // Waits at most 15 seconds; then check throws IllegalStateException "timed out".
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs the queued main-looper tasks, where Dispatchers.Main work executes under
        // Robolectric.
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives work on other threads time to finish before the condition is
        // checked again.
        Thread.sleep(5)
    }
}

/** AppDb.get keeps one instance per class loader, across tests: close and forget it, as on a fresh install. */
internal fun resetDb(app: Context) {
    // The static field "instance" of AppDb is reached by reflection.
    val instance = AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (instance.get(null) as AppDb?)?.close()
    // Clearing the field makes the next AppDb.get build a new instance.
    instance.set(null, null)
    // Deleting the file removes rows left by an earlier test.
    app.deleteDatabase("hawwelha.db")
}

/**
 * Each test builds its own AppState over an empty database.
 */
@RunWith(RobolectricTestRunner::class)
class AppStateDataTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every scope is kept so tearDown and the round-trip test can cancel them.
     */
    private val scopes = mutableListOf<CoroutineScope>()

    /**
     * SupervisorJob keeps one failing child from cancelling the rest. The Main dispatcher puts the
     * work on the looper that idleUntil drives.
     */
    private fun newState() = AppState(app, CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scopes += it })

    @Before fun freshDb() = resetDb(app)

    @After fun tearDown() {
        // Scopes are cancelled before the reset, so no coroutine keeps using the closed database.
        scopes.forEach { it.cancel() }
        resetDb(app)
    }

    @Test fun seedsAFreshInstallOnce() = runBlocking {
        val s = newState()
        // Calling twice checks that the second call adds nothing: 48 Syriatel plus 50 MTN make
        // exactly 98.
        repeat(2) { s.seedIfNeeded() }
        val cats = s.dao.categories()
        assertEquals(48, cats.count { it.carrier == "SYRIATEL" && it.kind == "UNITS" })
        assertEquals(50, cats.count { it.carrier == "MTN" && it.kind == "UNITS" })
        assertEquals(98, cats.size)
        assertEquals(
            listOf("سيريتل مسبق الدفع", "سيريتل لاحق الدفع", "MTN مسبق الدفع", "MTN لاحق الدفع"),
            s.dao.profiles().sortedBy { it.sortOrder }.map { it.name },
        )
        // The seeded flag is set in settings once seeding has run.
        assertTrue(s.settings.seeded)
    }

    @Test fun seedMigratesAnOldInstallOnce() = runBlocking {
        val s = newState()
        // The old install has existing category, profile and operation rows, so the seed data is
        // not added on top.
        s.dao.insertCategory(CategoryEntity(carrier = "SYRIATEL", kind = "UNITS", price = 25.0, units = 2500.0, buyPrice = 20.0))
        s.dao.insertCategory(CategoryEntity(carrier = "SYRIATEL", kind = "CASH", price = 10.0, units = 10.0))
        s.dao.insertProfile(ProfileEntity(name = "سيريتل وحدات", carrier = "SYRIATEL", kind = "UNITS", transferTemplate = "*1#"))
        s.dao.insertProfile(ProfileEntity(name = "جملة", carrier = "SYRIATEL", kind = "UNITS", mode = "WHOLESALE", transferTemplate = "*2#"))
        s.dao.insertOperation(OperationEntity(ts = 1L, phone = "0933123456", units = 2500.0, price = 25.0, cost = 20.0))
        repeat(2) { s.seedIfNeeded() }
        // Seeding keeps only the UNITS category and scales its money by 100: price 25 becomes 2500
        // and buy price 20 becomes 2000, while the CASH row is removed. Running twice does not
        // scale it again.
        assertEquals(listOf(CategoryEntity(carrier = "SYRIATEL", kind = "UNITS", price = 2500.0, units = 2500.0, buyPrice = 2000.0)),
            s.dao.categories().map { it.copy(id = 0) })
        // The two old profiles are replaced by the one prepaid Syriatel profile.
        assertEquals(listOf("سيريتل مسبق الدفع"), s.dao.profiles().map { it.name })
        val op = s.dao.operations().single()
        // The operation's price and cost get the same × 100 scaling.
        assertEquals(2500.0 to 2000.0, op.price to op.cost)
    }

    @Test fun backupRoundTripGivesTheSameRows() = runBlocking {
        val s = newState()
        // Seeding first fills categories and profiles, so the backup carries them too.
        s.seedIfNeeded()
        val cid = s.dao.insertCustomer(CustomerEntity(name = "سامر", tel = "0933123456", note = "جار", code = "C1", openingBalance = 5000.0))
        s.dao.insertPayment(PaymentEntity(customerId = cid, ts = 1_700_000_000_000, amount = 2000.0, note = "دفعة"))
        s.dao.insertOperation(OperationEntity(ts = 1_700_000_100_000, dateStr = "14/11/2023", timeStr = "22:15:00",
            phone = "0933123456", name = "سامر", units = 5000.0, price = 5300.0, debt = true, note = "دين",
            targetP = 5300.0, targetU = 5000.0))
        s.dao.insertFavorite(FavoriteEntity(name = "سامر", phone = "0933123456", carrier = "SYRIATEL", amount = 5000.0, price = 5300.0))
        // The store name and a memory note are part of the backup as well.
        s.settings.storeName = "محل الأمل"
        s.addMemoryNote("المورد بيجي يوم الخميس")
        // Waits until each state flow has loaded the inserted rows; 98 categories and 4 profiles
        // are the seed counts.
        idleUntil {
            s.customers.value.size == 1 && s.operations.value.size == 1 && s.payments.value.size == 1 &&
                s.favorites.value.size == 1 && s.categories.value.size == 98 && s.profiles.value.size == 4
        }
        val before = rows(s)
        // The second value of the pair is the backup text.
        val text = s.exportText("backup").second

        // Cancelling, deleting the database and clearing the "hawwelha_settings" preferences
        // leaves an empty install, so only the backup text can bring the data back.
        scopes.forEach { it.cancel() }
        resetDb(app)
        app.getSharedPreferences("hawwelha_settings", Context.MODE_PRIVATE).edit().clear().commit()
        val fresh = newState()
        // The new state is not seeded; the import alone must restore every row and setting.
        fresh.applyImport(parseImport(text, "backup"), false, text)
        assertEquals(before, rows(fresh))
    }

    /**
     * Ids and createdAt are zeroed because the import assigns new ones. Payments are keyed by
     * their customer's phone, since customer ids change. Categories and profiles are sorted, so
     * row order does not affect the comparison.
     */
    private suspend fun rows(s: AppState): List<Any> {
        val tels = s.dao.customers().associate { it.id to it.tel }
        return listOf(
            s.dao.customers().map { it.copy(id = 0, createdAt = 0) },
            s.dao.operations().map { it.copy(id = 0) },
            s.dao.payments().map { tels[it.customerId] to it.copy(id = 0, customerId = 0) },
            s.dao.categories().map { it.copy(id = 0) }.sortedWith(compareBy({ it.carrier }, { it.kind }, { it.price })),
            s.dao.profiles().map { it.copy(id = 0, createdAt = 0) }.sortedBy { it.sortOrder },
            s.dao.favoritesFlow().first().map { it.copy(id = 0, createdAt = 0) },
            s.settings.storeName, s.memoryNotes.map { it.text },
        )
    }
}

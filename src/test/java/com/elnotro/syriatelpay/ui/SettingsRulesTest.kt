/*
 * Builds AppState directly on the test Application, with no UI, to check backup restore and the
 * subscription gate. Each test starts and ends with resetDb, and tearDown cancels the scope so
 * work launched by AppState instances stops. The merge and legacy tests parse a backup with
 * parseImport and apply it in merge or replace mode; the gate test writes a subscription state
 * into Settings and builds a fresh AppState to read it.
 */
package com.elnotro.syriatelpay.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.core.SubState
import com.elnotro.syriatelpay.core.SubStatus
import com.elnotro.syriatelpay.core.parseImport
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the settings' backup restore and the subscription gate, at AppState level. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failing child from cancelling the rest; Main runs on Robolectric's
     * main looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val day = 24L * 60 * 60 * 1000

    @Before fun setUp() = resetDb(app)

    @After fun tearDown() {
        scope.cancel()
        resetDb(app)
    }

    /**
     * Every row gets the same ts and date, and only the time differs between them.
     */
    private fun op(phone: String, name: String, units: Double, price: Double, time: String) = OperationEntity(
        ts = 1_700_000_000_000, dateStr = "14/11/2023", timeStr = time, phone = phone, name = name, units = units, price = price,
    )

    /**
     * Both lists are sorted, so the comparison ignores database order.
     */
    private suspend fun names(s: AppState) =
        s.dao.customers().map { it.name }.sorted() to s.dao.operations().map { it.name }.sorted()

    @Test fun mergeAddsOnlyNewRowsReplaceKeepsOnlyTheBackup() = runBlocking {
        val s = AppState(app, scope)
        s.dao.insertCustomer(CustomerEntity(name = "سامر", tel = "0933123456"))
        s.dao.insertOperation(op("0933123456", "سامر", 5000.0, 5300.0, "22:15:00"))
        // Waits until the state's lists show both inserts, so the export below is taken with them
        // present.
        idleUntil { s.customers.value.size == 1 && s.operations.value.size == 1 }
        val backup = s.exportText("backup").second
        s.dao.insertCustomer(CustomerEntity(name = "رامي", tel = "0944123456"))
        s.dao.insertOperation(op("0944123456", "رامي", 1000.0, 1100.0, "22:16:00"))

        // Merge (true) keeps the rows added after the export and adds nothing already present, so
        // each list ends with both names and no duplicate.
        val merged = s.applyImport(parseImport(backup, "backup"), true, backup)
        assertTrue(merged, merged.startsWith("تم الاستيراد (دمج)"))
        assertEquals(listOf("رامي", "سامر") to listOf("رامي", "سامر"), names(s))

        // Replace (false) drops every row not in the backup, leaving only the first customer and
        // operation.
        s.applyImport(parseImport(backup, "backup"), false, backup)
        assertEquals(listOf("سامر") to listOf("سامر"), names(s))
    }

    @Test fun aLegacyBackupHasItsSyriatelPricesRaisedToTheOldScale() = runBlocking {
        val s = AppState(app, scope)
        val legacy = """{"version":2,"customers":[],"logs":[
            {"tel":"0933123456","name":"سامر","u":5000,"p":"53","date":"14/11/2023","time":"22:15:00"},
            {"tel":"0944123456","name":"رامي","u":1000,"p":"1100","date":"14/11/2023","time":"22:16:00"}],
            "native":{"favorites":[{"name":"سامر","phone":"0933123456","amount":5000,"price":53}]}}"""
        s.applyImport(parseImport(legacy, "backup"), true, legacy)
        // Worked numbers: the legacy price "53" for 5000 units becomes 53 × 100 = 5300, while the
        // other row's 1100 is kept.
        assertEquals(mapOf("0933123456" to 5300.0, "0944123456" to 1100.0), s.dao.operations().associate { it.phone to it.price })
        assertEquals(listOf(5300.0), s.dao.favoritesFlow().first().map { it.price })
    }

    @Test fun aDisabledSubscriptionLocksAndAnExpiredOneRunsOnlyThroughItsGrace() {
        val settings = Settings(app)
        val now = System.currentTimeMillis()
        // Writes the state into Settings, then builds a new AppState that reads it, and returns
        // whether a transfer is allowed paired with whether the lock shows.
        fun allowed(sub: SubState) = run {
            settings.subStateJson = sub.toJson()
            AppState(app, scope).let { it.ensureTransferAllowed() to it.showSubscriptionLock }
        }
        assertEquals(false to true, allowed(SubState(SubStatus.DISABLED)))
        // expired two days ago, last checked yesterday: inside the 7 days of grace, no trial used
        val grace = SubState(SubStatus.ACTIVE, expiresAtMs = now - 2 * day, lastCheckedMs = now - day)
        assertEquals(true to false, allowed(grace))
        AppState(app, scope).onTransferExecuted()
        // A transfer during grace must not count toward trialUsed.
        assertEquals(0, SubState.fromJson(settings.subStateJson).trialUsed)
        // Expired 10 days ago and last checked 9 days ago, past the 7 days of grace, so transfers
        // are refused and the lock shows.
        assertEquals(false to true, allowed(grace.copy(expiresAtMs = now - 10 * day, lastCheckedMs = now - 9 * day)))
    }
}

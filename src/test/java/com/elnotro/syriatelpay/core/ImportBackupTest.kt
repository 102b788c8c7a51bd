/*
 * Checks parseImport on backup, customer-list and log-list inputs, the JSON writers backupToJson,
 * customersToJson and logsToJson, and parseLogTs date reading. Each writer's output goes back
 * through parseImport, and the parsed rows are compared with the originals. Row-level checks cover
 * invalid and duplicate rows and the skipped count. Timestamp checks run in the system zone.
 */
package com.elnotro.syriatelpay.core

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** parseImport for each accepted shape, the backup JSON round trip, and log timestamps. */
class ImportBackupTest {
    @Test fun backupRoundTrip() {
        val customers = listOf(ImportedCustomer("أبو محمد", "0933123456", "جار"))
        val logs = listOf(
            ImportedLog("0944123456", "سامر", 1000.0, 1060.0, true, "نص", "05/03/2024", "14:30:00", false,
                1060.0, null, """[{"p":"530","u":"500","total":2}]""", 1_709_640_000_000L),
            ImportedLog("0933123456", "أبو محمد", 250.5, 300.0, false, "", "06/03/2024", "09:00:00", true,
                null, 250.5, null, null),
        )
        val json = backupToJson(customers, logs, mapOf(1000.0 to 1060.0), "dark")
        val back = parseImport(json, "backup")
        assertEquals("backup", back.kind)
        assertEquals(customers, back.customers)
        // Logs come back equal except that currencyOld is set true on every row, and the backup as
        // a whole also reports currencyOld true.
        assertEquals(logs.map { it.copy(currencyOld = true) }, back.logs)
        assertEquals(mapOf(1000.0 to 1060.0), back.categories)
        assertEquals("dark" to true, back.theme to back.currencyOld)
        assertEquals(0, back.skipped)
        assertEquals(customers, parseImport(customersToJson(customers), "customers").customers)
        // A leading byte-order mark U+FEFF before the JSON is accepted.
        assertEquals(logs.size, parseImport("\uFEFF" + logsToJson(logs), "logs").logs.size)
    }

    @Test fun importListsSkipInvalidAndDuplicateRows() {
        // The first phone is normalized to 0944123456. The second row repeats it under the "tel"
        // key and is dropped as a duplicate, and "123" is invalid, so skipped is 2.
        val c = parseImport("""[{"name":"سامر","phone":"+963 944 123 456"},{"name":"مكرر","tel":"0944123456"},{"name":"خطأ","tel":"123"}]""", "customers")
        assertEquals(listOf(ImportedCustomer("سامر", "0944123456", "")), c.customers)
        assertEquals(2, c.skipped)
        // A list wrapped in a "data" object is accepted. A price string in Arabic-Indic digits
        // reads as 1000, and the second row with only units is dropped.
        val l = parseImport("""{"data":[{"price":"١٠٠٠","units":900,"phone":"0933123456"},{"units":5}]}""", "logs")
        assertEquals("logs", l.kind)
        assertEquals(1000.0 to 900.0, l.logs.single().price to l.logs.single().units)
        assertEquals(1, l.skipped)
        // Only the "500" entry survives: the non-numeric key "x" and the negative key "-1" are
        // dropped, while the string value "530" is read as a number.
        assertEquals(mapOf(500.0 to 530.0), parseImport("""{"v_db":{"500":"530","x":1,"-1":2}}""", "backup").categories)
        // Neither text that is not JSON nor an empty object is recognized, so kind is "unknown".
        assertEquals("unknown", parseImport("not json", "logs").kind)
        assertEquals("unknown", parseImport("{}", "logs").kind)
    }

    @Test fun logTimestamps() {
        fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
            LocalDateTime.of(y, mo, d, h, mi).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // dd/MM/yyyy with a 12-hour PM time gives 14:30.
        assertEquals(at(2024, 3, 5, 14, 30), parseLogTs("05/03/2024", "02:30 PM", null))
        // Year-first dates are read too, and an empty time means midnight.
        assertEquals(at(2024, 3, 5, 0, 0), parseLogTs("2024/03/05", "", null))
        // Arabic-Indic digits, dashes and a two-digit year 24 give 2024-03-05, and 12:05 with the
        // Arabic marker stays at 12:05.
        assertEquals(at(2024, 3, 5, 12, 5), parseLogTs("٥-٣-٢٤", "12:05 م", null))
        // Text that cannot be read returns the fallback, 42.
        assertEquals(42L, parseLogTs("x", "y", 42L))
        // 31 February is rejected with null instead of rolling over into March.
        assertNull(parseLogTs("31/02/2024", "", null))
        assertNull(parseLogTs("05/03/2024", "25:00", null))
    }
}

/*
 * Holds the app context, a DAO taken from the repository, and Settings, and offers two maintenance
 * tasks: category reset and daily JSON backups. resetCategories works through the DAO and the
 * Seeds list, while autoBackupIfEnabled reads the autoBackup setting and passes its work to io.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.data.AppDao
import com.elnotro.syriatelpay.data.Seeds
import com.elnotro.syriatelpay.data.Settings
import com.elnotro.syriatelpay.core.Carrier
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppState(
    val context: Context,
    private val repo: Repository,
    private val sender: UssdSender,
    private val scope: CoroutineScope,
) {
    private val dao: AppDao = repo.dao
    private val settings = Settings(context)

    /**
     * Clearing runs before inserting, so afterwards the carrier's categories of this kind are
     * exactly the matching seed entries.
     */
    suspend fun resetCategories(carrier: Carrier, kind: String) {
        dao.clearCategories(carrier.name, kind)
        Seeds.categories()
            .filter { it.carrier == carrier.name && it.kind == kind }
            .forEach { dao.insertCategory(it) }
    }

    fun autoBackupIfEnabled() {
        if (!settings.autoBackup) return
        io {
            // Any exception from writing or pruning is caught and ignored, so a failed backup
            // never reaches the caller.
            try {
                val dir = File(context.filesDir, "backups").apply { mkdirs() }
                // The name holds only the day, so a second run on the same date overwrites that
                // day's file.
                val name = "backup-${SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())}.json"
                File(dir, name).writeText(exportText("backup").second)
                // שומר רק 7 גיבויים אחרונים
                dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(7)?.forEach { it.delete() }
            } catch (e: Exception) {
            }
        }
    }

    data class MemoryNote(val id: Long, val text: String, val ts: Long)

    data class ProfitTotals(
        val sales: Double,
        val cost: Double,
        val net: Double?,
        val unknownOps: Int,
    )

    /**
     * Only title, message and status are required; the other fields default to null, zero or an
     * empty string.
     */
    data class UssdDialogData(
        val title: String,
        val message: String,
        val status: UssdStatus,
        val receiptLines: List<Pair<String, String>>? = null,
        val fallbackCode: String? = null,
        val simSlot: Int = 0,
        val operationId: Long? = null,
        val carrier: String = "",
    )
}

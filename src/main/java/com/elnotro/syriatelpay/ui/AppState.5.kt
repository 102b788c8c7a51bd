/*
 * Holds the app's UI-facing state as Compose state, loading initial values from Settings and the
 * transaction Repository and writing changes back through Settings. Money and carrier balances are
 * stored in old-SYP units and converted through currencyScale for input fields and display text,
 * with hideMoney masking the display text. Memory notes and own numbers are round-tripped as JSON
 * arrays held in Settings. Toasts clear themselves after a delay on the injected scope, and io
 * runs background work on the IO dispatcher without reporting failures.
 */
package com.elnotro.syriatelpay.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.ParsedImport
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.core.extractBalance
import com.elnotro.syriatelpay.core.extractRemainingBalance
import com.elnotro.syriatelpay.core.fmtBalanceOld
import com.elnotro.syriatelpay.core.fmtMoneyOld
import com.elnotro.syriatelpay.core.moneyFromOld
import com.elnotro.syriatelpay.core.moneyToOld
import com.elnotro.syriatelpay.core.normalizeAssistantText
import com.elnotro.syriatelpay.core.parseUssdResponse
import com.elnotro.syriatelpay.core.plainNum
import com.elnotro.syriatelpay.core.withinOneEdit
import com.elnotro.syriatelpay.data.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is kept for the object's whole lifetime; it backs Settings, Repository and the
 * Vibrator lookup.
 */
@SuppressLint("StaticFieldLeak", "MissingPermission")
/**
 * Compose-aware state holder. Every mutation persists to [Settings] immediately.
 */
class AppState(val context: Context, private val scope: CoroutineScope) {

    val settings = Settings(context)
    /**
     * The repository is the only source of history, read through reload.
     */
    val repo = Repository(context)

    // ---- persisted state surfaced to the UI ----
    var history = mutableStateListOf<Transaction>()
        /**
         * The list is replaced wholesale by reload, so a reference to the old instance stops
         * receiving updates.
         */
        private set

    /**
     * These three are MutableState objects rather than delegates, so readers go through .value;
     * they are loaded once and never written back inside this class.
     */
    var contacts = mutableStateOf(settings.getContacts())
    var carriers = mutableStateOf(settings.getCarriers())
    var carrierBalances = mutableStateOf(settings.getCarrierBalances())
    /**
     * Every conversion and formatter below depends on this scale; it keeps the value loaded at
     * construction because nothing in this class assigns it.
     */
    var currencyScale by mutableStateOf(settings.getCurrencyScale())
        private set
    var monthlyGoal by mutableStateOf(settings.getMonthlyGoal())
        private set
    /** Visibility of the reinvest-calculator inputs (persisted explicitly by the UI). */
    var reinvestCalc by mutableStateOf(settings.getReinvestCalc())
    var ownerName by mutableStateOf(settings.getOwnerName())
        private set
    /**
     * Trims, then keeps at most 40 characters, and persists that cleaned value: "  Sami  " becomes
     * "Sami".
     */
    fun updateOwnerName(name: String) { ownerName = name.trim().take(40); settings.setOwnerName(ownerName) }
    /**
     * Empty when no name is set, otherwise an Arabic address phrase followed by the name.
     */
    val ownerSuffix: String get() = if (ownerName.isBlank()) "" else "يا $ownerName"
    /** Private memory store. Loaded once; every mutation persists immediately. */
    private val memoryNotesState = mutableStateOf(loadMemoryNotes())
    var memoryNotes: List<MemoryNote>
        get() = memoryNotesState.value
        private set(v) { memoryNotesState.value = v }

    /**
     * Entries that are not objects or whose trimmed text is blank are skipped, a missing id falls
     * back to the array index, and any parse failure yields an empty list.
     */
    private fun loadMemoryNotes(): List<MemoryNote> = try {
        val arr = JSONArray(settings.getMemoryNotesJson())
        (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            val t = o.optString("text").trim()
            if (t.isBlank()) null
            else MemoryNote(o.optLong("id", it.toLong()), t, o.optLong("ts"))
        }
    } catch (_: Exception) { emptyList() }

    /**
     * Rewrites the whole array on every change instead of patching single entries.
     */
    private fun saveMemoryNotes() {
        val arr = JSONArray()
        memoryNotes.forEach {
            arr.put(JSONObject().put("id", it.id).put("text", it.text).put("ts", it.ts))
        }
        settings.setMemoryNotesJson(arr.toString())
    }

    /** Adds a note text; trims, dedups case-insensitively and truncates at 500. Returns false if rejected. */
    fun addMemoryNote(text: String): Boolean {
        val clean = text.trim().take(500)
        // The length check runs after trimming, so "  hi " becomes "hi" (2 characters) and is
        // rejected.
        if (clean.length < 3) return false
        if (memoryNotes.any { it.text.equals(clean, ignoreCase = true) }) return false
        // Id and timestamp both come from the clock, read in two separate calls.
        memoryNotes = memoryNotes + MemoryNote(System.currentTimeMillis(), clean, System.currentTimeMillis())
        saveMemoryNotes()
        return true
    }

    fun editMemoryNote(id: Long, text: String) {
        val clean = text.trim().take(500)
        // Unlike add, editing checks neither the 3-character minimum nor duplicates; an unknown id
        // still saves the unchanged list.
        if (clean.isBlank()) return
        memoryNotes = memoryNotes.map { if (it.id == id) it.copy(text = clean) else it }
        saveMemoryNotes()
    }

    fun deleteMemoryNote(id: Long) {
        // Deleting an id that is absent leaves the list as it was but still saves it.
        memoryNotes = memoryNotes.filter { it.id != id }
        saveMemoryNotes()
    }

    /**
     * Local scoring of all notes against the question. Each token matches by
     * containment or by edit-distance ≤ 1 (for words of 4+ letters). Returns notes
     * with score ≥ 1, sorted desc. Pure Kotlin, no I/O.
     */
    fun searchMemory(question: String): List<MemoryNote> {
        // Common Arabic question words are dropped so they cannot match every note.
        val stop = setOf("شو", "كم", "قديش", "عندي", "عني", "في", "من", "على", "الى", "هل", "ما", "مين", "ايمت", "كيف")
        // Tokens shorter than 3 characters are discarded; if nothing is left, no note can score.
        val toks = normalizeAssistantText(question).split(" ").filter { it.length >= 3 && it !in stop }
        if (toks.isEmpty()) return emptyList()
        return memoryNotes.map { n ->
            val nt = normalizeAssistantText(n.text)
            // Each token adds at most one point, so the score runs from 0 to the token count: with
            // 3 tokens, two of which appear in the note, the score is 2.
            val s = toks.count { t -> nt.contains(t) || nt.split(" ").any { w -> w.length >= 4 && t.length >= 4 && withinOneEdit(w, t) } }
            n to s
        }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
    }

    /** Pending dashboard import (raw paste + parsed transactions). */
    private val pendingImportState = mutableStateOf<ParsedImport?>(null)
    /**
     * The parsed result and the raw paste are held separately in memory and are not persisted.
     */
    var pendingImport: ParsedImport?
        get() = pendingImportState.value
        set(v) { pendingImportState.value = v }
    private val pendingImportRawState = mutableStateOf<String?>(null)
    var pendingImportRaw: String?
        get() = pendingImportRawState.value
        set(v) { pendingImportRawState.value = v }/** Prices+costs are stored in old-SYP storage units; convert to the display currency. */
    /**
     * Produces a plain number string for an input field in the display currency; moneyFromInput
     * converts typed values back to storage units.
     */
    fun moneyInput(vOld: Double) = plainNum(moneyFromOld(vOld, currencyScale))
    fun moneyFromInput(vDisplay: Double) = moneyToOld(vDisplay, currencyScale)

    /** Carrier balances are also stored in old-SYP → same scale path as prices. */
    fun balanceFromInput(vDisplay: Double) = moneyToOld(vDisplay, currencyScale)
    fun balanceInput(vOld: Double) = plainNum(moneyFromOld(vOld, currencyScale))

    /**
     * Masked whenever hideMoney is set, unlike moneyPlain and unitsText.
     */
    fun money(v: Double): String = if (hideMoney) "••••" else fmtMoneyOld(v, currencyScale)

    fun unitsText(v: Double): String = fmtBalanceOld(v, currencyScale)

    /**
     * Same masking rule as money, applied to the balance formatter.
     */
    fun balanceText(v: Double): String = if (hideMoney) "••••" else unitsText(v)

    /** Own phone numbers as (phone, label) pairs; entries without a phone are skipped. */
    fun ownNumbers(): List<Pair<String, String>> = try {
        // A non-object entry makes getJSONObject throw, and the catch then returns an empty list
        // for every entry.
        val arr = JSONArray(settings.getOwnNumbersJson())
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            o.optString("phone") to o.optString("label")
        }.filter { it.first.isNotBlank() }
    } catch (_: Throwable) { emptyList() }

    fun saveOwnNumbers(list: List<Pair<String, String>>) {
        val arr = JSONArray()
        list.forEach { (phone, label) ->
            arr.put(JSONObject().put("phone", phone).put("label", label))
        }
        settings.setOwnNumbersJson(arr.toString())
        // The tick forces Compose to re-read settings, since this list lives only in Settings JSON
        // and not in state.
        uiTick++
    }

    /**
     * The order is fixed to Syriatel then MTN, each kept only when its section key is enabled.
     */
    fun enabledCarriers(): List<Carrier> =
        listOf(Carrier.SYRIATEL, Carrier.MTN).filter { showSection(if (it == Carrier.MTN) "mtn" else "syriatel") }

    fun moneyPlain(v: Double, withLabel: Boolean = false): String = fmtMoneyOld(v, currencyScale, withLabel)

    /** PIN-gated reveal of profit & balance. */
    var hideMoney by mutableStateOf(settings.getHideMoney())

    /**
     * The toast text; showToast sets it, and a timed job clears it back to null.
     */
    var toast by mutableStateOf<String?>(null)
    var toastError by mutableStateOf(false)

    /** Shared Gemini API-key tester status, reused by assistant/settings cards. */
    var geminiTesting = mutableStateOf(false)
    /**
     * Exposed as MutableState objects, so callers read and write them through .value.
     */
    var geminiTestResult = mutableStateOf<String?>(null)
    var geminiTestOk = mutableStateOf(false)

    /** Bumped on explicit settings mutations so Compose re-reads [settings]
     *  even when the value returned by the getter compares equal (e.g.
     *  a position change on an otherwise-empty list). */
    var uiTick by mutableStateOf(0)

    /**
     * Becomes true when the user asks to reveal hidden money; revealMoney clears it again.
     */
    private var revealPinPromptState = mutableStateOf(false)
    var revealPinPrompt: Boolean
        get() = revealPinPromptState.value
        set(v) { revealPinPromptState.value = v }
    /** Biometric reveal hook. */
    var biometricReveal: (() -> Unit)? = null

    /**
     * Clears the prompt as part of the reveal so the PIN dialog closes.
     */
    fun revealMoney() { hideMoney = false; settings.setHideMoney(false); revealPinPrompt = false; showToast("تم إظهار الأرباح والأرصدة") }

    /**
     * Hiding takes effect at once, but revealing only raises the prompt and waits for revealMoney.
     */
    fun toggleHideMoney() {
        if (!hideMoney) { hideMoney = true; settings.setHideMoney(true); showToast("تم إخفاء الأرباح والأرصدة") }
        else { revealPinPrompt = true }
    }

    /** True iff [key] is enabled in settings. */
    fun showSection(key: String): Boolean = settings.showSection(key)
    /**
     * The timer of the latest toast, kept so a newer toast can cancel it.
     */
    private var toastJob: Job? = null

    fun reload() {
        history = repo.all().toMutableStateList()
    }

    init {
        // This runs after the property initializers above it, so history already exists when it is
        // replaced.
        reload()
    }

    fun updateBalanceFromResponse(carrier: Carrier, kind: String, response: String, source: String): Boolean {
        // A failed USSD reply is searched for a remaining balance, while other replies use the
        // general balance extractor.
        val bal = if (parseUssdResponse(response) == UssdStatus.FAILED) {
            extractRemainingBalance(response)
        } else {
            extractBalance(response)
        } ?: return false
        settings.setBalance(carrier.name, kind, bal, source)
        uiTick++
        return true
    }

    fun showToast(msg: String, error: Boolean = false, ms: Long = 3000) {
        toast = msg
        toastError = error
        // Cancelling first keeps an older timer from clearing a newer toast: toast A at 0 s and B
        // at 2 s leaves B visible until 5 s.
        toastJob?.cancel()
        toastJob = scope.launch { delay(ms); toast = null }
    }

    // ---- Immersive reactions ----
    /** Short haptic tick (best-effort; no-op if unavailable). */
    fun vibrate(pattern: LongArray = longArrayOf(0, 18)) {
        try {
            // The default pattern waits 0 ms and then vibrates for 18 ms; -1 means the pattern
            // does not repeat.
            val v = context.getSystemService(Vibrator::class.java) ?: return
            // VibrationEffect is only available from API 26, so older devices use the deprecated
            // long-array call.
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION") v.vibrate(pattern, -1)
            }
        } catch (_: Exception) {}
    }

    fun io(block: suspend () -> Unit) {
        // runCatching discards any failure, and nothing is returned to the caller.
        scope.launch(Dispatchers.IO) { runCatching { block() } }
    }
}

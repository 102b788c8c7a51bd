/*
 * The assistant's chat screen: the message list (bubbles, the typing line and the transfer confirm
 * card), the rows of choice chips (customers for a transfer, lines for a balance inquiry, carriers
 * for an operation inquiry), the suggestion chips, and the input with its send button. Sending
 * goes through sendAction: the conversation parses the text, assistantAnswer computes the
 * reply, and the reply is added, noted in the conversation, saved with the history and scrolled
 * to. The history and the conversation context are kept in Settings, so the chat survives a
 * close. Deletes the assistant prepares are confirmed in a dialog.
 */
package com.elnotro.syriatelpay.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.AssistantConversation
import com.elnotro.syriatelpay.core.CORPUS_OPENERS
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.ReplyPhrasing
import com.elnotro.syriatelpay.core.assistantContextFromJson
import com.elnotro.syriatelpay.core.assistantContextToJson
import com.elnotro.syriatelpay.core.carrierForPrefix
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.export.carrierLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the chat as remembered Compose states created once in AssistantScreen and handed by
 * reference to plain helper functions, which change them from click handlers and coroutines
 * instead of returning values. A send clears the choice rows and sets typing; only after the reply
 * is phrased and added does it clear typing and apply the reply's extras, which refill the chips,
 * card and dialog. Late carrier results skip the conversation and arrive through postAssistant or
 * runOpInquiry, which add, save and then scroll. The chip rows, confirm card and delete dialog all
 * read these shared states.
 */
private val SUGGESTIONS = listOf(
    "شو ربحي اليوم؟", "قديش بعت اليوم؟", "مين عليه دين؟", "احسن زبون عندي", "كم رصيدي؟", "آخر عملية", "شو بتقدر تعمل؟",
)

/**
 * Shown only when loadHistory returns nothing; it then sits in the list like any reply and is
 * saved with the next persist.
 */
private const val WELCOME =
    "أهلين! أنا حوّلي، مساعدك بالمحل. اسألني عن ربحك ومبيعاتك وديون زباينك، أو قلي «حول 200 لفلان» وبجهزلك التحويل. اكتب «مساعدة» لتشوف كل شي بقدر اعمله."

/** Keeps the last 60 messages of the chat in Settings as [{u, t}]. */
internal fun persistHistory(state: AppState, messages: List<ChatMsg>) {
    // The whole stored string is rewritten on each call, so with 75 messages in the list only the
    // last 60 (indices 15 to 74) are kept, and the older ones vanish at the next load though they
    // stay on screen until then.
    state.settings.assistantHistoryJson = JSONArray().apply {
        // u holds whether the user sent it and t the text; loadHistory reads the same two keys
        // back.
        messages.takeLast(60).forEach { put(JSONObject().put("u", it.fromUser).put("t", it.text)) }
    }.toString()
}

/**
 * Any failure, including a stored string that is not a JSON array, gives an empty list, which
 * makes AssistantScreen fall back to the welcome message.
 */
private fun loadHistory(state: AppState): List<ChatMsg> = try {
    val arr = JSONArray(state.settings.assistantHistoryJson)
    (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { ChatMsg(it.optBoolean("u"), it.optString("t")) } }
} catch (_: Exception) { emptyList() }

/**
 * Wraps plain text in a composable lambda for a chip's label slot; carrierChipLabel and
 * SuggestionChipLabel build on it.
 */
internal fun textChipLabel(text: String): @Composable () -> Unit = { Text(text) }

internal fun carrierChipLabel(carrier: Carrier): @Composable () -> Unit = textChipLabel(carrierLabel(carrier))

/**
 * remember keyed on the label keeps the same lambda across recompositions until the label itself
 * changes.
 */
@Composable
internal fun SuggestionChipLabel(label: String): @Composable () -> Unit = remember(label) { textChipLabel(label) }

/** A line's label in its carrier's colour. */
internal fun lineChipLabel(c: Carrier, label: String): @Composable () -> Unit = { Text(label, color = carrierColors(c, false).primary) }

/** "MTN" or "سيرياتل". */
internal fun carrierLabel(c: Carrier): String = carrierLabel(c.name)

/** The send button's label: a small spinner while the transfer runs. */
@Composable
internal fun SendButtonLabel(loading: MutableState<Boolean>) {
    // The spinner replaces the text for as long as the caller keeps loading true.
    if (loading.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("نفّذ")
}

/** After a transfer's result is added: the list scrolls to it. */
internal suspend fun afterTransfer(listState: LazyListState, messages: SnapshotStateList<ChatMsg>) = scrollToLastMessage(listState, messages)

/** Adds an assistant message that arrives later (a USSD result), saves the history and scrolls to it. */
private fun postAssistant(text: String, state: AppState, messages: SnapshotStateList<ChatMsg>, scope: CoroutineScope, listState: LazyListState) {
    // The message goes into the list first so that persistHistory saves it and the scroll's last
    // index lands on it.
    messages.add(ChatMsg(false, text))
    persistHistory(state, messages)
    // Scrolling suspends, so it runs in a coroutine; this helper is called from plain callbacks
    // that cannot suspend.
    scope.launch { scrollToLastMessage(listState, messages) }
}

/** The operation inquiry on [carrier] for the pending number; the carrier's reply comes back as a message. */
private fun runOpInquiry(
    state: AppState, carrier: Carrier, number: Int, messages: SnapshotStateList<ChatMsg>,
    typing: MutableState<Boolean>, scope: CoroutineScope, listState: LazyListState,
) {
    // Set before the request so the typing line shows until the callback below clears it.
    typing.value = true
    state.operationInquiry(carrier, number) { msg ->
        typing.value = false
        messages.add(ChatMsg(false, msg))
        persistHistory(state, messages)
        // After the result is added and saved, the list scrolls with scrollToLastOpInquiry rather
        // than scrollToLastMessage.
        scope.launch { scrollToLastOpInquiry(listState, messages) }
    }
}

/** A carrier chip of the operation inquiry: the choice is said in the chat, then the inquiry runs. */
internal fun carrierClick(
    messages: SnapshotStateList<ChatMsg>,
    carrier: Carrier,
    pendingOpNumber: MutableIntState,
    state: AppState,
    opInquiryChoices: MutableState<List<Carrier>?>,
    typing: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
): () -> Unit = {
    opInquiryChoices.value = null
    messages.add(ChatMsg(true, carrierLabel(carrier)))
    runOpInquiry(state, carrier, pendingOpNumber.intValue, messages, typing, scope, listState)
}

/** A line chip of the balance inquiry: the line is said in the chat, the choices go, and the line's balance is asked. */
internal fun lineChipClick(
    messages: SnapshotStateList<ChatMsg>,
    c: Carrier,
    label: String,
    onBalanceInquiry: (String, String, String) -> Unit,
    inquiryChoices: MutableState<List<Triple<String, String, String>>?>,
    typing: MutableState<Boolean>,
    state: AppState,
    scope: CoroutineScope,
    listState: LazyListState,
): () -> Unit = {
    val kind = inquiryChoices.value?.firstOrNull { it.first == c.name && it.third == label }?.second ?: "UNITS"
    inquiryChoices.value = null
    messages.add(ChatMsg(true, label))
    persistHistory(state, messages)
    scope.launch { scrollToLastMessage(listState, messages) }
    typing.value = true
    onBalanceInquiry(c.name, kind, label)
}

/** The reply wrapped in its opener and, for small talk always and for figures every other reply, a closer. */
private fun phrased(r: AssistantReply, replyCount: MutableIntState, lastOpenerIdx: MutableIntState, lastCloserIdx: MutableIntState): String {
    // Read, then incremented, so the first reply gets seed 0 and each later one the next integer;
    // one seed picks both the opener and the closer.
    val seed = replyCount.intValue++
    val opener = when (r.kind) {
        // A null kind gets no opener; analysis replies cycle through CORPUS_OPENERS by seed modulo
        // its size; other kinds ask ReplyPhrasing, which is given the last opener index and
        // returns a pair whose second part is kept for the next call.
        null -> ""
        "analysis" -> CORPUS_OPENERS[seed % CORPUS_OPENERS.size]
        else -> ReplyPhrasing.opener(r.kind, seed, lastOpenerIdx.intValue).also { lastOpenerIdx.intValue = it.second }.first
    }
    // A closer comes only if the reply asks for one, then always for a null kind and for other
    // kinds only on odd seeds: seeds 3 and 5 get one, 4 and 6 do not. A null kind is passed as
    // general.
    val closer = if (r.closer && (r.kind == null || seed % 2 == 1))
        ReplyPhrasing.closer(seed, lastCloserIdx.intValue, r.kind ?: "general").also { lastCloserIdx.intValue = it.second }.first else ""
    // The three parts are joined with nothing between them, so any spacing has to come from the
    // opener and closer strings.
    return opener + r.text + closer
}

/**
 * The send routine behind the input, the suggestion chips and the customer choice chips: the text
 * becomes the user's message, the conversation parses it, assistantAnswer computes the reply, and
 * the reply's extras set the screen's states (transfer card, choices, pending delete, name ask) or
 * open a tab. While a reply is being made another send is ignored.
 */
internal fun sendAction(
    item: String,
    state: AppState,
    messages: SnapshotStateList<ChatMsg>,
    scope: CoroutineScope,
    typing: MutableState<Boolean>,
    pendingNameAsk: MutableState<Boolean>,
    input: MutableState<String>,
    listState: LazyListState,
    session: AssistantConversation,
    thinkingPhase: MutableState<Int>,
    onNavigate: (String) -> Unit,
    onClose: () -> Unit,
    customers: State<List<CustomerEntity>>,
    ops: State<List<OperationEntity>>,
    payments: State<List<PaymentEntity>>,
    opInquiryChoices: MutableState<List<Carrier>?>,
    pendingOpNumber: MutableIntState,
    onBalanceInquiry: (String, String, String) -> Unit,
    inquiryChoices: MutableState<List<Triple<String, String, String>>?>,
    transferChoices: MutableState<List<CustomerEntity>?>,
    pendingTransfer: MutableState<PendingTransfer?>,
    pendingDelete: MutableState<Any?>,
    replyCount: MutableIntState,
    lastOpenerIdx: MutableIntState,
    lastCloserIdx: MutableIntState,
): () -> Unit = send@{
    // item is captured when the lambda is built; AssistantScreen rebuilds it on each
    // recomposition, so the button sends input.value as of the last composition.
    val text = item.trim()
    // Blank text, or a reply still in progress, ends the send before any state changes; the button
    // is disabled while typing, but chips also reach this path.
    if (text.isEmpty() || typing.value) return@send
    messages.add(ChatMsg(true, text))
    input.value = ""
    // Old choice rows go at once so they cannot be tapped for a question that has moved on; the
    // reply's extras set them again.
    opInquiryChoices.value = null; inquiryChoices.value = null; transferChoices.value = null
    typing.value = true
    // Read before phrased increments the counter, so the three typing lines rotate from one reply
    // to the next.
    thinkingPhase.value = replyCount.intValue % 3
    scope.launch {
        scrollToLastMessage(listState, messages)
        // One timestamp is shared by handle and assistantAnswer so both work from the same moment.
        val now = System.currentTimeMillis()
        // After «شو اسمي؟» found no name, a short answer is taken as the user's name.
        val name = text.removePrefix("اسمي").trim().trim('.', '!', '،')
        // Taken as a name only while a name ask is pending and the rest is one to three
        // space-separated words with no digit; a four-word answer or one with a digit goes through
        // the conversation as a normal question.
        val reply = if (pendingNameAsk.value && name.isNotBlank() && name.split(" ").size <= 3 && name.none { it.isDigit() }) {
            state.updateOwnerName(name)
            // Greets with state.ownerName read after the update, so it shows the name as stored.
            AssistantReply("تشرفنا يا ${state.ownerName}! حفظت اسمك.")
        } else {
            // The last turns are read before handle runs, so assistantAnswer receives them as they
            // stood before this message.
            val turns = session.context.lastTurns
            val q = session.handle(text, now, state::resolveAssistantCustomer)
            state.assistantAnswer(q, text, turns, session, now, customers.value, ops.value, payments.value)
        }
        val body = phrased(reply, replyCount, lastOpenerIdx, lastCloserIdx)
        messages.add(ChatMsg(false, body))
        // The conversation records the phrased body, opener and closer included, not the bare
        // reply text.
        session.noteAssistantReply(body)
        persistHistory(state, messages)
        // Cleared before the extras, because runBalance and runOpInquiry set typing back to true
        // for their own wait.
        typing.value = false
        // Set from every reply, so a name ask covers only the very next message.
        pendingNameAsk.value = reply.nameAsk
        // transfer and confirmDelete are applied only when present, so a later unrelated reply
        // leaves an open card or dialog in place; the choice lists, by contrast, are overwritten,
        // with null when the reply has none.
        reply.transfer?.let { pendingTransfer.value = it }
        transferChoices.value = reply.transferChoices
        inquiryChoices.value = reply.balanceChoices
        opInquiryChoices.value = reply.opCarriers
        // Stored on every reply so the carrier chips of an operation inquiry know which number to
        // ask about.
        pendingOpNumber.intValue = reply.opNumber
        reply.confirmDelete?.let { pendingDelete.value = it }
        reply.runBalance?.let { (carrier, kind, label) -> typing.value = true; onBalanceInquiry(carrier, kind, label) }
        reply.runOpInquiry?.let { runOpInquiry(state, it, reply.opNumber, messages, typing, scope, listState) }
        // Opening a tab also closes the assistant.
        reply.navigate?.let { onNavigate(it); onClose() }
        // Scrolls a second time, once the reply and its extras are all in place.
        scrollToLastMessage(listState, messages)
    }
}

/**
 * The assistant, opened from the shell. [onNavigate] opens a tab ("log", "customers",
 * "settings", "pay") and [onClose] closes the assistant.
 */
@Composable
fun AssistantScreen(state: AppState, onNavigate: (String) -> Unit, onClose: () -> Unit) {
    val colors = LocalCarrierColors.current
    // History is loaded only on first composition; from then on the list lives here and reaches
    // Settings through persistHistory.
    val messages = remember { mutableStateListOf<ChatMsg>().apply { addAll(loadHistory(state).ifEmpty { listOf(ChatMsg(false, WELCOME)) }) } }
    val typing = remember { mutableStateOf(false) }
    val pendingNameAsk = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val thinkingPhase = remember { mutableStateOf(0) }
    val opInquiryChoices = remember { mutableStateOf<List<Carrier>?>(null) }
    val pendingOpNumber = remember { mutableIntStateOf(0) }
    val inquiryChoices = remember { mutableStateOf<List<Triple<String, String, String>>?>(null) }
    val transferChoices = remember { mutableStateOf<List<CustomerEntity>?>(null) }
    val pendingTransfer = remember { mutableStateOf<PendingTransfer?>(null) }
    val pendingDelete = remember { mutableStateOf<Any?>(null) }
    val loading = remember { mutableStateOf(false) }
    val replyCount = remember { mutableIntStateOf(0) }
    // Both start at -1, before any opener or closer index has been returned.
    val lastOpenerIdx = remember { mutableIntStateOf(-1) }
    val lastCloserIdx = remember { mutableIntStateOf(-1) }
    val customers = state.customers.collectAsState()
    val ops = state.operations.collectAsState()
    val payments = state.payments.collectAsState()
    // Built once from the saved context, with a callback that writes every new context back to
    // Settings.
    val conversation = remember {
        AssistantConversation(assistantContextFromJson(state.settings.assistantContextJson)) {
            state.settings.assistantContextJson = assistantContextToJson(it)
        }
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // A balance inquiry from the chat: the carrier's figure comes back as a message, not as the shell's dialog.
    val onBalanceInquiry: (String, String, String) -> Unit = remember {
        { carrier, kind, label ->
            if (state.balanceBusyKey != null) {
                // While balanceBusyKey is set the request is refused with a message, and typing is
                // cleared because the caller had already set it.
                typing.value = false
                postAssistant("⏳ في استعلام عم يتنفذ هلق، استنى يخلص أولاً.", state, messages, scope, listState)
            } else {
                // carrier is an enum constant's name, and Carrier.valueOf throws if it is not one.
                // silent is true and onDone posts the figure into the chat; a null balance gets a
                // message that names the line instead.
                state.balanceInquiry(Carrier.valueOf(carrier), kind, onDone = { _, bal ->
                    typing.value = false
                    postAssistant(
                        if (bal != null) "رصيد $label: ${state.balanceText(bal)} وحدة." else "ما وصل رصيد واضح من الشركة لـ$label.",
                        state, messages, scope, listState)
                }, silent = true)
            }
        }
    }
    // Runs once on entry to show the newest message; the list always has at least the welcome, so
    // lastIndex is never -1.
    LaunchedEffect(Unit) { listState.scrollToItem(messages.lastIndex) }
    // Back closes the assistant instead of passing the press to the shell.
    BackHandler { onClose() }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding().imePadding().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("حوّلي — المساعد", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("إغلاق") }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(messages) { msg -> AnimatedVisibility(visible = true) { AssistantMessageBubble(msg, state, colors) } }
            // The typing line follows the messages, with the phase chosen by sendAction.
            if (typing.value) item {
                Text(listOf("حوّلي عم يفكر…", "حوّلي عم يحسب…", "حوّلي عم يكتب…")[thinkingPhase.value % 3], color = MutedColor, fontSize = 12.sp)
            }
            // The transfer confirm card is always the last item, below the typing line, while a
            // pending transfer exists.
            pendingTransfer.value?.let { pending ->
                item {
                    AppCard {
                        // The carrier comes from the normalized phone's prefix; when no prefix
                        // matches it is null and no transfer plan is computed.
                        val carrier = carrierForPrefix(normalizeSyrianPhone(pending.phone))
                        TransferConfirmContent(
                            pending, carrier, state,
                            carrier?.let { state.assistantTransferPlan(it, pending.kind, pending.amountOld, pending.mode) },
                            loading, conversation, scope, listState, typing, messages, pendingTransfer,
                        )
                    }
                }
            }
        }
        transferChoices.value?.let { list ->
            val asked = messages.lastOrNull { it.fromUser }?.text.orEmpty()
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(list.size) { i ->
                    SuggestionsItemContent(
                        list.map { "${it.name} ${it.tel}" to "$asked ${it.tel}" }, state, scope, listState, conversation,
                        customers, ops, payments, onNavigate, onClose, onBalanceInquiry, transferChoices, messages, typing,
                        pendingNameAsk, input, thinkingPhase, opInquiryChoices, pendingOpNumber, inquiryChoices, pendingTransfer,
                        pendingDelete, replyCount, lastOpenerIdx, lastCloserIdx,
                    )(this, i)
                }
            }
        }
        inquiryChoices.value?.let { list ->
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(list.size) { i ->
                    CarriersItemContent(list.map { Carrier.valueOf(it.first) to it.third }, onBalanceInquiry, state, scope, listState,
                        messages, inquiryChoices, typing)(this, i)
                }
            }
        }
        opInquiryChoices.value?.let { list ->
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(list.size) { i -> CarrierChipContent(list, state, scope, listState, messages, pendingOpNumber, opInquiryChoices, typing)(this, i) }
            }
        }
        // The suggestion chips are always shown, under any choice rows.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(SUGGESTIONS.size) { i ->
                TextChipContent(
                    SUGGESTIONS, state, scope, listState, conversation, customers, ops, payments, onNavigate, onClose,
                    onBalanceInquiry, messages, typing, pendingNameAsk, input, thinkingPhase, opInquiryChoices, pendingOpNumber,
                    inquiryChoices, transferChoices, pendingTransfer, pendingDelete, replyCount, lastOpenerIdx, lastCloserIdx,
                )(this, i)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { AppField(input.value, { input.value = it }, "اسأل حوّلي…") }
            // Rebuilt on each recomposition, so the send carries the input as last composed.
            Button(
                onClick = sendAction(
                    input.value, state, messages, scope, typing, pendingNameAsk, input, listState, conversation, thinkingPhase,
                    onNavigate, onClose, customers, ops, payments, opInquiryChoices, pendingOpNumber, onBalanceInquiry,
                    inquiryChoices, transferChoices, pendingTransfer, pendingDelete, replyCount, lastOpenerIdx, lastCloserIdx,
                ),
                enabled = !typing.value,
            ) { Text("إرسال") }
        }
    }
    // The dialog stays up while a delete target is set; dismissing clears the target.
    pendingDelete.value?.let { target ->
        ConfirmDialog(
            title = "تأكيد الحذف",
            message = if (target is CustomerEntity) "بدك تحذف الزبون ${target.name} مع دفعاته؟" else "بدك تحذف هالعملية من السجل؟",
            confirmLabel = "احذف",
            onConfirm = {
                scope.launch {
                    // The delete is picked by the target's type, inside the coroutine, before the
                    // result message.
                    when (target) {
                        is OperationEntity -> deleteAnswerOperation(state, target)
                        is CustomerEntity -> deleteCustomerWithPayments(state, target)
                    }
                    // The message is posted only after the delete call returns, and its wording is
                    // chosen by the target's type.
                    postAssistant(if (target is CustomerEntity) "حذفت الزبون ${target.name}." else "حذفت العملية من السجل.", state, messages, scope, listState)
                }
            },
            onDismiss = { pendingDelete.value = null },
        )
    }
}

package com.elnotro.syriatelpay.core

/**
 * Lightweight multi-turn memory so the assistant understands follow-up questions.
 */
data class AssistantContext(
    val period: String = "today",
    val carrier: Carrier? = null,
    val lastIntent: AssistantIntent? = null,
    val dateStart: Long? = null,
    val dateEnd: Long? = null,
    val dateLabel: String = "",
    val topByCount: Boolean = false,
    val customerQuery: String = "",
    val kind: String? = null,
    val customerPhone: String = "",
    val opIndex: Int = 0,
    val customerName: String = "",
    /** Operation pending confirmation. */
    val pendingPhone: String = "",
    val pendingName: String = "",
    val pendingAmountOld: Double = 0.0,
    val pendingKind: String = "",
    val pendingMode: String = "PRICE",
    /** Last transfer. */
    val lastTransferPhone: String = "",
    val lastTransferName: String = "",
    val lastTransferAmountOld: Double = 0.0,
    val lastTransferKind: String = "",
    val lastTransferMode: String = "PRICE",
    // ── Conversation memory ──────────────────────────────────────────────
    /** The user's previous question. */
    val lastQuestion: String = "",
    val turnCount: Int = 0,
    /** Recent conversation topics. */
    val history: List<ConversationTopic> = emptyList(),
    /** Recent chat turns. */
    val lastTurns: List<ChatTurn> = emptyList(),
)

package com.elnotro.syriatelpay.core

/** Topic of the assistant conversation; `turn` counts the follow-up turns. */
data class ConversationTopic(
    val intent: AssistantIntent,
    val period: String = "today",
    val carrier: Carrier? = null,
    val kind: String? = null,
    val customerName: String = "",
    val customerPhone: String = "",
    val dateStart: Long? = null,
    val dateEnd: Long? = null,
    val dateLabel: String = "",
    val question: String = "",
    val turn: Int = 0,
)

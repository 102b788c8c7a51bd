package com.elnotro.syriatelpay.core

/**
 * A conversational regression case: the turns of one thread and a check
 * on the parsed queries and the resulting conversation.
 */
internal data class SelfCheck(val label: String,
                              val turns: List<String>,
                              val expect: (List<AssistantQuery>, AssistantConversation) -> Boolean)

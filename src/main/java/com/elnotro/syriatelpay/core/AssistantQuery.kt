package com.elnotro.syriatelpay.core

/**
 * A parsed assistant question. [kind] is a transaction-kind name or null.
 */
data class AssistantQuery(
    val intent: AssistantIntent,
    val period: String,
    val carrier: Carrier?,
    val kind: String?,                  // transaction-kind name or null
    val customerQuery: String = "",     // customer or name to look for
    val phone: String = "",             // phone/operation filter, "" = none
    val dateStart: Long? = null,        // absolute date window
    val dateEnd: Long? = null,
    val dateLabel: String = "",         // label for the date window
    val topByCount: Boolean = false,    // rank by frequency, not total
    val amount: Double = 0.0,           // an amount the user gave
    val guessed: Boolean = false,       // the query was a fallback guess
    val carrierExplicit: Boolean = false,    // a carrier was named
    val kindExplicit: Boolean = false,       // a category was named
    val memoryText: String = "",        // text to remember
    val topN: Int = 5,                  // requested rank size
    val transferAmount: Double = 0.0,   // amount the user wants to move
    val transferCurrency: String = "",  // "" if the user didn't name one
    val transferMode: String = "PRICE",
    val transferName: String = "",      // wallet/counterparty
    val opIndex: Int = 0,               // which receipt on a given day to show
    val followUp: Boolean = false,      // continues the previous question
    val explicitPeriod: Boolean = false,// the user spoke a period
    val settingKey: String = "",
    val settingValue: String = "",
    val memoryQuery: String = "",       // the cue for a memory recall
    val opNumber: Int = 0,              // operation number
    val selfTransfer: Boolean = false,
    val appAction: AppAction? = null,
    val conversationAction: String = "",
    val conversationNumbers: List<Double> = emptyList()
)

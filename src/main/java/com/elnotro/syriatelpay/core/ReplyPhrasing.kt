/*
 * Picks an opener for each answer kind and a closer from a pool filtered by kind, both chosen by
 * an integer seed. Each pick returns its index so the caller can pass it back as avoidIndex on the
 * next turn. Unknown kinds fall back to the general openers. Closers come from CLOSERS plus
 * CORPUS_CLOSERS.
 */
package com.elnotro.syriatelpay.core

/**
 * Varied opening lines and closing prompts wrapped around the deterministic
 * local answers. The caller passes back the index it last used per kind so
 * two identical-kind questions in a row don't reuse the same line.
 */
object ReplyPhrasing {
    private val OPENERS: Map<String, List<String>> = mapOf(
        "profit" to listOf("تمام، ", "شوف، ", "حاضر، ", "إي، ", "خليني احسبها إلك: ", ""),
        "sales" to listOf("تمام، ", "شوف شغلك: ", "حاضر، ", "إي والله، ", ""),
        "balance" to listOf("تمام، ", "شوف، ", "حاضر، ", ""),
        "debts" to listOf("تمام، ", "شوف مين عليه: ", "حاضر، ", ""),
        "customer" to listOf("تمام، ", "شوف، ", "حاضر، ", "لقيته: ", ""),
        "general" to listOf("تمام، ", "شوف، ", "حاضر، ", "إي، ", ""),
    )

    private val CLOSERS: List<String> = listOf(
        "\n\nبدك قارنها مع مبارح؟ قلي «والمبارح؟»",
        "\n\nإذا بدك تفاصيل أكتر اسألني عن زبون معيّن أو فترة تانية.",
        "\n\nجرّب كمان: «احسن زبون عندي؟» أو «شو ربحي هالشهر؟»",
        "\n\nأي شي تاني عن شغلك؟ أنا جاهز.",
        "\n\nفيك تسألني كمان عن ديونك أو رصيدك بنفس الأسلوب.",
        "\n\nإذا بدك، بحسبها إلك لفترة تانية أو لشركة وحدة بس.",
    )

    /** A deterministic opener for [type] at [seed]; returns (text, index used). */
    fun opener(type: String, seed: Int, avoidIndex: Int = -1): Pair<String, Int> {
        val list = OPENERS[type] ?: OPENERS.getValue("general")
        // The double modulo keeps negative seeds in range: with seed -1 and size 6, -1 % 6 = -1,
        // then (-1 + 6) % 6 = 5.
        var idx = ((seed % list.size) + list.size) % list.size
        // The index moves on only once, wrapping at the end; a one-entry list keeps its index.
        if (idx == avoidIndex && list.size > 1) idx = (idx + 1) % list.size
        // The returned index refers to this kind's list, so it only works as avoidIndex for the
        // same kind.
        return list[idx] to idx
    }

    /** A deterministic closer for [seed]; when [avoidIndex] collides it advances
     *  to the next closer so back-to-back turns never reuse the same line. */
    fun closer(seed: Int, avoidIndex: Int = -1, type: String = "general"): Pair<String, Int> {
        // Closers holding one of these marker phrases are kept only for the listed kinds, so the
        // pool size and indices depend on type.
        val pool = (CLOSERS + CORPUS_CLOSERS).filter { c ->
            when {
                c.contains("كررها") -> type == "transfer"
                c.contains("واللي قبلها") -> type in setOf("sales", "transfer", "customer")
                c.contains("وهو كم عليه") -> type == "customer"
                c.contains("والمبارح") -> type in setOf("profit", "sales", "general")
                c.contains("شو عن MTN") -> type in setOf("profit", "sales", "balance", "general")
                else -> true           // remaining closers fit any kind
            }
        }
        var idx = ((seed % pool.size) + pool.size) % pool.size
        // There is no size check here, so with a one-entry pool (0 + 1) % 1 gives 0 again.
        if (idx == avoidIndex) idx = (idx + 1) % pool.size
        return pool[idx] to idx
    }

    /** Total number of openers across all kinds. */
    val openerCount: Int get() = OPENERS.values.sumOf { it.size }
    /**
     * Counts the unfiltered pool, so it can be larger than the pool any one kind sees.
     */
    val closerCount: Int get() = CLOSERS.size + CORPUS_CLOSERS.size
}

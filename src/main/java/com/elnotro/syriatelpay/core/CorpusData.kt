/*
 * Turns the text chunks in CORPUS_CHUNKS into a phrase-to-intent map on first access, and holds
 * fixed opening and closing strings for replies. The map is built only once, when it is first
 * read.
 */
package com.elnotro.syriatelpay.core

// Built-in phrasings, written in the parser's normalized form.
val CORPUS_CHUNKS = listOf(
    """شو ربحي اليوم|PROFIT
كم ربحت هالشهر|PROFIT
قديش بعت اليوم|SALES
كم عمليه عملت|TRANSFERS
مين عليه دين|DEBTS
مين احسن زبون|TOP_CUSTOMERS
كم رصيدي|BALANCE
افتح السجل|OPEN_LOG
وريني الزباين|OPEN_CUSTOMERS
شو بتقدر تعمل|HELP
كيف حالك|HOW_ARE_YOU
احكيلي نكته|JOKE""",
)

// Each chunk line has the form "phrase|INTENT_NAME"; lines without a separator after the first
// character are skipped.
val CORPUS_PHRASES: Map<String, AssistantIntent> by lazy {
    // If a phrase appears more than once, the later line's intent replaces the earlier one.
    buildMap {
        CORPUS_CHUNKS.forEach { chunk ->
            chunk.lineSequence().forEach { line ->
                val i = line.lastIndexOf('|')
                // Splitting at the last separator lets a phrase contain '|' itself; "a|b|X" gives
                // the key "a|b" and the name "X". A name that is not an AssistantIntent constant
                // makes valueOf throw, so the map fails to build.
                if (i > 0) put(line.substring(0, i), AssistantIntent.valueOf(line.substring(i + 1)))
            }
        }
    }
}

/**
 * Each lead-in appears five times, ending in a comma, an exclamation mark, a colon, an ellipsis or
 * a bare space.
 */
val CORPUS_OPENERS = listOf(
    "تمام، ", "تمام! ", "تمام: ", "تمام... ", "تمام ",
    "حاضر، ", "حاضر! ", "حاضر: ", "حاضر... ", "حاضر ",
    "شوف، ", "شوف! ", "شوف: ", "شوف... ", "شوف ",
    "اي، ", "اي! ", "اي: ", "اي... ", "اي ",
    "خليني احسبها الك، ", "خليني احسبها الك! ", "خليني احسبها الك: ", "خليني احسبها الك... ", "خليني احسبها الك ",
    "راجعت السجل، ", "راجعت السجل! ", "راجعت السجل: ", "راجعت السجل... ", "راجعت السجل ",
    "حللت بياناتك، ", "حللت بياناتك! ", "حللت بياناتك: ", "حللت بياناتك... ", "حللت بياناتك ",
    "حسبتها من عملياتك، ", "حسبتها من عملياتك! ", "حسبتها من عملياتك: ", "حسبتها من عملياتك... ", "حسبتها من عملياتك ",
    "من سجلك مباشره، ", "من سجلك مباشره! ", "من سجلك مباشره: ", "من سجلك مباشره... ", "من سجلك مباشره ",
    "هي الخلاصه، ", "هي الخلاصه! ", "هي الخلاصه: ", "هي الخلاصه... ", "هي الخلاصه ",
    "هي الارقام، ", "هي الارقام! ", "هي الارقام: ", "هي الارقام... ", "هي الارقام ",
    "بعد ما راجعت شغلك، ", "بعد ما راجعت شغلك! ", "بعد ما راجعت شغلك: ", "بعد ما راجعت شغلك... ", "بعد ما راجعت شغلك ",
)

/**
 * Every closer starts with two newlines, so it always stands as its own paragraph after the text
 * before it.
 */
val CORPUS_CLOSERS = listOf(
    "\n\nبدك قارنها مع مبارح؟ قلي «والمبارح؟»",
    "\n\nاذا بدك تفاصيل اكتر اسالني عن زبون معين او فتره تانيه",
    "\n\nجرب كمان: «احسن زبون عندي؟» او «شو ربحي هالشهر؟»",
    "\n\nاي شي تاني عن شغلك؟ انا جاهز",
    "\n\nفيك تسالني كمان عن ديونك او رصيدك بنفس الاسلوب",
    "\n\nاذا بدك بحسبها الك لفتره تانيه او لشركه وحده بس",
    "\n\nقلي «واللي قبلها» اذا بدك نرجع بالعمليات",
    "\n\nاسالني «وهو كم عليه؟» عن اي زبون ذكرناه",
    "\n\nبدك نفس الحساب لشركه وحده؟ قلي «شو عن MTN؟»",
    "\n\nفيك تقلي «كررها» لاعاده اخر تحويل",
)

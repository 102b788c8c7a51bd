/*
 * Runs scripted multi-turn chats through the assistant and builds a pass/fail report of whether
 * follow-up questions kept their context. Each check gets a fresh AssistantConversation. Each turn
 * goes through handle, then noteAssistantReply, and then, for a transfer with a usable phone,
 * notePendingTransfer, so the next turn can act on that transfer. The parsed query of each turn is
 * collected in turn order and passed to the check's expect lambda. The three-customer list is
 * shared through the resolveCustomer closure, which both handle and some expectations call.
 */
package com.elnotro.syriatelpay.core

/**
 * فحص ذاتي للمساعد: يشغّل محادثات تجريبية قصيرة على زبائن وهميين ويتحقق من ربط
 * الأسئلة المتتابعة (الشركة، الفترة، النوع، الزبون، التحويل المعلّق …)، ويعيد تقريراً نصياً.
 */
fun runAssistantSelfTest(now: Long = System.currentTimeMillis()): String {
    // Three fixed customers with distinct phones; the Latin-spelled name lets a later check test
    // matching an Arabic-script query against a Latin name.
    val customers = listOf(
        ResolvedCustomer("أبو محمد الحلبي", "0931111111"),
        ResolvedCustomer("سامر خالد", "0942222222"),
        ResolvedCustomer("montaser", "0983333333")
    )
    // مطابقة الزبون: بالرقم أولاً، وإلا بأعلى تشابه اسم (45 فما فوق).
    val resolveCustomer: (String, String) -> ResolvedCustomer? = { q, phone ->
        customers.firstOrNull { it.phone == phone }
            ?: customers.map { it to fuzzyNameScore(it.name, q) }
                .filter { it.second >= 45 }
                .maxByOrNull { it.second }
                ?.first
    }
    // Each check pairs a label and its user turns with a predicate over the results, where r[i] is
    // the query parsed from turn i. For example, in a two-turn check r[1] is the follow-up. An
    // index past the last turn throws and is scored as a failure below.
    val checks = listOf(
        SelfCheck(
            "ربط الشركة: رصيد سيريتل ثم «شو عن ام تي ان؟»",
            listOf("قديش رصيدي سيريتل", "شو عن ام تي ان؟")
        ) { r, _ -> r[1].intent == AssistantIntent.BALANCE && r[1].carrier == Carrier.MTN },
        SelfCheck(
            "ربط الفترة: مبيعات اليوم ثم «والمبارح؟»",
            listOf("قديش بعت اليوم", "والمبارح؟")
        ) { r, _ -> r[1].intent == AssistantIntent.SALES && r[1].period == "yesterday" },
        SelfCheck(
            "ربط النوع: رصيد ثم «والمسبق؟»",
            listOf("معي قديش رصيد لاحق الدفع", "والمسبق؟")
        ) { r, _ -> r[1].intent == AssistantIntent.BALANCE && r[1].kind == "UNITS" },
        SelfCheck(
            "ضمير الزبون: حساب أبو محمد ثم «وهو كم عليه؟»",
            listOf("شو حساب أبو محمد", "وهو كم عليه؟")
        ) { r, _ -> r[1].intent == AssistantIntent.CUSTOMER_LOOKUP && r[1].customerQuery.contains("محمد") },
        SelfCheck(
            "تنقل العمليات: آخر عملية ثم «واللي قبلها» مرتين",
            listOf("شو آخر عملية بعتها", "واللي قبلها", "واللي قبلها")
        ) { r, _ -> r[2].intent == AssistantIntent.OP_PREV && r[2].opIndex == 2 },
        SelfCheck(
            "متابعة الربح: «قديش كان؟»",
            listOf("شو ربحي هالشهر", "قديش كان؟")
        ) { r, _ -> r[1].intent == AssistantIntent.PROFIT && r[1].period == "month" },
        SelfCheck(
            "تصحيح الفترة: «لا، مبارح»",
            listOf("قديش بعت اليوم", "لا، مبارح")
        ) { r, _ -> r[1].intent == AssistantIntent.SALES && r[1].period == "yesterday" },
        SelfCheck(
            "تحية لا تمسح الموضوع",
            listOf("قديش بعت اليوم", "سلام عليكم", "والمبارح؟")
        ) { r, _ -> r[1].intent == AssistantIntent.GREETING && r[2].intent == AssistantIntent.SALES },
        SelfCheck(
            "تعديل مبلغ التحويل المعلّق",
            listOf("حول ٢٠٠ قديمة لابو محمد", "عدل المبلغ ل ٣٠٠")
        ) { r, _ -> r[1].intent == AssistantIntent.PREPARE_TRANSFER && r[1].transferAmount == 300.0 },
        SelfCheck(
            "تكرار التحويل «كررها»",
            listOf("حول ٢٠٠ قديمة لابو محمد", "كررها")
        ) { r, _ -> r[1].intent == AssistantIntent.PREPARE_TRANSFER && r[1].phone == "0931111111" },
        SelfCheck(
            "نفس الشي لزبون تاني",
            listOf("حول ٢٠٠ قديمة لابو محمد", "نفس الشي لسامر")
        ) { r, _ -> r[1].intent == AssistantIntent.PREPARE_TRANSFER && r[1].transferName.contains("سامر") },
        SelfCheck(
            "رصيد الشركة مو زبون: «كم رصيد سيريتل مسبق الدفع»",
            listOf("كم رصيد سيريتل مسبق الدفع")
        ) { r, _ ->
            r[0].intent == AssistantIntent.BALANCE && r[0].carrier == Carrier.SYRIATEL && r[0].kind == "UNITS"
        },
        SelfCheck(
            "ربط المحادثة كاملة: تبديل مواضيع ثم رجوع للمبيعات",
            listOf(
                "قديش بعت مبارح", "كم رصيدي سيريتل", "سلام عليكم",
                "شو ربحي هالشهر", "ارجع لموضوع المبيعات"
            )
        ) { r, _ -> r[4].intent == AssistantIntent.SALES && r[4].period == "yesterday" },
        SelfCheck(
            "نفس الزبون بعد عدة رسائل",
            listOf(
                "شو حساب أبو محمد", "قديش بعت اليوم", "كم رصيدي سيريتل",
                "شو ربحي اليوم", "نفس الزبون اللي حكينا عنه كم عليه"
            )
        ) { r, _ -> r[4].intent == AssistantIntent.CUSTOMER_LOOKUP && r[4].customerQuery.contains("محمد") },
        SelfCheck(
            "مبلغ التحويل سعر، وكاملة رصيد كامل",
            listOf("حول لابو محمد ٢٠", "حول لابو محمد ٢٠ كاملة")
        ) { r, _ ->
            r[0].intent == AssistantIntent.PREPARE_TRANSFER && r[0].transferMode == "PRICE" &&
                r[1].intent == AssistantIntent.PREPARE_TRANSFER && r[1].transferMode == "FULL"
        },
        SelfCheck(
            "ذاكرة الاسم: «شو اسمي؟» جواب مباشر «اسمك سليم»",
            listOf("شو اسمي")
        ) { r, _ ->
            r[0].intent == AssistantIntent.USER_FACT &&
                answerFactQuestion("شو اسمي", listOf("اسمي سليم")) == "اسمك سليم."
        },
        SelfCheck(
            "سؤال الذات: «انت بتحلل؟»",
            listOf("انت بتحلل")
        ) { r, _ -> r[0].intent == AssistantIntent.META },
        SelfCheck(
            "آخر 5 رسائل: أرقام ثم «اجمع الأرقام اللي ذكرتها فوق»",
            listOf("عندي دين ٥٠٠ و١٠٠٠", "اجمع الأرقام اللي ذكرتها فوق")
        ) { r, _ ->
            r[1].intent == AssistantIntent.CONVERSATION && r[1].conversationAction == "SUM_NUMBERS" &&
                r[1].conversationNumbers.sum() == 1500.0
        },
        SelfCheck(
            "آخر 5 رسائل: «شو آخر شي حكيناه؟» وتلخيص",
            listOf("قديش بعت اليوم", "شو آخر شي حكيناه", "لخصلي آخر 5 رسائل")
        ) { r, _ -> r[1].conversationAction == "LAST_TOPIC" && r[2].conversationAction == "SUMMARY" },
        SelfCheck(
            "حساب على رقم سابق: دين ٥٠٠ ثم دفع ٢٠٠ كم بيضل",
            listOf("فلان عليه دين ٥٠٠", "إذا دفع ٢٠٠ كم بيضل")
        ) { r, _ -> r[1].conversationAction == "CALC_SUB" && r[1].conversationNumbers == listOf(500.0, 200.0) },
        SelfCheck(
            "ذاكرة مركبة: لون العشب/البحر فقط، معاد صياغته",
            listOf("شو لون العشب", "شو لون البحر")
        ) { r, _ ->
            val facts = listOf("البحر ازرق والعشب اخضر")
            // Only the first turn's intent is read here; the two answerFactQuestion calls are made
            // directly against the fixed facts list, so the second turn's query is unused.
            r[0].intent == AssistantIntent.USER_FACT &&
                answerFactQuestion("شو لون العشب", facts) == "لون العشب أخضر." &&
                answerFactQuestion("شو لون البحر", facts) == "لون البحر أزرق."
        },
        SelfCheck(
            "اسم لاتيني: montaser ≈ منتصر، تحويل بسعر ٢٠",
            listOf("حول لمنتصر ٢٠")
        ) { r, _ ->
            r[0].intent == AssistantIntent.PREPARE_TRANSFER && r[0].transferAmount == 20.0 &&
                r[0].transferMode == "PRICE" &&
                resolveCustomer(r[0].transferName, "")?.phone == "0983333333"
        },
        SelfCheck(
            "ربط الهوية: «شو اسمك؟» ثم «وعمرك؟» ثم «ووين ساكن؟»",
            listOf("شو اسمك", "وعمرك", "ووين ساكن", "وكيفك")
        ) { r, _ ->
            r[0].intent == AssistantIntent.NAME && r[1].intent == AssistantIntent.PERSONALITY &&
                r[2].intent == AssistantIntent.PERSONALITY && r[3].intent == AssistantIntent.HOW_ARE_YOU
        },
        SelfCheck(
            "سؤال عام لا يمسح الموضوع",
            listOf("شو ربحي اليوم", "شو مجموعتنا الشمسية", "والمبارح؟")
        ) { r, _ -> r[2].intent == AssistantIntent.PROFIT && r[2].period == "yesterday" }
    )
    // One report row per check, in the order the checks are listed.
    val lines = mutableListOf<String>()
    var passed = 0
    for (check in checks) {
        // A new conversation per check keeps context from one script, such as a pending transfer
        // or last topic, from leaking into the next.
        val conversation = AssistantConversation()
        // Turns are handled strictly in order, so results line up index for index with
        // check.turns.
        val results = check.turns.map { turn ->
            val query = conversation.handle(turn, now, resolveCustomer)
            // A placeholder reply is recorded after every turn, before the next handle call, so
            // the history alternates user and assistant as it would in real use.
            conversation.noteAssistantReply("رد تجريبي على: $turn")
            // Only transfer-preparing turns can record a pending transfer, which later turns that
            // amend or repeat a transfer depend on.
            if (query.intent == AssistantIntent.PREPARE_TRANSFER) {
                // The closure first matches on the exact phone; otherwise it keeps names scoring
                // at least 45 and returns the highest. With scores 30, 60 and 60, the first 60
                // wins, because maxByOrNull keeps the earliest maximum. An empty phone matches
                // none of the listed customers, so the name decides.
                val customer = resolveCustomer(query.transferName, query.phone)
                // A phone already in the query takes precedence over the resolved customer's; if
                // neither exists the phone is blank and nothing is recorded.
                val phone = query.phone.ifBlank { customer?.phone ?: "" }
                if (phone.isNotBlank()) {
                    // المبلغ بالجديدة يُحوَّل للقديمة قبل حفظه كتحويل معلّق.
                    val amount = if (query.transferCurrency == "NEW") query.transferAmount * NEW_TO_OLD_FACTOR else query.transferAmount
                    // The name falls back to the raw query name only when no customer resolved,
                    // which can happen only if the query carried its own phone. A null kind is
                    // stored as "UNITS". For the amount, 3.0 in NEW currency is saved as 300.0;
                    // any other currency value is saved unchanged.
                    conversation.notePendingTransfer(
                        phone,
                        customer?.name ?: query.transferName,
                        amount,
                        query.kind ?: "UNITS",
                        query.transferMode
                    )
                }
            }
            // The parsed query, not the pending-transfer state, becomes the result; a predicate
            // that needs that state receives the conversation as its second argument.
            query
        }
        // Any exception from the predicate, such as an out-of-range index, counts as a failure
        // instead of stopping the remaining checks.
        val ok = runCatching { check.expect(results, conversation) }.getOrDefault(false)
        // passed ends between 0 and checks.size, and the closing message depends on whether it
        // reached checks.size.
        if (ok) passed++
        lines.add((if (ok) "✅" else "❌") + " " + check.label)
    }
    // The report is a header with passed out of total, then one ✅ or ❌ line per check, then a
    // closing sentence starting on its own line. That sentence invites follow-up questions when
    // every check passed and asks for the result to be sent on otherwise.
    return "🧪 فحص حوّلي الذاتي: نجح $passed من ${checks.size}\n" + lines.joinToString("\n") +
        if (passed == checks.size) {
            "\nالربط والتحليل شغالين. جرّب تسألني سؤال وبعده سؤال متابع متل «والمبارح؟» أو «وهو كم عليه؟»."
        } else {
            "\nفي فحوصات ما نجحت — ابعت هالنتيجة للمطوّر حتى يصلّحها."
        }
}

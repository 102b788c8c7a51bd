/*
 * The figures the assistant's answers compute from the operation log, apart from the text around
 * them: the window a parsed question covers, and the successful sales grouped per day, per hour
 * and per buyer. Failed operations and operations without a timestamp take no part in the day
 * and hour groups.
 */
package com.elnotro.syriatelpay.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** [start, end) of the question: its own date or range window when the parser gave one, else its period. */
fun AssistantQuery.window(now: Long): Pair<Long, Long> =
    if (dateStart != null && dateEnd != null) dateStart to dateEnd else periodRange(period, now)

/** (day, total, count) of the successful sales of each local day that has any, oldest first. */
fun salesByDay(ops: List<OpLite>): List<Triple<LocalDate, Double, Int>> {
    val zone = ZoneId.systemDefault()
    return ops.filter { !it.failed && it.ts != null }
        .groupBy { Instant.ofEpochMilli(it.ts!!).atZone(zone).toLocalDate() }
        .map { (day, list) -> Triple(day, list.sumOf { it.price }, list.size) }
        .sortedBy { it.first }
}

/** (hour 0..23, total, count) of the successful sales per hour of the day, the largest total first. */
fun salesByHour(ops: List<OpLite>): List<Triple<Int, Double, Int>> {
    val zone = ZoneId.systemDefault()
    return ops.filter { !it.failed && it.ts != null }
        .groupBy { Instant.ofEpochMilli(it.ts!!).atZone(zone).hour }
        .map { (hour, list) -> Triple(hour, list.sumOf { it.price }, list.size) }
        .sortedByDescending { it.second }
}

/**
 * (phone, total, count) of the successful sales per phone, ranked by total, or by count when
 * [byCount] (the total breaks ties), the first [n] only.
 */
fun topBuyers(ops: List<OpLite>, byCount: Boolean, n: Int): List<Triple<String, Double, Int>> =
    ops.filter { !it.failed && it.phone.isNotBlank() }
        .groupBy { it.phone }
        .map { (phone, list) -> Triple(phone, list.sumOf { it.price }, list.size) }
        .sortedWith(if (byCount) compareByDescending<Triple<String, Double, Int>> { it.third }.thenByDescending { it.second }
                    else compareByDescending { it.second })
        .take(n)

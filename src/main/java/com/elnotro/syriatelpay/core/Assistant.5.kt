package com.elnotro.syriatelpay.core

import kotlin.math.abs

// This file shows part 5 of the top-level declarations in Assistant.kt. It covers
// edit-distance checks, fuzzy correction and name matching, transliteration of Latin
// names, fuzzy name ranking, and splitting and filtering of memory text.
// Members used here but declared in other parts of the file:
//   fun normalizeAssistantText(text: String): String
//   fun relevantMemoryExcerpts(question: String, notes: List<String>, max: Int = 3): List<String>
//   private val FUZZY_KEYWORDS: List<String>
//   private val FUZZY_STOPWORDS: Set<String>
//   private val NAME_DICTIONARY: Map<String, String>
//   private val MEMORY_STOPWORDS: Set<String>

/** True if [a] and [b] differ by at most one edit (adjacent transpositions count as one). */
fun withinOneEdit(a: String, b: String): Boolean {
  // Identical strings short-circuit, so empty versus empty is true.
  if (a == b) return true
  val la = a.length; val lb = b.length
  // A length gap of two or more needs at least two insertions, so it is rejected before any
  // character is scanned.
  if (abs(la - lb) > 1) return false
  if (la == lb) {
    // one substitution OR a transposition of two adjacent chars
    val diffs = (0 until la).filter { a[it] != b[it] }
    if (diffs.size == 1) return true
    // Two mismatches count as one edit only when they are adjacent and crossed: "form" and "from"
    // differ at indexes 1 and 2, with o and r swapped, so this returns true.
    if (diffs.size == 2 && diffs[1] == diffs[0] + 1 &&
        a[diffs[0]] == b[diffs[1]] && a[diffs[1]] == b[diffs[0]]) return true
    return false
  }
  // one insertion/deletion
  var i = 0; var j = 0; var used = false
  val s: String; val t: String
  // s is always the shorter string, so the loop only ever skips characters of t, and it skips at
  // most one of them.
  if (la < lb) { s = a; t = b } else { s = b; t = a }
  while (i < s.length && j < t.length) {
    if (s[i] == t[j]) { i++; j++ }
    else { if (used) return false; used = true; j++ }
  }
  // Leftover characters cannot reach this line unmatched: a trailing extra character, as in "abc"
  // against "abcd", just ends the loop with used still false.
  return true
}

/**
 * Replaces each token of [text] with the first fuzzy keyword (4+ chars) within one edit of it.
 *
 * Tokens that contain digits are passed through unchanged.
 * Stop words, known keywords and short tokens are passed through.
 */
fun fuzzyCorrect(text: String): String {
  // never fuzzy-rewrite tokens that contain digits — a 1-edit nudge would change them.
  return text.split(" ").joinToString(" ") { tok ->
    val clean = tok.trim()
    // The checks compare the trimmed token, but every pass-through returns the original token.
    if (clean.length < 3) return@joinToString tok
    if (clean in FUZZY_KEYWORDS) return@joinToString tok
    if (clean in FUZZY_STOPWORDS) return@joinToString tok
    if (clean.any { it.isDigit() }) return@joinToString tok
    // Keywords are tried in list order and the first within one edit wins. Keywords shorter than
    // four characters are never targets.
    val hit = FUZZY_KEYWORDS.firstOrNull { it.length >= 4 && withinOneEdit(clean, it) }
    hit ?: tok
  }
}

/** Transliterates a Latin-script name token into Arabic letters, then normalizes it. */
fun transliterateLatinName(token: String): String {
    // Lowercasing first means both tables only ever see lowercase Latin letters.
    var text = token.lowercase()
    // The digraphs are replaced before the single-letter pass, so "khaled" becomes "خaled" and
    // then "خالد", rather than getting ك plus ه.
    for ((latin, arabic) in listOf(
        "kh" to "خ", "sh" to "ش", "th" to "ث", "dh" to "ذ", "gh" to "غ",
        "ph" to "ف", "ck" to "ك", "ch" to "تش", "dj" to "ج", "ou" to "و",
        "oo" to "و", "ee" to "ي", "ea" to "ي", "ai" to "اي", "ay" to "اي",
        "ei" to "ي",
    )) text = text.replace(latin, arabic)

    val out = StringBuilder()
    // Characters already turned into Arabic by the digraph step fall into the else branch
    // unchanged. The letter e maps to nothing.
    for (char in text) {
        out.append(
            when (char) {
                'a' -> "ا"
                'b', 'p' -> "ب"
                'c', 'k' -> "ك"
                'd' -> "د"
                'e' -> ""
                'f', 'v' -> "ف"
                'g', 'j' -> "ج"
                'h' -> "ه"
                'i', 'y' -> "ي"
                'l' -> "ل"
                'm' -> "م"
                'n' -> "ن"
                'o', 'u', 'w' -> "و"
                'q' -> "ق"
                'r' -> "ر"
                's' -> "س"
                't' -> "ت"
                'x' -> "كس"
                'z' -> "ز"
                else -> char.toString()
            }
        )
    }
    var normalized = out.toString()
    // collapse runs of the same letter
    normalized = normalized.replace(Regex("(.)\\1+"), "$1")
    // A final ه is dropped only when more than three letters remain, so very short names keep it.
    if (normalized.length > 3 && normalized.endsWith("ه")) normalized = normalized.dropLast(1)
    return normalizeAssistantText(normalized)
}

/** Maps a name token to its canonical spelling via the name dictionary, the brain index or transliteration. */
fun canonicalNameToken(token: String): String {
    var t = normalizeAssistantText(token)
    // The article ال is stripped only from tokens longer than four characters, so a short word
    // that starts with those letters keeps them.
    t = if (t.length > 4 && t.startsWith("ال")) t.drop(2) else t
    // Lookups run in a fixed order: the name dictionary, then BrainIndex, then transliteration.
    // The first hit returns.
    NAME_DICTIONARY[t]?.let { return it }
    BrainIndex.nameCanonical(t)?.let { return it }
    if (t.any { it in 'a'..'z' }) {
        // The transliterated form is looked up again in both sources, and the raw transliteration
        // is the fallback.
        val ar = transliterateLatinName(t)
        return NAME_DICTIONARY[ar] ?: BrainIndex.nameCanonical(ar) ?: ar
    }
    return t
}

/**
 * Tokens that canonicalize to blank, such as those from doubled spaces, are dropped.
 */
private fun nameTokens(text: String): List<String> =
    normalizeAssistantText(text).split(" ").map { canonicalNameToken(it) }.filter { it.isNotBlank() }

/**
 * This is a single-row Levenshtein distance, where prev carries the diagonal cell from the
 * previous row. For example, "كتب" against "كاتب" gives 1.
 */
private fun editDistance(a: String, b: String): Int {
    if (a == b) return 0
    val dp = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        var prev = dp[0]
        dp[0] = i
        for (j in 1..b.length) {
            val old = dp[j]
            val replace = prev + if (a[i - 1] == b[j - 1]) 0 else 1
            val insert = dp[j - 1] + 1
            val delete = old + 1
            dp[j] = minOf(replace, insert, delete)
            prev = old
        }
    }
    return dp[b.length]
}

/** Drops the long vowels ا, و and ي. */
private fun consonantSkeleton(token: String): String =
    token.filterNot { it in "اوي" }

/**
 * The checks run from strongest to weakest, and the first that holds sets the score. For example,
 * محمد against محمود share the skeleton محمد, so they score 0.94 before any prefix check is
 * reached.
 */
private fun tokenMatchScore(queryToken: String, nameToken: String): Double {
    if (queryToken == nameToken) return 1.0
    if (consonantSkeleton(queryToken).length >= 3 &&
        consonantSkeleton(queryToken) == consonantSkeleton(nameToken)
    ) return 0.94
    if (consonantSkeleton(queryToken).length >= 4 &&
        editDistance(consonantSkeleton(queryToken), consonantSkeleton(nameToken)) == 1
    ) return 0.80
    if (queryToken.length >= 3 && nameToken.startsWith(queryToken)) return 0.88
    if (nameToken.length >= 3 && queryToken.startsWith(nameToken)) return 0.85
    if (queryToken.length >= 3 && nameToken.contains(queryToken)) return 0.82
    if (nameToken.length >= 3 && queryToken.contains(nameToken)) return 0.80
    if (queryToken.length >= 3 && nameToken.length >= 3 && editDistance(queryToken, nameToken) == 1) return 0.76
    // A distance of two is tolerated only when both tokens have seven or more characters.
    if (queryToken.length >= 7 && nameToken.length >= 7 && editDistance(queryToken, nameToken) == 2) return 0.62
    return 0.0
}

/** 0..100 fuzzy score of [query] against [name]. Higher is better. */
fun fuzzyNameScore(name: String, query: String): Int {
    val candidateTokens = nameTokens(name)
    val queryTokens = nameTokens(query)
    if (candidateTokens.isEmpty() || queryTokens.isEmpty()) return 0

    val candidateCompact = candidateTokens.joinToString(" ")
    val queryCompact = queryTokens.joinToString(" ")
    // A whole-name match returns a fixed score and skips the per-token scoring.
    when {
        candidateCompact == queryCompact -> return 100
        candidateCompact.contains(queryCompact) -> return 92
        queryCompact.contains(candidateCompact) -> return 88
    }

    // Each query token takes its best score against any candidate token, so the order of the name
    // tokens does not matter.
    val matchScores = queryTokens.map { q -> candidateTokens.maxOf { c -> tokenMatchScore(q, c) } }
    if (matchScores.all { it == 0.0 }) return 0
    val coverage = matchScores.count { it > 0.0 }
    val avg = matchScores.average()
    val bonus = if (coverage == queryTokens.size) 8 else 0
    // Query scores [1.0, 0.76] average 0.88, which gives 73, plus the bonus of 8, for 81. A lone
    // 0.76 gives 63 plus 8 for 71, which is then lifted to 78.
    val score = (avg * 84).toInt().plus(bonus)
    // a single strong token match is lifted to at least 78
    return (if (queryTokens.size == 1 && matchScores[0] >= 0.76) maxOf(score, 78) else score).coerceIn(0, 100)
}

/**
 * Names scoring below 45 are dropped. sortedByDescending is stable, so tied names keep their input
 * order.
 */
fun rankFuzzyNames(names: List<String>, query: String): List<Pair<String, Int>> =
    names.map { it to fuzzyNameScore(it, query) }
        .filter { it.second >= 45 }
        .sortedByDescending { it.second }

fun splitMemoryFacts(text: String): List<String> {
    // The text is split on Latin and Arabic sentence and clause punctuation. Fragments shorter
    // than three characters are discarded, both here and again after the inner splits.
    return Regex("[.!؟?\\n؛;]+").split(text)
        .map { it.trim() }
        .filter { it.length >= 3 }
        .flatMap { chunk ->
            chunk.split("،", ",")
                .flatMap { piece -> piece.split(Regex("\\s+و(?=[\\u0600-\\u06FF])")) }
                .map { it.trim() }
                .filter { it.length >= 3 }
        }
}


/**
 * Tokens shorter than three characters and memory stop words are dropped, leaving the content
 * words for relevance matching.
 */
private fun relevanceTokens(text: String): List<String> =
    normalizeAssistantText(text).split(" ")
        .filter { it.length >= 3 && it !in MEMORY_STOPWORDS }

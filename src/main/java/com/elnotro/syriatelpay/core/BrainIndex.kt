package com.elnotro.syriatelpay.core

import java.nio.ByteBuffer

/**
 * فهرس عبارات موسَّع يُحمَّل من نص أصلٍ سطراً سطراً.
 *
 * أنواع الأسطر (الحرف الأول ثم `|`):
 * - `P|عبارة|النية`: عبارة مُطَبَّعة ونيتها [AssistantIntent].
 * - `S|الصيغة المعتمدة|كلمة`: مترادف.
 * - `N|اسم|المعرّف المعتمد`: اسم.
 *
 * لا تُحفَظ العبارات ككائنات؛ يُحفَظ لكل عبارة عدد واحد (تجزئة + إزاحة السطر)
 * ويُقرأ السطر من المخزن نفسه عند الحاجة.
 */
object BrainIndex {

    /** لكل عبارة: `(تجزئة العبارة << 32) | إزاحة السطر`، مُفرَزة تصاعدياً. */
    @Volatile private var exact = LongArray(0)

    /** أول رمز في العبارة (3 محارف فأكثر) ← إزاحات أسطرها. */
    @Volatile private var byFirstToken: Map<String, IntArray> = emptyMap()
    /** كلمة ← صيغتها المعتمدة (أسطر S). */
    @Volatile private var synonyms: Map<String, String> = emptyMap()
    /** اسم ← معرّفه المعتمد (أسطر N). */
    @Volatile private var names: Map<String, String> = emptyMap()

    /** الأصل المحمَّل وموضع بدايته فيه. */
    @Volatile private var buffer: ByteBuffer? = null
    @Volatile private var baseOffset = 0

    @Volatile var phraseCount: Int = 0; private set
    /** حجم الأصل المحمَّل بالبايت. */
    @Volatile var assetBytes: Int = 0; private set

    val loaded get() = phraseCount > 0

    /** تحميل الفهرس من نص كامل (مُرمَّز UTF-8). */
    fun load(text: String) = loadBuffer(ByteBuffer.wrap(text.toByteArray()))

    /**
     * يحلّل الأصل سطراً سطراً ويبني الفهارس، ثم يحتفظ بالمخزن لقراءة
     * الأسطر عند البحث.
     */
    @Synchronized
    fun loadBuffer(buf: ByteBuffer) {
        val bb = buf.duplicate()
        val size = bb.remaining()
        val base = bb.position()
        val keys = ArrayList<Long>(1 shl 20)
        val byTok = HashMap<String, MutableList<Int>>()
        val synMap = HashMap<String, String>()
        val nameMap = HashMap<String, String>()
        val decodeBuf = ByteArray(8192)
        var count = 0; var start = 0
        fun decode(s: Int, e: Int): String {
            val len = e - s
            val arr = if (len <= decodeBuf.size) decodeBuf else ByteArray(len)
            bb.position(base + s); bb.get(arr, 0, len)
            return String(arr, 0, len)
        }
        for (i in 0..size) {
            if (i != size && bb[base + i] != '\n'.code.toByte()) continue
            val end = if (i > start && bb[base + i - 1] == '\r'.code.toByte()) i - 1 else i
            if (end - start >= 4 && bb[base + start + 1] == '|'.code.toByte()) when (bb[base + start].toInt().toChar()) {
                'P' -> {
                    val line = decode(start, end)
                    val field = line.lastIndexOf('|')
                    if (field > 2) {
                        val phrase = line.substring(2, field)
                        keys += (phrase.hashCode().toLong() shl 32) or start.toLong()
                        val tok = phrase.substringBefore(' ')
                        if (tok.length >= 3) byTok.getOrPut(tok) { ArrayList() }.add(start)
                        count++
                    }
                }
                'N' -> decode(start, end).split('|').let {
                    // الاسم والمعرّف المعتمد كلاهما يقودان إلى المعرّف.
                    if (it.size == 3) { nameMap[it[1]] = it[2]; nameMap[it[2]] = it[2] }
                }
                'S' -> decode(start, end).split('|').let { if (it.size == 3) synMap[it[2]] = it[1] }
            }
            start = i + 1
        }
        val arr = LongArray(keys.size) { keys[it] }
        arr.sort()
        bb.position(base)
        buffer = bb; baseOffset = base
        exact = arr
        byFirstToken = byTok.mapValues { (_, v) -> IntArray(v.size) { v[it] } }
        synonyms = synMap; names = nameMap
        phraseCount = count; assetBytes = size
    }

    /** قراءة السطر عند إزاحته من بداية الأصل، أو null. */
    private fun lineAt(offset: Int): String? {
        val bb = buffer ?: return null
        val base = baseOffset
        val size = bb.remaining()
        if (offset !in 0 until size) return null
        var e = offset
        while (e < size && bb[base + e] != '\n'.code.toByte()) e++
        if (e > offset && bb[base + e - 1] == '\r'.code.toByte()) e--
        val bytes = ByteArray(e - offset)
        bb.duplicate().apply { position(base + offset); get(bytes) }
        return String(bytes)
    }

    /** النية في آخر حقل من السطر، أو null إن لم تُعرَف. */
    private fun intentOfLine(line: String): AssistantIntent? {
        val i = line.lastIndexOf('|')
        return if (i < 0) null else runCatching { AssistantIntent.valueOf(line.substring(i + 1)) }.getOrNull()
    }

    /**
     * أولاً مطابقة تامة (بحث ثنائي على التجزئة + تأكيد نصي على السطر).
     * وإلا، للنص بطول 6 فأكثر: أطول عبارة (6 محارف فأكثر) محتواة في النص
     * من العبارات التي يبدأ أولها برمز من رموز النص (3 محارف فأكثر).
     */
    fun lookup(normalizedText: String): AssistantIntent? {
        if (phraseCount == 0) return null
        val hash = normalizedText.hashCode()
        run {
            var lo = 0; var hi = exact.size - 1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val h = (exact[mid] ushr 32).toInt()
                when {
                    h < hash -> lo = mid + 1
                    h > hash -> hi = mid - 1
                    else -> {
                        var i = mid
                        while (i >= 0 && (exact[i] ushr 32).toInt() == hash) i--
                        var j = i + 1
                        while (j < exact.size && (exact[j] ushr 32).toInt() == hash) {
                            val line = lineAt(exact[j].toInt())
                            if (line != null) {
                                val f = line.lastIndexOf('|')
                                if (f > 2 && line.substring(2, f) == normalizedText) return intentOfLine(line)
                            }
                            j++
                        }
                        return@run
                    }
                }
            }
        }
        if (normalizedText.length < 6) return null
        val seen = HashSet<String>()
        var best: AssistantIntent? = null
        var bestLen = 0
        for (tok in normalizedText.split(' ')) {
            if (tok.length < 3 || !seen.add(tok)) continue
            val offsets = byFirstToken[tok] ?: continue
            for (o in offsets) {
                val line = lineAt(o) ?: continue
                val f = line.lastIndexOf('|')
                if (f <= 2) continue
                val phrase = line.substring(2, f)
                if (phrase.length > bestLen && phrase.length >= 6 && normalizedText.contains(phrase)) {
                    best = intentOfLine(line); bestLen = phrase.length
                }
            }
        }
        return best
    }
    /** الصيغة المعتمدة للكلمة، أو null. */
    fun synonymCanonical(word: String): String? = synonyms[normalizeAssistantText(word)]
    /** المعرّف المعتمد للاسم، أو null. */
    fun nameCanonical(token: String): String? = names[normalizeAssistantText(token)]
}

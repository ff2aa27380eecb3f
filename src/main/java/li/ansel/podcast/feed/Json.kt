/*
 * Recursive-descent parser over one string: parse calls value, which skips whitespace and
 * dispatches on the next character, and the helpers advance the shared cursor pos as they read.
 * Objects become LinkedHashMap, arrays ArrayList, and every number a Double. pos is never reset,
 * so a second parse on the same instance fails at once.
 */
package li.ansel.podcast.feed

/** 極小 JSON 剖析器，把文件解成 [Map]/[List]/String/Double/Boolean/null 樹；可限巢狀深度，多數畸形輸入丟 IllegalArgumentException。 */
class Json(private val s: String, private val maxDepth: Int = Int.MAX_VALUE) {
    private var pos = 0
    private var depth = 0

    fun parse(): Any? {
        val v = value(); ws()
        require(pos == s.length) { "多餘的字元 @$pos" }
        return v
    }

    private fun ws() { while (pos < s.length && s[pos].isWhitespace()) pos++ }

    private fun value(): Any? {
        ws()
        require(pos < s.length) { "意外結尾" }
        // Every value, scalars included, takes one level: with maxDepth 2, [1] passes while [[1]]
        // fails at the inner 1.
        require(depth++ < maxDepth) { "JSON 巢狀過深" }
        return try {
            when (s[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> num()
            }
        } finally { depth-- }
    }

    private fun literal(word: String, v: Any?): Any? {
        // Only the prefix is checked, so in trueish the leftover ish is rejected later by the
        // caller's separator check or parse's trailing check.
        require(s.startsWith(word, pos)) { "壞字 @$pos" }
        pos += word.length; return v
    }

    private fun obj(): LinkedHashMap<String, Any?> = LinkedHashMap<String, Any?>().also { map ->
        pos++; ws()
        // An empty object is handled before the loop, so {} succeeds while {,} fails on the key
        // check.
        if (s.getOrNull(pos) == '}') { pos++; return map }
        while (true) {
            ws()
            require(s.getOrNull(pos) == '"') { "要鍵名 @$pos" }
            val k = str(); ws()
            require(s.getOrNull(pos) == ':') { "要冒號 @$pos" }
            pos++
            map[k] = value(); ws()
            when (s.getOrNull(pos)) { ',' -> pos++; '}' -> { pos++; return map }; else -> require(false) { "要逗號或 } @$pos" } }
        }
    }

    private fun arr(): ArrayList<Any?> = ArrayList<Any?>().also { list ->
        pos++; ws()
        if (s.getOrNull(pos) == ']') { pos++; return list }
        while (true) { list.add(value()); ws(); when (s.getOrNull(pos)) { ',' -> pos++; ']' -> { pos++; return list }; else -> require(false) { "要逗號或 ] @$pos" } } }
    }

    private fun str(): String = buildString {
        pos++
        while (pos < s.length) {
            val c = s[pos++]
            when (c) {
                '"' -> return@buildString
                '\\' -> when (val e = s[pos++]) {
                    '"', '\\', '/' -> append(e)
                    'b' -> append('\b'); 'f' -> append('\u000C'); 'n' -> append('\n')
                    'r' -> append('\r'); 't' -> append('\t')
                    'u' -> { append(s.substring(pos, pos + 4).toInt(16).toChar()); pos += 4 }
                    else -> append(e)
                }
                else -> append(c)
            }
        }
        throw IllegalArgumentException("字串沒收尾")
    }

    private fun num(): Double {
        val start = pos
        while (pos < s.length && (s[pos].isDigit() || s[pos] in "+-.eE")) pos++
        return s.substring(start, pos).toDouble()
    }
}

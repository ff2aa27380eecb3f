/*
 * Tests for Json.parse(). Objects come back as maps, arrays as lists and numbers as Double.
 * Malformed text, or nesting deeper than the optional second constructor argument, throws
 * IllegalArgumentException.
 */
package li.ansel.podcast.feed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test
    fun parsesTheWholeTree() {
        val text = """ {"b":[1,-2.5e2,true,false,null,{}],"a":"first","b2":[],"a":"last"} """
        val map = Json(text).parse() as Map<*, *>
        // A repeated key keeps the place of its first occurrence, but it takes the value of its
        // last one.
        assertEquals(listOf("b", "a", "b2"), map.keys.toList())
        // Every number comes back as Double, so 1 becomes 1.0 and -2.5e2 becomes -250.0.
        assertEquals(listOf(1.0, -250.0, true, false, null, emptyMap<String, Any?>()), map["b"])
        assertEquals("last", map["a"])
        assertEquals("q\"\\/\b\u000C\n\r\t水x", Json(""""q\"\\\/\b\f\n\r\t\u6c34x"""").parse())
        assertEquals(emptyList<Any?>(), map["b2"])
        // With a limit of 3, two nested arrays parse; four under the same limit are rejected
        // below.
        assertEquals(listOf(listOf(3.0)), Json("[[3]]", 3).parse())
    }

    @Test
    fun rejectsMalformedInputAndTooDeepNesting() {
        // Each bad text is also the assertion message, so a failure names its input.
        for (bad in listOf("", " ", "[1] 2", "[1,]", "[1 2]", "{\"a\" 1}", "{a:1}", "{\"a\":1,}", "\"open", "tru", "nul", "-", "1.2.3", "[")) {
            assertThrows(bad, IllegalArgumentException::class.java) { Json(bad).parse() }
        }
        assertThrows(IllegalArgumentException::class.java) { Json("[[[[3]]]]", 3).parse() }
    }
}

/*
 * Pins down the map builders and the capacity helper. The builders keep the order of first
 * appearance and the last value of a repeated key, and an empty list gives the shared empty map.
 * Capacities hold n entries under the load factor.
 */
package app.maps

import org.junit.Assert.*
import org.junit.Test

class MapsTest {
    @Test
    fun buildersKeepOrderAndTheLastValueOfARepeatedKey() {
        val map = mapOf("a" to 1, "b" to 2, "a" to 3)
        assertEquals(listOf("a" to 3, "b" to 2), map.toList())
        assertEquals(java.util.HashMap(mapOf("x" to 2)), hashMapOf("x" to 1, "x" to 2))
        assertSame(emptyMap<String, Int>(), listOf<Pair<String, Int>>().toMap())
        assertEquals(mapOf("k" to 1), listOf("k" to 1).toMap())
        // Key c keeps its first position but takes the later value 3.
        assertEquals(listOf("c" to 1, "a" to 2, "c" to 3).toMap().toList(), listOf("c" to 3, "a" to 2))
    }

    @Test
    fun capacityFitsEntriesUnderTheLoadFactor() {
        assertEquals(-1, mapCapacity(-1))
        assertEquals(3, mapCapacity(2))
        // 12 / 0.75 = 16, plus one gives 17; below 3 the size is simply one more, and a negative
        // size passes through unchanged.
        assertEquals(17, mapCapacity(12))
        // From 1 shl 30 upward, the capacity saturates at Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, mapCapacity(1 shl 30))
    }
}

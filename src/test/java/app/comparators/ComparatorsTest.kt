/*
 * Checks that NaturalOrder and ReverseOrder sort the same list in opposite directions, and that
 * reversing either returns the other instance itself.
 */
package app.comparators

import org.junit.Assert.*
import org.junit.Test

class ComparatorsTest {
    @Suppress("UNCHECKED_CAST")
    @Test
    fun naturalAndReverseOrderSortAndReverseIntoEachOther() {
        val values = listOf(2, 3, 1) as List<Comparable<Any?>>
        assertEquals(listOf(1, 2, 3), values.sortedWith(NaturalOrder))
        assertEquals(listOf(3, 2, 1), values.sortedWith(ReverseOrder))
        assertSame(ReverseOrder, NaturalOrder.reversed())
        assertSame(NaturalOrder, ReverseOrder.reversed())
    }
}

/*
 * Orders comparables by swapping the operands of compareTo; reversed() returns NaturalOrder.
 */
package app.comparators

internal object ReverseOrder : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = b.compareTo(a)
    override fun reversed(): Comparator<Comparable<Any?>> = NaturalOrder
}

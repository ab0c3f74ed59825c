/*
 * Wraps the arguments in a list; add and remove throw UnsupportedOperationException.
 */
package app.maps

import java.util.Arrays

object ArrayUtils {
    /**
     * A fixed-size list backed by the given elements, in their order.
     */
    @JvmStatic
    fun <T> asList(vararg elements: T): List<T> = Arrays.asList(*elements)
}

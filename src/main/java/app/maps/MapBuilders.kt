/*
 * Copies pairs into a caller-supplied mutable map one put at a time, so a later pair with an equal
 * key overwrites an earlier one; toMap returns the same destination it filled.
 */
package app.maps

import kotlin.Pair

internal open class MapBuilders : MapsRoot() {

    companion object {
        @JvmStatic
        fun <K, V> putAll(map: MutableMap<in K, in V>, pairs: Array<out Pair<K, V>>) {
            for (pair in pairs) {
                map.put(pair.component1(), pair.component2())
            }
        }

        @JvmStatic
        fun <K, V, M : MutableMap<in K, in V>> toMap(pairs: Iterable<Pair<K, V>>, destination: M): M {
            for (pair in pairs) {
                destination.put(pair.component1(), pair.component2())
            }
            return destination
        }
    }
}

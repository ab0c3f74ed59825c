/*
 * Builds maps from pairs, presizing each with mapCapacity; toMap returns an empty, singleton or
 * LinkedHashMap result by pair count.
 */
package app.maps

import kotlin.Pair
import java.util.Collections

fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> {
    val map = LinkedHashMap<K, V>(mapCapacity(pairs.size))
    MapBuilders.putAll(map, pairs)
    return map
}

fun <K, V> Iterable<Pair<K, V>>.toMap(): Map<K, V> {
    val collection = this as? Collection<Pair<K, V>> ?: toList()
    return when (collection.size) {
        0 -> emptyMap()
        1 -> {
            val pair = collection.first()
            Collections.singletonMap(pair.first, pair.second)
        }
        else -> MapBuilders.toMap(this, LinkedHashMap<K, V>(mapCapacity(collection.size)))
    }
}

fun <K, V> hashMapOf(vararg pairs: Pair<K, V>): HashMap<K, V> {
    val map = HashMap<K, V>(mapCapacity(pairs.size))
    MapBuilders.putAll(map, pairs)
    return map
}

fun <K, V> emptyMap(): Map<K, V> = EmptyMap as Map<K, V>

/**
 * Sizes so the count fits under a 0.75 load factor: 10 gives 10 / 0.75 + 1 = 14.33, truncated to
 * 14; below 3 it just adds one, and negatives pass through.
 */
fun mapCapacity(expectedSize: Int): Int = when {
    expectedSize < 0 -> expectedSize
    expectedSize < 3 -> expectedSize + 1
    // 1073741824 is the largest power of two that fits in an Int
    expectedSize < 1073741824 -> ((expectedSize / 0.75f) + 1.0f).toInt()
    else -> Int.MAX_VALUE
}

/*
 * A callback that takes a computed x and y offset.
 */
package app.compat

/**
 * Receives the offset that WindowCompat.applyOffset computes.
 */
interface Translation {
    fun setTranslation(x: Float, y: Float)
}

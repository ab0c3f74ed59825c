/*
 * Joins into the caller's builder, so the builder keeps the appended parts: "a", "/", "b" gives
 * "a/b".
 */
package app.paths

object PathUtils {
    /** Appends both parts to the builder and returns the whole path. */
    @JvmStatic
    fun join(builder: StringBuilder, separator: String, name: String): String =
        builder.append(separator).append(name).toString()
}

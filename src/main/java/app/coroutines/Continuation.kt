/*
 * Declares a callback that carries a context and receives a value through resume.
 */
package app.coroutines

interface Continuation<in T> {
    val context: ContextBase
    fun resume(value: T)
}

/*
 * Declares a context element, looked up by its companion Key, that wraps continuations and
 * releases wrapped ones.
 */
package app.coroutines

interface ContinuationInterceptor : ContextBase.ContextElement {
    companion object Key : ContextBase.ContextKey<ContinuationInterceptor>

    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>
    fun releaseInterceptedContinuation(continuation: Continuation<*>)
}

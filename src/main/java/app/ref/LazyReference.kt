package app.ref

import app.coroutines.Continuation
import app.coroutines.ContextBase
import app.coroutines.ContinuationInterceptor

abstract class LazyReference(continuation: Continuation<Any>?) : BaseReference(continuation) {

    private val owner: ContextBase? = continuation?.context
    @Transient
    private var value: Continuation<Any>? = null

    // Intercepts this continuation once and caches the result
    fun resolve(): Continuation<Any> {
        // The first call asks the owner's ContinuationInterceptor and caches the result. Without
        // an interceptor this object caches itself. owner!! throws if constructed with a null
        // continuation.
        return (value
            ?: ((owner!!.get(ContinuationInterceptor.Key) as ContinuationInterceptor?)
                ?.interceptContinuation(this)
                ?: this).also { value = it })
    }

    // Hands an intercepted continuation back to its interceptor and marks this one as done
    override fun release() {
        val continuation = value
        if ((continuation != null)
            && (continuation !== this)) {
            (owner!![ContinuationInterceptor.Key] as ContinuationInterceptor)
                .releaseInterceptedContinuation(continuation)
        }
        // After release, value is this marker rather than null, so resolve() returns it instead of
        // intercepting again.
        value = Singletons.UNINITIALIZED
    }

    override val context: ContextBase
        get() {
            return owner!!
        }

}

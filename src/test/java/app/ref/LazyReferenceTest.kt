/*
 * Checks LazyReference's cached interception. resolve asks the context's ContinuationInterceptor
 * once and keeps what it returns. release hands that continuation back and leaves
 * Singletons.UNINITIALIZED behind. The fake interceptor logs every interceptContinuation and
 * releaseInterceptedContinuation call into asked and released and always returns wrapper, whose
 * context throws, so any read of wrapper's context fails the test. The file-level suppression
 * covers the casts to E and Continuation<T>.
 */
@file:Suppress("UNCHECKED_CAST")

package app.ref

import app.coroutines.ContextBase
import app.coroutines.Continuation
import app.coroutines.ContinuationInterceptor
import app.coroutines.intrinsics.Intrinsics.intercepted
import org.junit.Assert.*
import org.junit.Test

class LazyReferenceTest {
    private val asked = mutableListOf<Continuation<*>>()
    private val released = mutableListOf<Continuation<*>>()
    private val wrapper = object : Continuation<Any> {
        override val context: ContextBase get() = throw UnsupportedOperationException()
        override fun resume(value: Any) {}
    }
    private val interceptor = object : ContinuationInterceptor {
        // Answers only its own key, so a context made of this object holds it as its interceptor.
        override fun <E : ContextBase.ContextElement> get(key: ContextBase.ContextKey<E>): E? =
            if (key === ContinuationInterceptor.Key) this as E else null
        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
            asked += continuation
            return wrapper as Continuation<T>
        }
        override fun releaseInterceptedContinuation(continuation: Continuation<*>) { released += continuation }
    }

    /**
     * Builds a bare LazyReference whose completion carries the given context.
     */
    private fun reference(context: ContextBase) = object : LazyReference(object : Continuation<Any> {
        override val context = context
        override fun resume(value: Any) {}
    }) {
        override fun resume(value: Any) {}
    }

    @Test
    fun resolveAsksTheInterceptorOnceAndReleaseHandsItBack() {
        val ref = reference(interceptor)
        assertSame(wrapper, ref.intercepted())
        assertSame(wrapper, ref.resolve())
        // One entry after both intercepted() and resolve() shows the interceptor's answer is
        // cached after the first ask.
        assertEquals(listOf(ref), asked)
        ref.release()
        assertEquals(listOf(wrapper), released)
        // After release, the cached slot holds the marker rather than the wrapper.
        assertSame(Singletons.UNINITIALIZED, ref.resolve())
    }

    @Test
    fun withoutAnInterceptorTheReferenceIsItsOwnAndNothingIsReleased() {
        val ref = reference(object : ContextBase {
            override fun <E : ContextBase.ContextElement> get(key: ContextBase.ContextKey<E>): E? = null
        })
        // With no interceptor in the context, the reference resolves to itself.
        assertSame(ref, ref.resolve())
        ref.release()
        assertEquals(emptyList<Any>(), released)
        // wrapper is no LazyReference and its context throws, so passing here shows intercepted()
        // returns a plain continuation as it is, without reading its context.
        assertSame(wrapper, wrapper.intercepted())
    }
}

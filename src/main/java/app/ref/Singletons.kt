/*
 * Holds shared marker objects for the continuation code.
 */
package app.ref

import app.coroutines.ContextBase
import app.coroutines.Continuation

object Singletons {
    /**
     * Marks a released continuation: it has no context and cannot be resumed.
     */
    @JvmField
    val UNINITIALIZED: Continuation<Any> = object : Continuation<Any> {
        // Reading the context or resuming throws, but toString does not, so the marker can still
        // be logged.
        override val context: ContextBase
            get() = throw IllegalStateException("This continuation is already complete")

        override fun resume(value: Any) {
            throw IllegalStateException("This continuation is already complete")
        }

        override fun toString(): String = "This continuation is already complete"
    }
}

/*
 * Adds intercepted(): a ContinuationImpl becomes its resolve() result unless that is null, and any
 * other continuation is returned as is.
 */
package app.coroutines.intrinsics

import app.coroutines.Continuation
import app.coroutines.impl.ContinuationImpl

object Intrinsics : IntrinsicsBase() {
    @JvmStatic
    public fun <T> Continuation<T>.intercepted(): Continuation<T> =
        ((this as? ContinuationImpl)?.resolve() ?: this) as Continuation<T>
}

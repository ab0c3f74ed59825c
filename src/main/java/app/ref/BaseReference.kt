/*
 * Base for continuations that keep a link to the continuation awaiting them and must free what
 * they intercepted.
 */
package app.ref

import app.coroutines.Continuation

/**
 * A continuation created by [completion], the continuation that waits for it. Whatever it
 * intercepted is handed back through [release].
 */
abstract class BaseReference(val completion: Continuation<Any>?) : Continuation<Any> {

    abstract fun release()
}

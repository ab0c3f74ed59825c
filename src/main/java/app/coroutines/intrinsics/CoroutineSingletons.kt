/*
 * Declares three enum markers: COROUTINE_SUSPENDED, UNDECIDED and RESUMED.
 */
package app.coroutines.intrinsics

public enum class CoroutineSingletons { COROUTINE_SUSPENDED, UNDECIDED, RESUMED }

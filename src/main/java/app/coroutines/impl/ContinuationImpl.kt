package app.coroutines.impl

/**
 * The continuation that caches its intercepted form: that is app.ref.LazyReference
 * (intercepted() is its resolve()).
 */
typealias ContinuationImpl = app.ref.LazyReference

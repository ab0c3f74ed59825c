/*
 * Declares an empty open base that only subclasses can construct, which Intrinsics extends.
 */
package app.coroutines.intrinsics

open class IntrinsicsBase protected constructor()

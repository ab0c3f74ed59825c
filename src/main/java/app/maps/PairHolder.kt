/*
 * Declares an empty open class with a public no-argument constructor.
 */
package app.maps

open class PairHolder

/*
 * Declares an open class with no members that only subclasses can construct.
 */
package app.comparators

open class ComparatorsHolder protected constructor()

package app.maps

/**
 * Common base of the map helpers; it declares no members of its own.
 */
open class MapsRoot

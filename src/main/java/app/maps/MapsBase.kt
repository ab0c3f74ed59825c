/*
 * Declares an empty open class extending MapsRoot that only subclasses can construct.
 */
package app.maps

open class MapsBase protected constructor() : MapsRoot()

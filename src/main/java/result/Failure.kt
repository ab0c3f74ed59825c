package result

import java.io.Serializable

/**
 * The failed outcome of a computation: it holds the throwable that ended it.
 */
data class Failure(@JvmField val exception: Throwable) : Serializable

/*
 * Either callback receives the view whose window attachment changed.
 */
package listener

import android.view.View

/**
 * Told when a view is attached to, or detached from, its window.
 */
interface ViewListener {
    fun onViewAttached(view: View)
    fun onViewDetached(view: View)
}

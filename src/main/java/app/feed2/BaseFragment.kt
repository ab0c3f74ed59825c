package app.feed2

import android.view.View
import androidx.fragment.app.Fragment

abstract class BaseFragment: Fragment() {
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Subclasses say whether search is enabled; SearchFragment always returns true.
     */
    abstract fun isSearchEnabled(): Boolean

    fun findCachedViewById(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }

    open fun clearViews() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}

package app.feed2

import androidx.fragment.app.Fragment

abstract class BaseFragment: Fragment() {

    /**
     * Subclasses say whether search is enabled; SearchFragment always returns true.
     */
    abstract fun isSearchEnabled(): Boolean

    override fun onDestroyView() {
        super.onDestroyView()

    }
}

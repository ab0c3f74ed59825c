package app.feed2

import androidx.fragment.app.Fragment

abstract class BaseFragment: Fragment() {

    /**
     * Back pressed on this page: true leaves the press to the caller, false when it was handled here.
     */
    abstract fun handleBackPressed(): Boolean

    override fun onDestroyView() {
        super.onDestroyView()

    }
}

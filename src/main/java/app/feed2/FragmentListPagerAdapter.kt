package app.feed2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.continue__2

/**
 * Pages come from the host's channel list; only the visible page is resumed.
 */
class FragmentListPagerAdapter(private val host: HomeFragment, fm: FragmentManager) :
    continue__2(
        fm,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

    override fun getItem(i: Int): Fragment {
        return HomeFragment.getChannelFragments(host).get(i)
    }

    override fun getCount(): Int {
        return HomeFragment.getChannelFragments(host).size
    }
}

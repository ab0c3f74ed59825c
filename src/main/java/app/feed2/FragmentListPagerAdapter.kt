/*
 * Feeds a pager the host HomeFragment's channelFragments by index;
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the shown page resumed.
 */
package app.feed2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentListPagerAdapter(private val host: HomeFragment, fm: FragmentManager) :
    FragmentPagerAdapter(
        fm,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

    override fun getItem(i: Int): Fragment {
        return host.channelFragments.get(i)
    }

    override fun getCount(): Int {
        return host.channelFragments.size
    }
}

/*
 * Hosts three pages in a ViewPager2 that only the bottom RadioGroup and back presses switch, drawn
 * edge-to-edge under a transparent status bar. Until the "agree" flag in the "cf" preferences is
 * true, an agreement dialog shows; otherwise page 0's fragment is resumed after two seconds, and
 * onAgreeClicked stores the flag and resumes it at once. The adapter keeps the page 0 and 1
 * fragments in fields so these calls and onBackPressed can reach them.
 */
package com.cn.oblenex.qqq.other.vip.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.click.FeedClickHandler
import app.click.MainClickHandler
import app.compat.WindowCompat
import app.dialog.AlertBuilder
import app.feed2.FeedFragment
import app.feed2.VideoFeedFragment
import app.feed2.VideoPagerFragment
import app.utils.RomUtils
import com.cn.oblenex.qqq.other.vip.R

open class MainActivity : AppCompatActivity() {
    private lateinit var viewPager: ViewPager2
    private var secondTabFragment: FeedFragment? = null
    private var firstTabFragment: VideoFeedFragment? = null
    /**
     * Tab 0 falls through to the default back handling, while any tab other than 0 or 1 jumps
     * straight back to tab 0.
     */
    override fun onBackPressed() {
        when (viewPager.currentItem) {
            // On tab 1 the feed fragment handles back first; the pager returns to the default tab only
            // when it reports true.
            1 -> if (secondTabFragment!!.onBackPressed()) viewPager.currentItem = DEFAULT_TAB
            DEFAULT_TAB -> super.onBackPressed()
            else -> viewPager.currentItem = DEFAULT_TAB
        }
        // The bottom bar follows the pager, so the tab left by back can be tapped again.
        if (viewPager.currentItem == DEFAULT_TAB) findViewById<RadioGroup>(R.id.rg_tab).check(R.id.rb_main)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        window.run {
            // Lets content lay out under the status bar with stable insets; with the transparent
            // color below, the bar shows the page behind it.
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
            // From API 23 one call with mode 3 is made; below it, only MIUI or FLYME ROMs get a
            // call, each with its own mode argument, and other ROMs get none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WindowCompat.setStatusBarDarkMode(
                    this@MainActivity,
                    3,
                    true
                )
            } else {
                when {
                    RomUtils.isRom("MIUI") -> WindowCompat.setStatusBarDarkMode(
                        this@MainActivity,
                        0, true
                    )
                    RomUtils.isRom("FLYME") -> WindowCompat.setStatusBarDarkMode(
                        this@MainActivity,
                        1, true
                    )
                }
            }
            // Turns off fitsSystemWindows on the inflated root so it is not padded away from the
            // status bar the window now draws under.
            val contentView = findViewById<ViewGroup>(android.R.id.content)
            if (contentView.childCount > 0) {
                (contentView.getChildAt(0) as ViewGroup).fitsSystemWindows = false
            }
        }
        if (!getSharedPreferences("cf", MODE_PRIVATE).getBoolean("agree", false)) {
            val alertBuilder = AlertBuilder(this)
            alertBuilder.setPositiveHandler(FeedClickHandler(this, 0))
            alertBuilder.setNegativeHandler(MainClickHandler(this, 0))
            alertBuilder.show()
        } else {
            // Resumes page 0 after 2000 ms, by which time the adapter set below may have created
            // it; if the field is still null the call is skipped.
            Handler().postDelayed({ resumeFirstTab(this) }, 2000)
        }
        viewPager = findViewById(R.id.view_pager)
        viewPager.isUserInputEnabled = false
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    // Kept so onBackPressed can ask it first.
                    1 -> FeedFragment().also { secondTabFragment = it }
                    0 -> {
                        val fragment = VideoFeedFragment()
                        firstTabFragment = fragment
                        // Page 0 is resumed as soon as it is created, in addition to the delayed
                        // or agreement-triggered resume.
                        fragment.resume()
                        return fragment
                    }
                    else -> VideoPagerFragment()
                }
            }

            override fun getItemCount(): Int = 3
        }
        findViewById<RadioGroup>(R.id.rg_tab)
            .setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
                viewPager.currentItem = when (checkedId) {
                    R.id.rb_main -> 0
                    R.id.rb_video -> 1
                    else -> 2
                }
            }
    }

    companion object {
        const val DEFAULT_TAB = 0

        @JvmStatic
        fun onAgreeClicked(activity: MainActivity, view: View?) {
            activity.getSharedPreferences("cf", MODE_PRIVATE).edit().putBoolean("agree", true).apply()
            resumeFirstTab(activity)
        }

        @JvmStatic
        fun resumeFirstTab(mainActivity: MainActivity) {
            mainActivity.firstTabFragment?.resume()
        }
    }
}

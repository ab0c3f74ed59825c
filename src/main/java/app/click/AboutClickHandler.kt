/*
 * Turns one click into one of four actions, chosen by the kind fixed at construction: closing
 * AboutActivity, closing PlayerActivity, sending back to the parent FeedFragment, or starting
 * AboutActivity from a HistoryFragment2. Each branch casts target to the type its kind expects, so
 * a mismatched pair throws ClassCastException on click, not when the listener is built.
 */
package app.click

import android.content.ComponentName
import android.content.Intent
import android.view.View
import app.feed2.FeedFragment
import app.feed2.HistoryFragment2
import app.feed2.SearchFragment
import com.cn.oblenex.qqq.other.vip.activity.AboutActivity
import com.dralarel.qwq.video.v.sdk.PlayerActivity

/**
 * 按 kind 分发点击事件的 OnClickListener。
 */
class AboutClickHandler(val target: Any, val kind: Int) : View.OnClickListener {

    /**
     * Only 0 to 2 are named; every other kind value, negative ones included, falls through to the
     * else branch and needs a HistoryFragment2 target.
     */
    companion object {
        private const val K_FINISH_ABOUT = 0
        private const val K_FINISH_PLAYER = 1
        private const val K_SEARCH_BACK = 2
    }

    override fun onClick(v: View?) {
        when (kind) {
            K_FINISH_ABOUT -> {
                (target as AboutActivity).finish()
            }
            K_FINISH_PLAYER -> {
                (target as PlayerActivity).finish()
            }
            K_SEARCH_BACK -> {
                val fragment = target as SearchFragment
                (fragment.parentFragment as FeedFragment).onBackPressed()
            }
            else -> {
                val fragment = target as HistoryFragment2
                val intent = Intent()
                // The non-null assertion throws if the fragment is detached from its context when
                // the click arrives.
                val context = fragment.context!!
                val packageName = context.packageName
                // The explicit component is built from the app's own package name plus
                // AboutActivity's class name, so the intent always resolves inside this app.
                fragment.startActivity(intent.setComponent(ComponentName(packageName,
                        AboutActivity::class.java.name)))
            }
        }
    }
}

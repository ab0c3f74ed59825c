/*
 * Checks that CustomLinearLayoutManager.setScrollEnabled gates scrolling. The list is 100x200 with
 * twenty rows of 50 pixels, so four rows show, and 1000 pixels of content leave room for a
 * 300-pixel scroll.
 */
package com.dralarel.qwq.video.v.sdk

import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomLinearLayoutManagerTest {
    @Test
    fun lockedListDoesNotScroll() {
        val context = RuntimeEnvironment.getApplication()
        val manager = CustomLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val list = RecyclerView(context).apply {
            layoutManager = manager
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 20
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                // Every row is 50 pixels tall through its RecyclerView.LayoutParams.
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(context).apply { layoutParams = RecyclerView.LayoutParams(100, 50) }) {}
            }
            measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(200, EXACTLY))
            layout(0, 0, 100, 200)
        }
        manager.setScrollEnabled(false)
        // While scrolling is off, scrollBy moves nothing and row 0 stays first.
        list.scrollBy(0, 300)
        assertEquals(0, manager.findFirstVisibleItemPosition())
        manager.setScrollEnabled(true)
        list.scrollBy(0, 300)
        // Scrolling is back on, and 300 pixels over 50-pixel rows is 6 rows, so any first position
        // above 0 shows the list moved.
        assertTrue(manager.findFirstVisibleItemPosition() > 0)
    }
}

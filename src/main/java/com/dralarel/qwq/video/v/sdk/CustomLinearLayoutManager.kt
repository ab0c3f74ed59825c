/*
 * A LinearLayoutManager whose vertical scrolling can be switched off at runtime, and whose layout
 * pass does not crash on an IndexOutOfBoundsException.
 */
package com.dralarel.qwq.video.v.sdk

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

public class CustomLinearLayoutManager public constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout)
{
    private var scrollEnabled: Boolean = true

    /**
     * Returns only the flag, whatever the orientation, so false blocks vertical scrolling until
     * setScrollEnabled(true) is called.
     */
    override fun canScrollVertically(): Boolean
    {
        return scrollEnabled
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?)
    {
        // The exception is printed and swallowed, so that layout pass ends early instead of
        // crashing the app.
        try
        {
            super.onLayoutChildren(recycler, state)
        }
        catch (e: IndexOutOfBoundsException)
        {
            e.printStackTrace()
        }
    }

    fun setScrollEnabled(scrollEnabled: Boolean)
    {
        this.scrollEnabled = scrollEnabled
    }
}

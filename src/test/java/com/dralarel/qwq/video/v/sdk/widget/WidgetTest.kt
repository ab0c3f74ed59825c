package com.dralarel.qwq.video.v.sdk.widget

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView
import com.dralarel.qwq.video.v.sdk.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun confirmDialogShowsTextAndDismissesBeforeCallingItsListener() {
        val seen = mutableListOf<String>()
        lateinit var dialog: ConfirmDialog
        fun open(description: String) = ConfirmDialog(activity, "Title", description, "Agree")
            .ok { seen += "ok showing=" + dialog.isShowing }
            .cancel { seen += "cancel showing=" + dialog.isShowing }
            .also { dialog = it; it.show() }

        val first = open("")
        assertEquals("Title", first.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals(View.GONE, first.findViewById<View>(R.id.dialog_description).visibility)
        assertEquals("Agree", first.findViewById<TextView>(R.id.button_ok).text.toString())
        first.findViewById<View>(R.id.button_ok).performClick()

        val second = open("Details")
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.dialog_description).visibility)
        second.findViewById<View>(R.id.button_cancel).performClick()
        assertEquals(listOf("ok showing=false", "cancel showing=false"), seen)
    }

    @Test
    fun flowLayoutWrapsRowsByWidthWithMarginsAndSkipsGoneChildren() {
        val flow = ZFlowLayout(activity)
        val children = List(4) { View(activity) }
        // each child takes 80 + 2 * 10 = 100 wide and 40 + 2 * 5 = 50 high
        children.forEach { flow.addView(it, MarginLayoutParams(80, 40).apply { setMargins(10, 5, 10, 5) }) }
        fun lay() {
            flow.measure(MeasureSpec.makeMeasureSpec(350, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            flow.layout(0, 0, flow.measuredWidth, flow.measuredHeight)
        }
        lay()
        assertEquals(300, flow.measuredWidth)
        assertEquals(100, flow.measuredHeight)
        assertEquals(listOf(10 to 5, 110 to 5, 210 to 5, 10 to 55), children.map { it.left to it.top })

        children[1].visibility = View.GONE
        lay()
        assertEquals(110, children[2].left)
        assertEquals(10 to 55, children[3].left to children[3].top)
    }

    @Test
    fun flowLayoutTakesChildrenAddedWithoutOrWithPlainLayoutParams() {
        val flow = ZFlowLayout(activity)
        flow.addView(View(activity))
        flow.addView(View(activity), ViewGroup.LayoutParams(80, 40))
        flow.measure(MeasureSpec.makeMeasureSpec(350, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // the first child wraps to the whole 350 and 0 high, so the second opens a row of its own
        assertEquals(350 to 40, flow.measuredWidth to flow.measuredHeight)
    }
}

/*
 * Sizes the pager to the page showing its current item when its height isn't fixed, and ignores
 * touches while sliding is switched off. onMeasure lets ViewPager measure once. It then finds the
 * current page through the adapter position that ViewPager keeps in each page's LayoutParams,
 * measures that page alone and measures the pager again at the page's height.
 */
package com.dralarel.qwq.video.v.sdk.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose height, unless fixed by its layout, is that of its current page (callers
 * requestLayout after a page change), and whose swiping can be switched off with [setSlide].
 */
class AutoHeightViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {
    private var slide = true

    fun setSlide(slide: Boolean) {
        this.slide = slide
    }

    /**
     * With slide false neither touch method reaches ViewPager, so a drag never changes the page.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = slide && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = slide && super.onTouchEvent(ev)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass also lets ViewPager add the pages.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A fixed height from the layout wins; only AT_MOST or UNSPECIFIED specs follow the page.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return
        }
        val page = currentPage() ?: return
        // The page gets the pager's inner width and an unbounded height, so its measuredHeight is
        // its natural one: a 300px page with 8px top and bottom padding makes the pager 316px
        // tall.
        page.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth - paddingLeft - paddingRight, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(page.measuredHeight + paddingTop + paddingBottom, MeasureSpec.EXACTLY)
        )
    }

    private fun currentPage(): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as LayoutParams
            // Decor children are not pages and are skipped.
            if (!lp.isDecor && POSITION.getInt(lp) == currentItem) {
                return child
            }
        }
        return null
    }

    companion object {
        // ViewPager keeps each page's adapter position in a package-private LayoutParams field.
        private val POSITION = LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }
    }
}

/*
 * Lays out children left to right and wraps them onto a new row when the next child, with its
 * horizontal margins, would pass the available width. onMeasure measures every child, then sums
 * row heights and takes the widest row to size the group unless the parent gives an exact size.
 * onLayout repeats the same row breaking on the measured sizes, storing each row's views and
 * height in mAllChildViews and mLineHeight before placing the rows top to bottom. Both passes read
 * MarginLayoutParams, which the layout-params overrides supply for every child, and padding is not
 * taken into account.
 */
package com.dralarel.qwq.video.v.sdk.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import java.util.ArrayList

class ZFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {
    // 记录所有的View
    private val mAllChildViews: MutableList<MutableList<View>> = ArrayList<MutableList<View>>()

    // 记录每一行的高度
    private val mLineHeight: MutableList<Int> = ArrayList<Int>()

    /**
     * XML-inflated children get MarginLayoutParams, so their margin attributes are read and the
     * casts in onMeasure and onLayout hold.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(getContext(), attrs)
    }

    // Children added from code get MarginLayoutParams too: none given, or plain ones copied.
    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(p: LayoutParams): LayoutParams {
        return MarginLayoutParams(p)
    }

    /**
     * Returning false for any other type makes the framework convert the params through
     * generateLayoutParams(p) when a child is added.
     */
    override fun checkLayoutParams(p: LayoutParams): Boolean {
        return p is MarginLayoutParams
    }

    @SuppressLint("DrawAllocation")
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // 清空当前所有数据
        mAllChildViews.clear()
        // Both lists are rebuilt on every layout pass, so rows from an earlier width never linger.
        mLineHeight.clear()
        // 获取当前ViewGroup的宽度
        val width: Int = getWidth()
        var lineWidth = 0
        var lineHeight = 0
        // 记录每一行所有的view及其高度(为了后面设置mAllChildViews)
        var lineViews: MutableList<View> = ArrayList<View>()
        val cCount: Int = getChildCount()
        // 获取所有子view
        for (i in 0 until cCount) {
            val child: View = getChildAt(i)
            // The measured sizes used here come from onMeasure, which the framework runs before
            // layout.
            val lp: MarginLayoutParams = child.getLayoutParams() as MarginLayoutParams
            val cWidth: Int = child.getMeasuredWidth()
            val cHeight: Int = child.getMeasuredHeight()
            // Horizontal margins count toward the wrap test. If the very first child alone is
            // wider than the group, an empty row of height 0 is recorded ahead of it and adds
            // nothing to top.
            if (cWidth + lineWidth + lp.leftMargin +
                lp.rightMargin > width
            ) {
                // 换行:1.记录当前行的最大高度,2.记录当前行的view
                mLineHeight.add(lineHeight)
                mAllChildViews.add(lineViews)
                // 重置行的宽和高
                lineWidth = 0
                // The new row starts with this child's full height; the max below then leaves it
                // unchanged.
                lineHeight = cHeight + lp.topMargin + lp.bottomMargin
                // 重置view数组
                lineViews = ArrayList<View>()
            }
            // GONE children still add their width here and can push later children onto a new row,
            // even though they are skipped when placing.
            lineWidth += cWidth + lp.leftMargin + lp.rightMargin
            lineHeight = Math.max(
                lineHeight,
                cHeight + lp.topMargin + lp.bottomMargin
            )
            lineViews.add(child)
        }
        // 记录最后一行
        mLineHeight.add(lineHeight)
        // The row still open after the loop is stored here, since rows are otherwise stored only
        // when a wrap occurs.
        mAllChildViews.add(lineViews)
        // 设置各个子View的位置
        var left = 0
        var top = 0
        // 获取行数
        var lineNum: Int = mAllChildViews.size
        for (i in 0 until lineNum) {
            // 当前行所有view
            lineViews = mAllChildViews.get(i)
            // 当前行最大高度
            lineHeight = mLineHeight.get(i).toInt()
            val cCount: Int = lineViews.size
            // 遍历当前行所有的View:确认子View的位置
            for (j in 0 until cCount) {
                val child: View = lineViews.get(j)
                // Skipped children also do not advance left, so the next visible child moves into
                // their slot.
                if (child.getVisibility() == GONE) {
                    continue
                }
                val lc: MarginLayoutParams = child.getLayoutParams() as MarginLayoutParams
                // Each child is placed inside its margins; the next child's left then advances by
                // its width plus both margins.
                val lc_left: Int = left + lc.leftMargin
                val lc_top: Int = top + lc.topMargin
                val lc_right: Int = lc_left + child.getMeasuredWidth()
                val lc_bottom: Int = lc_top + child.getMeasuredHeight()
                // 为子View进行布局
                child.layout(
                    lc_left, lc_top,
                    lc_right, lc_bottom
                )
                left += child.getMeasuredWidth() + lc.leftMargin + lc.rightMargin
            }
            left = 0
            // Rows stack by their tallest child including vertical margins, so a row with heights
            // 40 and 50 moves the next row down by 50.
            top += lineHeight
        }
    }

    /**
     * Children are measured with the group's own specs, so their margins are not subtracted from
     * the space they are offered. Tracing widths 120, 120 and 100 with heights 40, 50 and 30 at
     * sizeWidth 300: the first two share a row of 240 by 50, the third wraps, and the result is
     * width 240 and height 80, unless a mode is EXACTLY.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 父容器传过来的宽度的值(ViewGroup的宽度)
        val sizeWidth: Int = View.MeasureSpec.getSize(widthMeasureSpec)
        // 获取宽的测量模式，由该测量模式得父容器传过来的建议的测量模式
        val modeWidth: Int = View.MeasureSpec.getMode(widthMeasureSpec)
        // 获取高的值
        val sizeHeight: Int = View.MeasureSpec.getSize(heightMeasureSpec)
        //  获取高的测量模式
        val modeHeight: Int = View.MeasureSpec.getMode(heightMeasureSpec)
        // 根据子View计算出的宽高
        var width = 0
        var height = 0
        // 记录一行的宽高
        var lineWidth = 0
        var lineHeight = 0
        val cCount: Int = getChildCount()
        // With no children the loop never runs, so a non-exact spec measures the group as 0 by 0.
        for (i in 0 until cCount) {
            val childView: View = getChildAt(i)
            // 测量一下对应的子View
            measureChild(childView, widthMeasureSpec, heightMeasureSpec)
            // 获得子view的margin值
            val lp =
                childView.getLayoutParams() as MarginLayoutParams
            val childWidth: Int =
                childView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
            val childHeight: Int =
                childView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
            // 换行
            if (lineWidth + childWidth > sizeWidth) {
                // 换行后
                // 对比得到最大的宽度
                width = Math.max(width, lineWidth)
                // 对比之前行高，得出高度累加的总高度
                height += lineHeight
                // 重新开启新的行开始记录行高
                // 重新开启新的行开始记录行宽
                lineHeight = childHeight
                // Before the reset, the row being closed has already been folded into width and
                // height.
                lineWidth = childWidth
            } else {
                // 未换行
                // 记录行宽
                lineWidth += childWidth
                // 确定行高
                lineHeight = Math.max(lineHeight, childHeight)
            }
            // 最后一行
            if (i == cCount - 1) {
                // 对比得到最大的宽度
                width = Math.max(width, lineWidth)
                // 对比之前行高，得出高度累加的总高度
                height += lineHeight
            }

        }
        // 设置布局的宽高
        setMeasuredDimension(
            if ((modeWidth == MeasureSpec.EXACTLY)) sizeWidth else width,
            if ((modeHeight == MeasureSpec.EXACTLY)) sizeHeight else height
        )
    }

}

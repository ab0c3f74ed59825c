/*
 * Pairs a LinearLayoutManager with a PagerSnapHelper so every fling or drag settles on one item,
 * and turns RecyclerView callbacks into OnPageChangeListener events. A child attach gives
 * onInitComplete once, and a child detach gives onPageReleased with the direction of the last
 * scroll. Each idle state gives onPageSelected with the snapped position. Callers switch dragging
 * off with setScrollEnabled and read the snapped position back with getCurrentIndex.
 */
package com.dralarel.qwq.video.feed.sdk.view;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import listener.OnPageChangeListener;

/**
 * A LinearLayoutManager that snaps to one full page at a time and reports page events.
 */
public class ViewPagerLayoutManager extends LinearLayoutManager implements RecyclerView.OnChildAttachStateChangeListener {

    /** Pages kept ahead of the current one: more are loaded this close to the end. */
    private static final int PRELOAD_COUNT = 2;

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private OnPageChangeListener listener;
    private boolean scrollEnabled = true;
    private boolean initComplete;
    private int lastDelta;
    private int currentIndex;

    public ViewPagerLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        snapHelper.attachToRecyclerView(view);
        // Removing first keeps a re-attach from registering this listener twice.
        view.removeOnChildAttachStateChangeListener(this);
        view.addOnChildAttachStateChangeListener(this);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeOnChildAttachStateChangeListener(this);
    }

    @Override
    public void onChildViewAttachedToWindow(@NonNull View view) {
        // initComplete is never reset, so this fires only once per manager, at the first child
        // attached after a listener is set.
        if (!initComplete && listener != null) {
            initComplete = true;
            listener.onInitComplete();
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(@NonNull View view) {
        if (listener != null) {
            // lastDelta holds the last scroll step; 0 or more counts as moving forward, toward
            // higher positions.
            listener.onPageReleased(lastDelta >= 0, getPosition(view));
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // A page is selected only when scrolling stops; a settle with no snap view leaves
        // currentIndex as it was.
        if (state != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        View snapView = snapHelper.findSnapView(this);
        if (snapView == null) {
            return;
        }
        currentIndex = getPosition(snapView);
        if (listener != null) {
            // The flag is true for the last item: with 10 items, position 9.
            listener.onPageSelected(currentIndex, currentIndex == getItemCount() - 1);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        lastDelta = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        lastDelta = dx;
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    @Override
    public boolean canScrollVertically() {
        // While scrolling is disabled, both axes report no scrolling, which stops user drags.
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public int getPreloadCount() {
        return PRELOAD_COUNT;
    }

    public void setOnPageListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }
}

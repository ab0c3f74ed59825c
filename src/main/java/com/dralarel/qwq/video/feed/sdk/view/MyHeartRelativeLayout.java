/*
 * Feeds its touches through a GestureDetector that tells the HeartListener about single and double
 * taps. A double tap also adds a heart ImageView at the touch point and animates it away. The
 * listener is read on each gesture, so it may be null or replaced at any time.
 */
package com.dralarel.qwq.video.feed.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dralarel.qwq.video.v.sdk.R;

/**
 * Reports single and double taps to its listener; a double tap also floats a heart up from the
 * touched point.
 */
public class MyHeartRelativeLayout extends RelativeLayout {

    private HeartListener listener;
    private final GestureDetector gestureDetector;

    public MyHeartRelativeLayout(Context context) {
        this(context, null);
    }

    public MyHeartRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyHeartRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event makes the detector receive the rest of the
                // gesture and recognize taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout passes without a second tap, so a double
                // tap never also reports a single tap.
                if (listener != null) {
                    listener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The heart is shown even when no listener is set.
                showHeart(e.getX(), e.getY());
                if (listener != null) {
                    listener.onDoubleTap2();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void showHeart(float x, float y) {
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(R.drawable.ic_heart);
        // The heart is an 80 dp square centred on x with its bottom edge at y. At density 3 it is
        // 240 px, and a tap at (500, 900) gives margins of 380 and 660.
        int size = (int) (getResources().getDisplayMetrics().density * 80);
        LayoutParams params = new LayoutParams(size, size);
        params.leftMargin = (int) x - size / 2;
        params.topMargin = (int) y - size;
        addView(heart, params);
        // Over 800 ms it grows to 1.5 times its size, fades out and rises by its own height; the
        // end action then removes it, so hearts do not pile up.
        heart.animate().scaleX(1.5f).scaleY(1.5f).alpha(0f).translationY(-size).setDuration(800)
                .withEndAction(() -> removeView(heart)).start();
    }

    public HeartListener getListener() {
        return listener;
    }

    public void setListener(HeartListener listener) {
        this.listener = listener;
    }

    public interface HeartListener {
        void onSingleTap();

        void onDoubleTap2();
    }
}

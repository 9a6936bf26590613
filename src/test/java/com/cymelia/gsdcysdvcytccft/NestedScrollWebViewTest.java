/*
 * Verifies that NestedScrollWebView offers a vertical drag to its nested-scrolling parent.
 * RecordingParent logs each start, pre-scroll and stop callback as a string and accepts only the
 * vertical axis. A down, move and up sequence fed straight into onTouchEvent must produce exactly
 * one start for the vertical axis, one pre-scroll of 40 and one stop, in that order.
 */
package com.cymelia.gsdcysdvcytccft;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest {

    /** A parent that accepts vertical nested scrolls and records what it is handed. */
    static class RecordingParent extends FrameLayout {
        /**
         * The assertion compares the whole list, so any extra or reordered callback fails the
         * test.
         */
        final List<String> calls = new ArrayList<>();

        RecordingParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start " + axes);
            // Accepting only the vertical bit is what lets the child go on to send the pre-scroll
            // and stop calls.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            calls.add("preScroll " + dy);
        }

        @Override
        public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }

    @Test
    public void aDragIsOfferedToTheNestedScrollingParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingParent parent = new RecordingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        // Places the parent and the web view in the activity's window before any touch is
        // delivered.
        activity.setContentView(parent);

        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // The finger moves from y 100 to y 60, so dy = 100 - 60 = 40, which the parent records as
        // "preScroll 40".
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        // All three events share the same down time; only the event time advances, by 10 ms each
        // step.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 60, 0));

        assertEquals(List.of("start " + View.SCROLL_AXIS_VERTICAL, "preScroll 40", "stop"), parent.calls);
    }
}

/*
 * A WebView that acts as a nested-scrolling child, so that an enclosing nested-scroll parent can
 * take vertical drag distance before and after the page scrolls. Each NestedScrollingChild method
 * passes straight to a NestedScrollingChildHelper created in initScrolling. onTouchEvent turns
 * vertical moves into pre-scroll and scroll dispatches. It also shifts a copy of each event by
 * nestedOffsetY, so the WebView sees coordinates that match how far the view has moved in its
 * window.
 */
package com.cymelia.gsdcysdvcytccft;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private int lastMotionY;
	private NestedScrollingChildHelper childHelper;
	/**
	 * Reused output arrays for the dispatch calls; index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Total vertical window shift during the current gesture; reset on each ACTION_DOWN.
	 */
	private int nestedOffsetY;

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrolling();
	}

	private void initScrolling() {
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The copy is what gets offset, so the caller's event is left unchanged; it is recycled
		// before returning.
		MotionEvent trackedEvent = MotionEvent.obtain(ev);
		final int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}

		int y = (int) ev.getY();
		trackedEvent.offsetLocation(0, nestedOffsetY);

		boolean toReturn;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastMotionY = y;
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			toReturn = super.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up. For example, lastMotionY 500 and y 480 give 20;
			// if the parent's pre-scroll consumes 15, only 5 remains for the page.
			int deltaY = lastMotionY - y;

			if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
				deltaY -= scrollConsumed[1];
				trackedEvent.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}

			int oldY = getScrollY();
			// Subtracting the view's window shift keeps the next delta measured against the
			// content rather than the screen.
			lastMotionY = y - scrollOffset[1];
			// Scroll is clamped at the top. For example, oldY 3 and deltaY -10 give newScrollY 0,
			// dyConsumed -3 and dyUnconsumed -7, which is offered to the parent.
			int newScrollY = Math.max(0, oldY + deltaY);
			int dyConsumed = newScrollY - oldY;
			int dyUnconsumed = deltaY - dyConsumed;

			if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
				lastMotionY -= scrollOffset[1];
				trackedEvent.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}

			toReturn = super.onTouchEvent(trackedEvent);
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		// A second pointer going down or up also ends the nested scroll for this gesture.
		case MotionEvent.ACTION_POINTER_DOWN:
			stopNestedScroll();
			toReturn = super.onTouchEvent(ev);
			break;
		default:
			// Other actions are not passed to the WebView and report the event as not handled.
			toReturn = false;
			break;
		}

		trackedEvent.recycle();
		return toReturn;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}

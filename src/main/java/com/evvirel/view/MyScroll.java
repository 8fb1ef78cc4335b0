/*
 * Reports each scroll change to its listener at once, and finds the end of a scroll by polling.
 * After the finger lifts, stopCheck reads the scroll position every 100 ms and calls onStopScroll
 * when two readings in a row agree.
 */
package com.evvirel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that tells its MyScrollListener while it scrolls and once it has stopped after the
 * user let go (a fling included).
 */
public class MyScroll extends ScrollView {
	private static final int STOP_CHECK_DELAY = 100;

	private MyScrollListener listener;
	private int lastScrollY;

	private final Runnable stopCheck = new Runnable() {
		public void run() {
			// Example: the finger lifts at Y 300 and a fling carries on to 420, so the check
			// records 420 and runs again. When it reads 420 once more, the stop is reported.
			if (getScrollY() != lastScrollY) {
				lastScrollY = getScrollY();
				postDelayed(this, STOP_CHECK_DELAY);
			} else if (listener != null) {
				listener.onStopScroll(MyScroll.this);
			}
		}
	};

	public MyScroll(Context context) {
		super(context);
	}

	public MyScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(MyScrollListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScroll(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			lastScrollY = getScrollY();
			// Any pending check is removed first, so repeated touches never leave two polling
			// loops running.
			removeCallbacks(stopCheck);
			postDelayed(stopCheck, STOP_CHECK_DELAY);
		}
		return handled;
	}
}

package com.evvirel.view;

/**
 * CUSTOM SCROLL LISTENER
 */
public interface MyScrollListener {
	/**
	 * Called while a MyScroll keeps scrolling.
	 */
	public abstract void onScroll(MyScroll myScroll);
	/**
	 * Called once a MyScroll stops scrolling.
	 */
	public abstract void onStopScroll(MyScroll myScroll);
}

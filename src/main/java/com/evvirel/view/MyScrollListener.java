/*
 * Callback pair, each handed the MyScroll instance that raised it.
 */
package com.evvirel.view;

/**
 * CUSTOM SCROLL LISTENER
 */
public interface MyScrollListener {
	/**
	 * Passing the source lets one listener serve several MyScroll instances.
	 */
	void onScroll(MyScroll myScroll);
	void onStopScroll(MyScroll myScroll);
}

/*
 * Callback for finished WRManager entries; inherits WRMethod's request codes.
 */
package com.evvirel.core.wr;

public interface WRListener extends WRMethod {
	void WRevent(WRManager.QueueEntry e);
}

/*
 * Callback interface receiving a GridManager.QueueEntry through GridEvent.
 */
package com.evvirel.core.managers;

public interface GridListener {
	void GridEvent(GridManager.QueueEntry entry);
}

/*
 * Callback interface receiving a PhotoManager.QueuePhotoEntry through PhotoEvent.
 */
package com.evvirel.core.managers;

public interface PhotoListener {
	void PhotoEvent(PhotoManager.QueuePhotoEntry entry);
}

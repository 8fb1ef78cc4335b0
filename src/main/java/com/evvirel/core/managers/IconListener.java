/*
 * Callback that IconsManager invokes on its worker thread per finished entry.
 */
package com.evvirel.core.managers;

public interface IconListener {
	void IconEvent(IconsManager.QueueIconEntry entry);
}

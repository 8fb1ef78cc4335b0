package com.evvirel;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity and TabHost keep tabs in a list and start no tab
 * activity, and its ActivityThread cannot start embedded activities. These shadows, named in
 * robolectric.properties, let the framework's real tab host run, and start each tab's activity
 * as Robolectric starts any activity, without a window of its own, so that its view is the tab's
 * content.
 */
public class RealTabs {

	/**
	 * Declares no methods, so ActivityGroup's real code runs, while the activity's shadow is still
	 * a ShadowActivity.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/**
	 * Declares no methods, so TabHost's real code runs instead of Robolectric's list-keeping
	 * shadow.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Declares no methods, so TabSpec's real methods run.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * Keyed by tab id. Insertion order sets the order in which dispatchDestroy tears the
		 * activities down.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> controller = started.get(id);
			// A tab started before is reused as it stands, and the new intent is ignored. The
			// intent must name its component, or getComponent() gives null.
			if (controller == null) {
				controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create().start().postCreate(null).resume();
				started.put(id, controller);
			}
			current = controller.get();
			return current.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// An id never started, or started before the last dispatchDestroy, gives null.
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : started.values()) {
				// Pause before stop before destroy, in the order a device runs the lifecycle.
				controller.pause().stop().destroy();
			}
			started.clear();
		}
	}
}

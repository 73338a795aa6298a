/*
 * Shadows with no method bodies of their own, so that the framework code runs for tab hosts, tab
 * specs, activity groups and tab activities. Only LocalActivityManager is replaced. It keeps one
 * Robolectric controller per tab id and remembers which tab is current.
 */
package com.gartanor;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The wall's tabs as a device runs them. Robolectric's own shadows of the tab classes keep tabs
 * without their indicators and start no tab activity, so these shadows (named in
 * robolectric.properties) let the framework's TabHost, TabActivity and ActivityGroup run, and
 * start each tab's activity the way Robolectric starts activities: the one shown is resumed, the
 * one left is paused.
 */
public final class RealTabs {
	private RealTabs() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		/**
		 * Controllers are kept for the life of the manager, keyed by tab id. Returning to a tab
		 * resumes its existing activity instead of building a new one.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		/**
		 * Id of the tab shown last; null until the first startActivity.
		 */
		private String current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> tab = started.get(id);
			// The tab being left is paused before the next one is created or resumed. Asking again
			// for the current tab pauses nothing and resumes nothing.
			if (current != null && !current.equals(id))
				started.get(current).pause();
			if (tab == null) {
				// The class comes from the intent's component, so the intent must name it
				// explicitly; an unknown class name throws ClassNotFoundException.
				tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create().start().postCreate(null).resume();
				started.put(id, tab);
			} else if (!id.equals(current))
				tab.resume();
			current = id;
			return tab.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : started.get(current).get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}
	}
}

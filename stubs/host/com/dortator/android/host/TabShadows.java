/*
 * Host side, not app code: Robolectric stands for the phone, and its own shadows of TabHost,
 * TabSpec, TabActivity and ActivityGroup only record tab specs, so no tab activity would start.
 * These empty shadows let the framework's own tab code run, and LocalActivities starts each tab's
 * activity inside the tab host as a phone's LocalActivityManager does. Registered in
 * robolectric.properties, for the tests and the start alike.
 */
package com.dortator.android.host;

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
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public class TabShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/**
	 * Starts a tab's activity once per id, as a child of the group, and on a switch pauses the
	 * tab left and resumes the one shown. Its window's decor view becomes the tab's content.
	 */
	@Implements(LocalActivityManager.class)
	public static class LocalActivities {
		@RealObject
		LocalActivityManager realObject;

		private final Map<String, ActivityController<? extends Activity>> mStarted = new HashMap<>();
		private ActivityController<? extends Activity> mCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> controller = mStarted.get(id);
			if (mCurrent != null && mCurrent != controller) {
				mCurrent.pause();
			}
			if (controller == null) {
				Activity parent = ReflectionHelpers.getField(realObject, "mParent");
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
						parent.getClassLoader()).asSubclass(Activity.class);
				controller = Robolectric.buildActivity(type, intent);
				Shadows.shadowOf(controller.get()).setParent(parent);
				// As on a phone, the tab's window is embedded in the group's: it has no title.
				controller.get().getWindow().setContainer(parent.getWindow());
				mStarted.put(id, controller);
				mCurrent = controller;
				controller.create().start().postCreate(null).resume();
			} else if (mCurrent != controller) {
				mCurrent = controller;
				controller.resume();
			}
			return controller.get().getWindow();
		}

		/** Ends every tab's activity with the group's. */
		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : mStarted.values()) {
				if (controller == mCurrent) controller.pause();
				controller.stop().destroy();
			}
			mStarted.clear();
			mCurrent = null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent == null ? null : mCurrent.get();
		}
	}
}

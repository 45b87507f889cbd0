package com.dortator.android.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dortator.android.host.ApiServer;
import com.dortator.android.host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app as its host does, with the API server's stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected MainActivity main;

	@Before
	public void startServer() {
		// Quiets the reports of cursors that the app leaves to the collector.
		dalvik.system.CloseGuard.setEnabled(false);
		ApiServer.ensureStarted();
		ApiServer.requests.clear();
	}

	protected MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle();
		return main;
	}

	/** Shows the tab and returns its activity, its background work done. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T tab(int index) {
		if (main == null) startMain();
		main.getTabHost().setCurrentTab(index);
		Host.settle();
		return (T) main.getCurrentActivity();
	}

	protected static void click(ListView list, int position) {
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		Host.settle();
	}

	/** Holds the AsyncTasks' background work from now on until the test runs it. */
	protected static PausedExecutorService holdBackgroundWork() {
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		return held;
	}

	protected static Intent nextStarted(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/** Creates the activity that the intent names, as the host would start it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		Host.settle();
		return (T) activity;
	}
}

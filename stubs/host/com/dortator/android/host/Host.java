/*
 * Host side, not app code: lets the work that the app hands to other threads and to the main
 * looper run to its end, as a phone would, for the tests and the start alike.
 */
package com.dortator.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

public class Host {

	/** Runs the main looper until the condition holds; false after ten seconds without it. */
	public static boolean await(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Whether a thread that the app started on its own still runs the app's code. */
	private static boolean workerRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith("com.dortator.android.app.")) return true;
			}
		}
		return false;
	}

	/** Runs the main looper until no AsyncTask or worker thread has work and the looper stays idle. */
	public static void settle() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] quiet = {0};
		await(() -> {
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !workerRunning()
					&& shadowOf(Looper.getMainLooper()).isIdle();
			quiet[0] = idle ? quiet[0] + 1 : 0;
			return quiet[0] >= 5;
		});
	}
}

/*
 * The start: Robolectric is the app's host here, as the phone would be. Creates MainActivity,
 * optionally switches to the tab named by the first argument, lets the tab's background work
 * finish, and prints what the screen shows.
 *   mvn -q test-compile exec:exec [-Dtab=Products]
 */
package com.dortator.android.host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dortator.android.app.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

public class Start {

	public static void main(String[] args) {
		System.setProperty("start.tab", String.join(" ", args));
		Result result = new JUnitCore().run(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {

		@Test
		public void show() {
			// Quiets the reports of cursors that the app leaves to the collector.
			dalvik.system.CloseGuard.setEnabled(false);
			ApiServer.ensureStarted();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Host.settle();
			TabHost tabs = main.getTabHost();
			String wanted = System.getProperty("start.tab");
			for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
				if (label(tabs, i).equalsIgnoreCase(wanted)) tabs.setCurrentTab(i);
			}
			Host.settle();
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof AlertDialog && dialog.isShowing()) {
					System.out.println("Dialog: " + text(dialog.findViewById(android.R.id.message)));
					dialog.dismiss();
				}
			}
			Host.settle();
			System.out.println("Window title: " + main.getTitle());
			StringBuilder labels = new StringBuilder("Tabs:");
			for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
				labels.append(i == tabs.getCurrentTab() ? " [" + label(tabs, i) + "]" : " " + label(tabs, i));
			}
			System.out.println(labels);
			print(tabs.getCurrentView(), "  ");
		}

		private static String label(TabHost tabs, int i) {
			return text(tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title));
		}

		private static String text(View view) {
			return view instanceof TextView ? ((TextView) view).getText().toString() : "";
		}

		/** Prints the visible texts, and each row of a list or the chosen row of a spinner. */
		private static void print(View view, String indent) {
			if (view == null || view.getVisibility() != View.VISIBLE) return;
			if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
				AdapterView<?> list = (AdapterView<?>) view;
				int count = list.getAdapter().getCount();
				for (int i = 0; i < count; i++) {
					if (list instanceof ListView || i == list.getSelectedItemPosition()) {
						System.out.println(indent + "- " + rowText(list.getAdapter().getView(i, null, list)));
					}
				}
			} else if (view instanceof AutoCompleteTextView && ((AutoCompleteTextView) view).getAdapter() != null) {
				ListAdapter adapter = ((AutoCompleteTextView) view).getAdapter();
				StringBuilder sb = new StringBuilder(indent + "(suggests)");
				for (int i = 0; i < adapter.getCount(); i++) sb.append(i == 0 ? " " : ", ").append(adapter.getItem(i));
				System.out.println(sb);
			} else if (view instanceof TextView) {
				if (text(view).length() > 0) System.out.println(indent + text(view).replace("\n", "\n" + indent));
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i), indent);
				}
			}
		}

		private static String rowText(View row) {
			if (!(row instanceof ViewGroup)) return text(row).replace("\n", " | ");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
				String part = rowText(((ViewGroup) row).getChildAt(i));
				if (part.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(part);
			}
			return sb.toString();
		}
	}
}

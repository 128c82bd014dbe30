/*
 * main passes the command-line paths to run() through a system property, one per line, and run()
 * builds the launch intent from them. run() restores the flings history into the app's cache,
 * launches the main activity, and prints what the screen shows and where the server listens. A
 * daemon thread reads standard input into a queue while the test thread, which drives the main
 * looper, drains it and idles the looper in 50 ms steps; each KEY=VALUE line goes through
 * enterSetting. When input ends and the queue is empty, or the activity finishes, the app is quit
 * and the history saved for the next start.
 */
package com.telrevan.android.thirdeye;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.telrevan.android.flings.FileManager;
import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.http.BkssHttpServer;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.utils.Utilities;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way the launcher does, with Robolectric as its host: the main looper keeps
 * running until standard input closes. Paths given on the command line are shared into the app as
 * another app shares files. Not a test: run by start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdEyeStart {

	/**
	 * Relative, so it resolves against the working directory the run starts in.
	 */
	private static final File SAVED_HISTORY = new File("target/app-data/flings");

	public static void main(String[] args) {
		// The test runs in Robolectric's own class loader, which sees system properties but not
		// this class's static fields.
		StringBuilder paths = new StringBuilder();
		for (String path : args)
			paths.append(path).append('\n');
		// An empty argument list stores an empty string, which intent() turns into a plain launch.
		System.setProperty("thirdeye.share", paths.toString());
		Result result = JUnitCore.runClasses(ThirdEyeStart.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// Exit status 0 only if run() passed; failure traces are printed first.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		if (System.getenv("THIRDEYE_LOG") != null)
			ShadowLog.stream = System.out;
		if (System.getenv("THIRDEYE_SCREEN") != null)
			RuntimeEnvironment.setQualifiers("+" + System.getenv("THIRDEYE_SCREEN"));
		// The host keeps the app's data from one start to the next: here, the flings history.
		File history = new File(RuntimeEnvironment.getApplication().getCacheDir(), "flings");
		if (SAVED_HISTORY.exists())
			Files.copy(SAVED_HISTORY.toPath(), history.toPath());
		// The history is read only when a file exists; otherwise the loop runs over an empty list.
		for (Bundle fling : history.exists() ? FlingsManager.getInstance().getHistory() : new ArrayList<Bundle>())
			System.out.println("Recent: " + FileManager.formatTime(fling.getString("timeadded")) + "  "
					+ fling.getString("filename") + "  downloads: " + fling.getInt("flings"));

		Harness harness = new Harness().launch(intent(), false);
		ThirdEyeActivity activity = harness.activity.get();
		System.out.println("Screen: " + (activity.device == activity.TABLET ? "tablet" : "handset") + ", showing "
				+ activity.getSupportFragmentManager().findFragmentById(R.id.content_wrapper).getClass().getSimpleName());
		printAddresses(harness);
		System.out.println("Type KEY=VALUE to enter a setting as the settings screen does (use_https=true).");
		System.out.println("Close standard input (Ctrl-D) to quit.");

		final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<String>();
		// Reads on its own thread because readLine blocks while the test thread must keep the
		// looper running; as a daemon it does not hold the JVM open.
		Thread input = new Thread() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String line; (line = in.readLine()) != null; )
						lines.add(line.trim());
				} catch (Exception e) {
					// Closed.
				}
			}
		};
		input.setDaemon(true);
		input.start();
		// Keeps going while input can still arrive or queued lines remain, and stops early once
		// the activity is finishing.
		while ((input.isAlive() || !lines.isEmpty()) && !harness.activity.get().isFinishing()) {
			for (String line; (line = lines.poll()) != null; ) {
				// Lines without '=' are ignored. Both parts are cut at the first '=', so
				// "use_https=true" gives key "use_https" and value "true", and a value may itself
				// hold '='.
				if (line.contains("=")) {
					String key = line.substring(0, line.indexOf('=')).trim();
					System.out.println(key + (enterSetting(key, line.substring(line.indexOf('=') + 1).trim()) ? " set" : " refused"));
					printAddresses(harness);
				}
			}
			// Runs the main-looper work due in the next 50 ms, which also paces the polling of the
			// queue.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		harness.quit();
		// Replaces the saved copy so the next start restores this run's history.
		if (history.exists()) {
			SAVED_HISTORY.getParentFile().mkdirs();
			Files.copy(history.toPath(), SAVED_HISTORY.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void printAddresses(Harness harness) {
		BkssHttpServer server = harness.service.get();
		String ip = Utilities.getLocalIpAddress(true);
		if (server.isHttpEnabled())
			System.out.println("Serving http://" + ip + ":" + server.getHttpPort() + "/");
		if (server.isHttpsEnabled())
			System.out.println("Serving https://" + ip + ":" + server.getHttpsPort() + "/");
		System.out.println("Web folder (home_dir): " + Harness.prefs().getString("home_dir", null));
	}

	/** Enters a value on the settings screen: its change listener decides, then it is stored. */
	private static boolean enterSetting(String key, String value) {
		// A new settings activity for each entry, so its listener sees the values stored so far;
		// it is closed in the finally block.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		try {
			Preference preference = settings.get().findPreference(key);
			if (preference == null)
				return false;
			// Checkbox values are parsed with Boolean.valueOf, so anything but "true" in any
			// letter case means false; other preferences get the text.
			Object newValue = preference instanceof CheckBoxPreference ? (Object) Boolean.valueOf(value) : value;
			Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
			// Snapshot taken as text, "null" when the key is not stored, to compare with the value
			// after a refusal.
			String before = String.valueOf(Harness.prefs().getAll().get(key));
			// A listener that stores a corrected value itself (home_dir) returns false as well.
			if (listener != null && !listener.onPreferenceChange(preference, newValue))
				return !before.equals(String.valueOf(Harness.prefs().getAll().get(key)));
			// Once accepted, the value is stored as the framework would, by preference type; a
			// preference of another type is reported set with nothing stored.
			if (preference instanceof CheckBoxPreference)
				((CheckBoxPreference) preference).setChecked((Boolean) newValue);
			else if (preference instanceof ListPreference)
				((ListPreference) preference).setValue(value);
			else if (preference instanceof EditTextPreference)
				((EditTextPreference) preference).setText(value);
			return true;
		} finally {
			settings.pause().stop().destroy();
			Harness.idle();
		}
	}

	/** The launcher's intent, or SEND / SEND_MULTIPLE with file Uris for the given paths. */
	private static Intent intent() {
		ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
		for (String path : System.getProperty("thirdeye.share", "").split("\n"))
			if (!path.isEmpty())
				uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
		// No paths give the launcher's MAIN intent, one gives SEND with a single stream, and more
		// give SEND_MULTIPLE with the list.
		if (uris.isEmpty())
			return new Intent(Intent.ACTION_MAIN);
		if (uris.size() == 1)
			return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
		return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	}
}

package com.telrevan.android.thirdeye;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.telrevan.android.http.BkssHttpServer;
import com.telrevan.android.utils.Utilities;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way the launcher does, with Robolectric as its host: the main looper keeps
 * running until standard input closes. Paths given on the command line are shared into the app as
 * another app shares files. Not a test: run by start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdEyeStart {

	public static void main(String[] args) {
		// The test runs in Robolectric's own class loader, which sees system properties but not
		// this class's static fields.
		StringBuilder paths = new StringBuilder();
		for (String path : args)
			paths.append(path).append('\n');
		System.setProperty("thirdeye.share", paths.toString());
		Result result = JUnitCore.runClasses(ThirdEyeStart.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		if (System.getenv("THIRDEYE_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		Harness harness = new Harness().launch(intent(), false);
		BkssHttpServer server = harness.service.get();
		String ip = Utilities.getLocalIpAddress(true);
		if (server.isHttpEnabled())
			System.out.println("Serving http://" + ip + ":" + server.getHttpPort() + "/");
		if (server.isHttpsEnabled())
			System.out.println("Serving https://" + ip + ":" + server.getHttpsPort() + "/");
		System.out.println("Web folder (home_dir): " + PreferenceManager.getDefaultSharedPreferences(
				harness.activity.get()).getString("home_dir", null));
		System.out.println("Close standard input (Ctrl-D) to quit.");

		Thread input = new Thread() {
			@Override
			public void run() {
				try {
					while (System.in.read() != -1) {
					}
				} catch (Exception e) {
					// Closed.
				}
			}
		};
		input.setDaemon(true);
		input.start();
		while (input.isAlive() && !harness.activity.get().isFinishing())
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		harness.quit();
	}

	/** The launcher's intent, or SEND / SEND_MULTIPLE with file Uris for the given paths. */
	private static Intent intent() {
		ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
		for (String path : System.getProperty("thirdeye.share", "").split("\n"))
			if (!path.isEmpty())
				uris.add(Uri.fromFile(new File(path).getAbsoluteFile()));
		if (uris.isEmpty())
			return new Intent(Intent.ACTION_MAIN);
		if (uris.size() == 1)
			return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
		return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	}
}

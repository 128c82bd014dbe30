package com.telrevan.android.thirdeye;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;

import com.telrevan.android.api.CustomHttpServer;
import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.streaming.SessionBuilder;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.thirdeye.ui.FlingsFragment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the app as the host does: the real CustomHttpServer is created and its binder handed to
 * bindService, then ThirdEyeActivity is launched. Robolectric keeps the app's static fields from
 * one test to the next, so the singletons are cleared first. As a test rule, it quits after each
 * test.
 */
public class Harness extends ExternalResource {

	public ServiceController<CustomHttpServer> service;
	public ActivityController<ThirdEyeActivity> activity;

	private static void clearSingletons() throws Exception {
		set(FlingsManager.class, "sInstance", null);
		set(FlingsFragment.class, "sInstance", null);
		set(FlingsFragment.class, "sDataWarningShown", false);
		set(FlingsFragment.class, "sUpdatingState", false);
		SessionBuilder.session = null;
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Creates the service and launches the activity with the given intent, on a device whose
	 * storage is mounted.
	 */
	public Harness launch(Intent intent, boolean acceptTerms) throws Exception {
		clearSingletons();
		ThirdEyeApplication app = (ThirdEyeApplication) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (acceptTerms)
			prefs().edit()
					.putBoolean(ThirdEyeActivity.KEY_FIRST_EXECUTION, false).commit();
		service = Robolectric.buildService(CustomHttpServer.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CustomHttpServer.class), service.get().onBind(null));
		activity = Robolectric.buildActivity(ThirdEyeActivity.class, intent).setup();
		idle();
		return this;
	}

	public Harness launch() throws Exception {
		return launch(new Intent(Intent.ACTION_MAIN), true);
	}

	/** Selects an item of the drawer, as the user does. */
	public void open(int item) {
		NavigationView nav = (NavigationView) activity.get().findViewById(R.id.nav_view);
		activity.get().onNavigationItemSelected(nav.getMenu().findItem(item));
		idle();
	}

	@Override
	protected void after() {
		quit();
	}

	/** Quits as the user does and ends the service as the host would. */
	public void quit() {
		if (activity == null)
			return;
		if (!activity.get().isFinishing())
			activity.get().quitThirdEye();
		activity.pause().stop().destroy();
		service.destroy();
		activity = null;
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	public static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static int status(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		return connection.getResponseCode();
	}

	public static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}

/*
 * Robolectric tests of the settings screen. On a phone-size screen it is reached through the main
 * activity's options menu, and on an xlarge one through a header list. openSettings builds the
 * activity from the intent the menu click records and keeps its controller in the settings field,
 * which the helpers read and tearDown closes, so each test must set that field before using
 * summary or enter. enter calls a preference's change listener directly, so a value it accepts is
 * not stored until the test sets it as the framework would. A refused value shows an alert whose
 * title latestDialogTitle reads.
 */
package com.telrevan.android.thirdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v7.app.ActionBar;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telrevan.android.http.ModAssetServer;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.views.PreferencesCategory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public final Harness harness = new Harness();
	/**
	 * Controller of the settings activity under test; stays null in a test that fails before
	 * building it.
	 */
	private ActivityController<SettingsActivity> settings;

	@After
	public void tearDown() {
		// Skipped when no settings activity was built, so a failure during launch is not hidden by
		// a NullPointerException here.
		if (settings != null)
			settings.pause().stop().destroy();
	}

	/** Opens the settings as the options menu of the app does. */
	private SettingsActivity openSettings() throws Exception {
		harness.launch();
		// Robolectric does not start the activity named by the menu's intent; the shadow
		// application only records it, and the next line takes it back so the screen is built from
		// that same intent.
		shadowOf(harness.activity.get()).clickMenuItem(R.id.options);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		Harness.idle();
		return settings.get();
	}

	private String summary(String key) {
		// Throws if the key has no preference or no summary; the checks below rely on every listed
		// key having one.
		return settings.get().findPreference(key).getSummary().toString();
	}

	/**
	 * Returns the listener's verdict without storing anything: true means the framework would go
	 * on to store the value. A preference without a listener makes this throw.
	 */
	private boolean enter(String key, Object value) {
		Preference preference = settings.get().findPreference(key);
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	private static String latestDialogTitle() {
		// Reads the newest alert dialog, so it must be called right after the refusal it checks.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void phoneShowsOneListWithHeadersAndEverySummary() throws Exception {
		SettingsActivity activity = openSettings();
		assertNotNull(activity.findViewById(R.id.toolbar));
		int categories = 0;
		for (int i = 0; i < activity.getPreferenceScreen().getPreferenceCount(); i++)
			if (activity.getPreferenceScreen().getPreference(i) instanceof PreferencesCategory)
				categories++;
		// Five categories on a phone, matching the five headers the tablet test expects.
		assertEquals(5, categories);

		assertEquals("Current HTTP port: 2520", summary("http_port"));
		assertEquals("Current HTTPS port: 2521", summary("https_port"));
		assertEquals("Current flings port: 2522", summary("flings_port"));
		assertEquals("Current home directory: " + ThirdEyeApplication.getInstance().ROOT_STORAGE_PATH, summary("home_dir"));
		assertEquals("Current home page: index.html", summary("home_page"));
		assertEquals("Current server name: Third Eye", summary("server_name"));
		assertEquals("Current encoder: AAC", summary("audio_encoder"));
		// The expected text has two spaces after the colon; assertEquals compares exactly.
		assertEquals("Current encoder:  H.264", summary("video_encoder"));
		assertEquals("Current resolution: 640x480px", summary("video_resolution"));
		assertEquals("Current frame rate: 15fps", summary("video_framerate"));
		assertEquals("Current bit rate: 500kbps", summary("video_bitrate"));
		assertEquals("Current video mode: Landscape", summary("video_mode"));
		// The stored width matches the 640 of the 640x480 summary above.
		assertEquals(640, Harness.prefs().getInt("video_resX", 0));
	}

	@Test
	public void windowActionBarIsKeptWithItsUpArrow() throws Exception {
		harness.launch();
		// Built without the menu's intent, and themed before setup so the theme is in force when
		// the activity creates its window with an action bar.
		settings = Robolectric.buildActivity(SettingsActivity.class);
		settings.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
		settings.setup();
		// Masks the display options with the up-arrow flag; any nonzero result means the flag is
		// set.
		assertTrue((settings.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletShowsHeadersWithFivePanes() throws Exception {
		SettingsActivity activity = openSettings();
		assertTrue(activity.onIsMultiPane());
		ListAdapter headers = activity.getListView().getAdapter();
		assertEquals(5, headers.getCount());
		// Index 2 is the third header, expected to be the streamer header with its own title and
		// icon.
		PreferenceActivity.Header streamer = (PreferenceActivity.Header) headers.getItem(2);
		assertEquals(R.string.pref_header_streamer, streamer.titleRes);
		assertEquals(R.mipmap.share_ico, streamer.iconRes);
		activity.switchToHeader(streamer);
		// Lets the fragment transaction started by switchToHeader run before the fragment list is
		// read; get(0) takes the first fragment as the header's.
		Harness.idle();
		Preference resolution = ((PreferenceFragment) activity.getFragmentManager().getFragments().get(0))
				.findPreference("video_resolution");
		assertEquals("Current resolution: 640x480px", resolution.getSummary().toString());
	}

	@Test
	public void enteredValuesKeepTheRules() throws Exception {
		openSettings();
		// "abc  " is refused with the invalid-name alert while "abcd" passes.
		assertFalse(enter("device_name", "abc  "));
		assertEquals(string(R.string.str_invalid_name), latestDialogTitle());
		assertTrue(enter("device_name", "abcd"));

		// Extension and type must be separated by a comma, and an extension already known, such as
		// mp4, is refused; an accepted pair goes into the server's MIME map.
		assertFalse(enter("server_mimes", "mkv video/x-matroska"));
		assertEquals(string(R.string.str_invalid_mime), latestDialogTitle());
		assertFalse(enter("server_mimes", "mp4, video/mp4"));
		assertEquals(string(R.string.str_mime_defined), latestDialogTitle());
		assertTrue(enter("server_mimes", "mkv, video/x-matroska"));
		assertEquals("video/x-matroska", ModAssetServer.getMimeTypes().get("mkv"));

		// The accepted "1280x720" is split at the x into the stored width 1280 and height 720.
		assertTrue(enter("video_resolution", "1280x720"));
		assertEquals(1280, Harness.prefs().getInt("video_resX", 0));
		assertEquals(720, Harness.prefs().getInt("video_resY", 0));

		// The listener stores the value with its slash itself, so the raw value is refused.
		assertFalse(enter("home_dir", "/data/www"));
		assertEquals("/data/www/", Harness.prefs().getString("home_dir", null));
	}

	@Test
	public void httpAndHttpsTurnEachOtherOff() throws Exception {
		SettingsActivity activity = openSettings();
		CheckBoxPreference http = (CheckBoxPreference) activity.findPreference("http_enabled");
		CheckBoxPreference https = (CheckBoxPreference) activity.findPreference("use_https");

		// The listener only answers; the test then checks the box itself as the framework would
		// after true. With HTTPS on, HTTP is unchecked and stored off, its port is disabled, and
		// the flings port stays enabled.
		assertTrue(enter("use_https", true));
		https.setChecked(true);
		assertFalse(http.isChecked());
		assertFalse(Harness.prefs().getBoolean("http_enabled", true));
		assertFalse(activity.findPreference("http_port").isEnabled());
		assertTrue(activity.findPreference("flings_port").isEnabled());

		// Turning HTTP on reverses it: HTTPS is unchecked and both its port and password are
		// disabled.
		assertTrue(enter("http_enabled", true));
		http.setChecked(true);
		assertFalse(https.isChecked());
		assertFalse(activity.findPreference("https_port").isEnabled());
		assertFalse(activity.findPreference("https_pass").isEnabled());

		// With HTTPS already off, turning HTTP off leaves no server on, so the flings port is
		// disabled too.
		assertTrue(enter("http_enabled", false));
		assertFalse(activity.findPreference("flings_port").isEnabled());
	}

	@Test
	public void passwordDialogStoresOrClearsThePassword() throws Exception {
		SettingsActivity activity = openSettings();
		Preference password = activity.findPreference("https_pass");
		ListView list = activity.getListView();
		// Finds the adapter position of the password preference by identity; on a phone the single
		// list also counts category rows. It runs past the end and throws if the preference is not
		// listed.
		int position = 0;
		while (list.getAdapter().getItem(position) != password)
			position++;

		// A click with no view is enough for the screen's item listener to open the preference's
		// dialog.
		list.performItemClick(null, position, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox enabled = (CheckBox) dialog.findViewById(R.id.wep_enabled_checkbox);
		// Unchecked because no password is stored yet; clicking checks it, and OK then stores the
		// typed text.
		assertFalse(enabled.isChecked());
		enabled.performClick();
		((EditText) dialog.findViewById(R.id.password_edit)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertEquals("secret", Harness.prefs().getString("https_pass", null));

		// Unchecked and then cancelled, the stored password stays in the dialog.
		list.performItemClick(null, position, 0);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.wep_enabled_checkbox)).performClick();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.idle();

		list.performItemClick(null, position, 0);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("secret", ((EditText) dialog.findViewById(R.id.password_edit)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.wep_enabled_checkbox)).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertEquals("", Harness.prefs().getString("https_pass", null));
	}
}

/*
 * Checks starting, navigating and quitting the app under Robolectric, each test launching through
 * Harness, which binds the real CustomHttpServer and sets up ThirdEyeActivity. They cover the
 * terms dialog, the handset and tablet layouts, the ongoing notification, the drawer and options
 * menu, and that each way out finishes the activity, stops the service and removes the
 * notification. Dialogs are found by fragment tag and driven by clicking their buttons, then
 * Harness.idle runs the main-looper work the click posts before anything is asserted.
 */
package com.telrevan.android.thirdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.telrevan.android.api.CustomHttpServer;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.thirdeye.ui.FlingsFragment;
import com.telrevan.android.thirdeye.ui.HandsetFragment;
import com.telrevan.android.thirdeye.ui.PreviewFragment;
import com.telrevan.android.thirdeye.ui.ServerFragment;
import com.telrevan.android.thirdeye.ui.TabletFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Rule
	public final Harness harness = new Harness();

	/**
	 * harness.activity is set by launch, so this throws NullPointerException if called before it.
	 */
	private ThirdEyeActivity activity() {
		return harness.activity.get();
	}

	private Fragment fragment(String tag) {
		return activity().getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Assumes the tagged fragment is a DialogFragment holding an AlertDialog; a missing tag gives
	 * null and the cast chain throws.
	 */
	private static AlertDialog dialog(Fragment fragment) {
		return (AlertDialog) ((DialogFragment) fragment).getDialog();
	}

	/**
	 * Notification id 0 is the ongoing one posted at launch, so its absence means it was cancelled
	 * on quit.
	 */
	private void assertQuit() {
		assertTrue(activity().isFinishing());
		assertEquals(CustomHttpServer.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(notifications()).getNotification(0));
	}

	@Test
	public void launcherShowsTermsHandsetScreenNotificationAndServes() throws Exception {
		// Passing false leaves KEY_FIRST_EXECUTION unset, so the terms dialog is shown.
		harness.launch(new Intent(Intent.ACTION_MAIN), false);

		AlertDialog terms = dialog(fragment("Terms Dialog"));
		assertTrue(terms.isShowing());
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		// The default of true means a missing key would fail here; accepting must store false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity())
				.getBoolean(ThirdEyeActivity.KEY_FIRST_EXECUTION, true));

		assertTrue(fragment(HandsetFragment.TAG) instanceof HandsetFragment);
		assertNotNull(activity().findViewById(R.id.drawer_layout));
		assertEquals(View.VISIBLE, activity().findViewById(R.id.ad_mob).getVisibility());
		Notification notification = shadowOf(notifications()).getNotification(0);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Connected.", ((TextView) activity().findViewById(R.id.advice)).getText().toString());
		// Once launched, the server answers on port 2520 with a 404 for a missing file.
		assertEquals(404, Harness.status("http://localhost:2520/missing.htm"));
	}

	@Test
	public void disabledNotificationIsNotPosted() throws Exception {
		// Set before launch so the first start already reads it; a size of 0 means nothing was
		// posted.
		Harness.prefs().edit().putBoolean("notification_enabled", false).commit();
		harness.launch();
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void declineQuits() throws Exception {
		harness.launch(new Intent(Intent.ACTION_MAIN), false);
		dialog(fragment("Terms Dialog")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.idle();
		assertQuit();
		// Declining must not store acceptance, so the key still reads as true or unset.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity())
				.getBoolean(ThirdEyeActivity.KEY_FIRST_EXECUTION, true));
	}

	@Test
	public void notificationExitQuits() throws Exception {
		harness.launch();
		Notification notification = shadowOf(notifications()).getNotification(0);
		// Inflating the notification's RemoteViews gives a real view whose exit button can be
		// clicked.
		View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
		view.findViewById(R.id.exitApp).performClick();
		Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(exit.getBooleanExtra("exit", false));
		// The click only starts an intent with the "exit" extra; delivering it through newIntent
		// is what makes the activity quit.
		harness.activity.newIntent(exit);
		Harness.idle();
		assertQuit();
	}

	@Test
	public void drawerOpensEachPageAndDialog() throws Exception {
		harness.launch();
		FragmentManager fm = activity().getSupportFragmentManager();

		harness.open(R.id.nav_server);
		assertTrue(fragment(ServerFragment.TAG).isVisible());
		// mSharing is false on the server page and becomes true once the flinger page is shown.
		assertFalse(ThirdEyeApplication.getInstance().mSharing);

		harness.open(R.id.nav_streamer);
		assertTrue(fragment(PreviewFragment.TAG).isVisible());

		harness.open(R.id.nav_flinger);
		assertTrue(fragment(FlingsFragment.TAG).isVisible());
		assertTrue(ThirdEyeApplication.getInstance().mSharing);

		harness.open(R.id.nav_share);
		AlertDialog share = dialog(fm.findFragmentByTag("Share Dialog"));
		assertEquals(activity().getString(R.string.str_rate_app_google),
				((TextView) share.findViewById(R.id.lbl_rate_app)).getText().toString());
		// Each dialog is closed before the next opens, because share and send both use the "Share
		// Dialog" tag.
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();

		harness.open(R.id.nav_send);
		AlertDialog send = dialog(fm.findFragmentByTag("Share Dialog"));
		// With no messaging app, the send button only says so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		send.findViewById(R.id.btn_send_googleplay).performClick();
		assertEquals(activity().getString(R.string.str_sms_not_found), ShadowToast.getTextOfLatestToast());
		send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();

		harness.open(R.id.about);
		assertNotNull(fm.findFragmentByTag("About Dialog"));
	}

	@Test
	public void optionsMenuShowsAboutOpensSettingsAndQuits() throws Exception {
		harness.launch();
		shadowOf(activity()).clickMenuItem(R.id.about);
		Harness.idle();
		DialogFragment about = (DialogFragment) fragment("About Dialog");
		// The About dialog shows the version text, expected here to be "v1.0".
		assertEquals("v1.0", ((TextView) about.getDialog().findViewById(R.id.version)).getText().toString());
		about.dismiss();

		shadowOf(activity()).clickMenuItem(R.id.options);
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		shadowOf(activity()).clickMenuItem(R.id.quit);
		Harness.idle();
		assertQuit();
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void xlargeScreenShowsTabletLayout() throws Exception {
		harness.launch();
		assertTrue(fragment(TabletFragment.TAG) instanceof TabletFragment);
		assertNotNull(activity().findViewById(R.id.tab_nav_view));
		assertNull(activity().findViewById(R.id.drawer_layout));
		assertEquals(activity().TABLET, activity().device);
	}
}

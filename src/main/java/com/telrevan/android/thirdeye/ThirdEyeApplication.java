package com.telrevan.android.thirdeye;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.telrevan.android.utils.Utilities;

/**
 * The application object. It holds the state that the activity, the fragments and the server
 * share, and follows the settings that change it.
 */
public class ThirdEyeApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static ThirdEyeApplication sInstance;

	/** True while the flings page or a shared intent puts the app in sharing mode. */
	public volatile boolean mSharing = false;
	/** Follows the setting cam_sound_disable. */
	public volatile boolean mMuteAudio = false;
	/** True between the activity's onResume and onPause. */
	public volatile boolean applicationForeground = false;
	/** Follows the setting notification_enabled. */
	public volatile boolean notificationEnabled = true;
	/** The external storage root, with a trailing slash; the default home_dir. */
	public String ROOT_STORAGE_PATH;
	public Exception lastCaughtException;

	private String mIpAddress;

	public static ThirdEyeApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		ROOT_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.contains("home_dir"))
			prefs.edit().putString("home_dir", ROOT_STORAGE_PATH).commit();
		notificationEnabled = prefs.getBoolean("notification_enabled", true);
		mMuteAudio = prefs.getBoolean("cam_sound_disable", false);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("notification_enabled".equals(key))
			notificationEnabled = prefs.getBoolean(key, true);
		else if ("cam_sound_disable".equals(key))
			mMuteAudio = prefs.getBoolean(key, false);
	}

	/** The address last found by a screen, or this device's own address until one is. */
	public String getIpAddress() {
		return mIpAddress != null ? mIpAddress : Utilities.getLocalIpAddress(true);
	}

	public void setIpAddress(String ipAddress) {
		mIpAddress = ipAddress;
	}

	/**
	 * Switches mobile data on or off through the platform. Throws where the platform refuses, as it
	 * does for apps without the system's phone permission.
	 */
	public void setMobileData(boolean enabled) throws Exception {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephony.setDataEnabled(enabled);
	}
}

/*
 * Handles value changes for the whole settings screen: it rewrites each preference's summary,
 * enables or disables related preferences, writes some derived values straight to the default
 * shared preferences, and returns whether the framework may store the new value. SettingsActivity
 * keeps one static instance and also calls it directly when binding summaries, so the fields
 * httpChanges and state are shared by every preference and every screen. Every call reads
 * SettingsActivity.sInstance for lookups, strings and dialogs, so that field must already be set
 * before any change or bind reaches this listener.
 */
package com.telrevan.android.thirdeye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.telrevan.android.http.ModAssetServer;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.views.PasswordPreference;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A preference value change listener that updates the preference's summary
 * to reflect its new value.
 */
final class SummaryValueListener implements Preference.OnPreferenceChangeListener {
    /**
     * Counts toggles of http_enabled that finished without a dialog. When it reaches 2 while HTTPS
     * is checked, the next toggle asks the user instead, and either dialog button sets it back to
     * 0.
     */
    int httpChanges = 0;
    /**
     * Holds the result of the last device-name check. Because the listener is a single shared
     * instance, it keeps that value between calls.
     */
    private boolean state;

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The value comes either from the framework or from SettingsActivity.getPreference. A null
        // value throws NullPointerException here.
        String stringValue = value.toString();
        CharSequence friendlyName = stringValue;
        String key = preference.getKey();
        boolean valid = false;
        // This reads the same default preferences file that the activity uses, but through the
        // application context, so it does not depend on the activity for storage.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ThirdEyeApplication.getInstance());
        Log.d("Preference Manager", "Instance : " + SettingsActivity.sInstance);
        // Each call, whatever the key, enables these preferences again and disables the server
        // name. The server name can therefore only show its summary. findPreference returns null
        // for keys that are not on the current screen, so each step is guarded.
        if (SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_WEB_SCREEN) != null) {
            SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_WEB_SCREEN).setEnabled(true);
        }
        if (SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_VIDEO_MODE) != null) {
            SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_VIDEO_MODE).setEnabled(true);
        }
        if (SettingsActivity.sInstance.findPreference("use_https") != null) {
            SettingsActivity.sInstance.findPreference("use_https").setEnabled(true);
        }
        if (SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_HOME_DIR) != null) {
            SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_HOME_DIR).setEnabled(true);
        }
        if (SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_HOME_PAGE) != null) {
            SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_HOME_PAGE).setEnabled(true);
        }
        if (SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_SERVER_MIMES) != null) {
            SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_SERVER_MIMES).setEnabled(true);
        }
        if (SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_SERVER_NAME) != null) {
            SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_SERVER_NAME).setEnabled(false);
        }

        Log.d("Prefrence Manager", "Prefrerence changed : key = " + key + ", value = " + stringValue);
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 when the stored value is not among the entry values. In
            // that case the summaries below show the raw value instead of the entry label.
            int index = listPreference.findIndexOfValue(stringValue);
            if (key.equals(SettingsActivity.KEY_AUDIO_ENCODER)) {
                // Set the summary to reflect the new value.
                preference.setSummary(SettingsActivity.sInstance.getString(R.string.settings_curr_audio_encoder) + " " + (index >= 0 ? listPreference.getEntries()[index] : friendlyName));
                valid = true;

            } else if (key.equals(SettingsActivity.KEY_VIDEO_ENCODER)) {
                // Set the summary to reflect the new value.
                preference.setSummary(SettingsActivity.sInstance.getString(R.string.settings_curr_audio_encoder) + "  " + (index >= 0 ? listPreference.getEntries()[index] : friendlyName));
                valid = true;
            } else if (key.equals(SettingsActivity.KEY_VIDEO_FRAMERATE)) {
                // Set the summary to reflect the new value.
                preference.setSummary(SettingsActivity.sInstance.getString(R.string.current_framerate) + " " + stringValue + "fps");
                valid = true;
            } else if (key.equals(SettingsActivity.KEY_VIDEO_BITRATE)) {
                // Set the summary to reflect the new value.
                preference.setSummary(SettingsActivity.sInstance.getString(R.string.current_bitrate) + " " + stringValue + "kbps");
                valid = true;
            } else if (key.equals(SettingsActivity.KEY_VIDEO_MODE)) {
                // Set the summary to reflect the new value.
                preference.setSummary(SettingsActivity.sInstance.getString(R.string.settings_curr_video_mode) + " " + (index >= 0 ? listPreference.getEntries()[index] : friendlyName));
                valid = true;
            } else if (key.equals(SettingsActivity.KEY_VIDEO_RESOLUTION)) {
                Log.v("Prefrence Manager", "Loaded res : " + stringValue);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Splits a value like "1280x720" into video_resX=1280 and video_resY=720 and
                // commits them at once, even if the framework later rejects the change. If there
                // is no digits-x-digits part, find returns false and group throws
                // IllegalStateException.
                Pattern pattern = Pattern.compile("([0-9]+)x([0-9]+)");
                Matcher m = pattern.matcher(friendlyName);
                m.find();
                editor.putInt("video_resX", Integer.parseInt(m.group(1)));
                editor.putInt("video_resY", Integer.parseInt(m.group(2)));
                editor.commit();
                // Set the summary to reflect the new value.
                preference.setSummary(SettingsActivity.sInstance.getString(R.string.current_resolution) + " " + stringValue + "px");
                valid = true;
            }
        } else if (preference instanceof CheckBoxPreference) {
            if (key.equals("http_enabled")) {
                // Boolean.valueOf is true only for "true", ignoring case. Any other text turns
                // HTTP off.
                final boolean state = Boolean.valueOf(stringValue);

                final EditTextPreference httpPort = (EditTextPreference) SettingsActivity.sInstance.findPreference("http_port");
                final EditTextPreference httpsPort = (EditTextPreference) SettingsActivity.sInstance.findPreference("https_port");
                final PasswordPreference httpsPass = (PasswordPreference) SettingsActivity.sInstance.findPreference("https_pass");
                final EditTextPreference flingsPort = (EditTextPreference) SettingsActivity.sInstance.findPreference("flings_port");
                final CheckBoxPreference httpsEnabled = (CheckBoxPreference) SettingsActivity.sInstance.findPreference("use_https");
                httpPort.setEnabled(state);

                final SharedPreferences.Editor editor = sharedPref.edit();

                // On the third direct toggle with HTTPS checked, a dialog asks whether to run both
                // protocols. valid is true right away, so the framework stores the toggle before
                // the user answers. Yes keeps HTTPS as it is. No unchecks HTTPS and disables its
                // port and password when HTTP is being turned on.
                if (httpChanges == 2 && httpsEnabled != null && httpsEnabled.isChecked()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.sInstance);
                    dialog.setTitle(R.string.str_use_http_n_https);
                    TextView textview = new TextView(SettingsActivity.sInstance);
                    textview.setText(R.string.str_use_http_n_https_desc);
                    textview.setVerticalScrollBarEnabled(true);
                    dialog.setView(textview);
                    dialog.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!state) {
                                editor.putBoolean("http_enabled", false);
                            } else {
                                editor.putBoolean("http_enabled", true);
                            }
                            httpChanges = 0;
                        }
                    });
                    dialog.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!state) {
                                editor.putBoolean("http_enabled", false);
                            } else {
                                editor.putBoolean("http_enabled", true);
                                if (httpsEnabled != null && httpsEnabled.isChecked()) {
                                    httpsEnabled.setChecked(false);
                                    httpsPort.setEnabled(false);
                                    httpsPass.setEnabled(false);
                                }
                            }
                            httpChanges = 0;
                        }
                    });

                    dialog.create();
                    dialog.show();
                    valid = true;
                } else {
                    // Turning HTTP on unchecks HTTPS and disables its fields, so only one protocol
                    // stays checked. setChecked does not call the change listener, so the
                    // use_https branch is not run again.
                    if (!state) {
                        editor.putBoolean("http_enabled", false);
                    } else {
                        editor.putBoolean("http_enabled", true);
                        if (httpsEnabled != null && httpsEnabled.isChecked()) {
                            httpsEnabled.setChecked(false);
                            httpsPort.setEnabled(false);
                            httpsPass.setEnabled(false);
                        }
                    }
                    editor.commit();
                    // The flings port stays enabled while either protocol is on. For example, HTTP
                    // false with HTTPS unchecked disables it.
                    if (!httpsEnabled.isChecked() && !state)
                        flingsPort.setEnabled(false);
                    else
                        flingsPort.setEnabled(true);
                    httpChanges++;
                    valid = true;
                }
            } else if (key.equals("use_https") && SettingsActivity.sInstance.findPreference("use_https").isEnabled()) {
                final EditTextPreference httpPort = (EditTextPreference) SettingsActivity.sInstance.findPreference("http_port");
                final EditTextPreference httpsPort = (EditTextPreference) SettingsActivity.sInstance.findPreference("https_port");
                final PasswordPreference httpsPass = (PasswordPreference) SettingsActivity.sInstance.findPreference("https_pass");
                final EditTextPreference flingsPort = (EditTextPreference) SettingsActivity.sInstance.findPreference("flings_port");
                final CheckBoxPreference httpsEnabled = (CheckBoxPreference) SettingsActivity.sInstance.findPreference("use_https");
                final CheckBoxPreference httpEnabled = (CheckBoxPreference) SettingsActivity.sInstance.findPreference("http_enabled");
                if (httpChanges == 2) {

                }
                final boolean state = Boolean.valueOf(stringValue);
                if (httpsPort != null)
                    httpsPort.setEnabled(state);

                if (httpsPass != null)
                    httpsPass.setEnabled(state);

                if (httpsPort != null)
                    httpsPort.setEnabled(state);

                final SharedPreferences.Editor editor = sharedPref.edit();


                if (!state) {
                    editor.putBoolean("use_https", false);
                } else {
                    editor.putBoolean("use_https", true);
                    if (httpEnabled != null && httpEnabled.isChecked()) {
                        httpEnabled.setChecked(false);
                        httpPort.setEnabled(false);
                    }
                }
                editor.commit();
                if (!httpEnabled.isChecked() && !state)
                    flingsPort.setEnabled(false);
                else
                    flingsPort.setEnabled(true);
                valid = true;
            } else if (key.equals(SettingsActivity.KEY_ENABLE_AUDIO)) {
                final boolean state = Boolean.valueOf(stringValue);
                // The audio encoder can be chosen only while audio streaming is on. The null check
                // covers screens that do not contain it.
                Preference audioEncoder = SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_AUDIO_ENCODER);
                if (audioEncoder != null)
                    audioEncoder.setEnabled(state);
                valid = true;
            } else if (key.equals(SettingsActivity.KEY_ENABLE_VIDEO)) {
                // The video toggle enables or disables these four lists together. The video mode
                // list is not included, and it is enabled again at the top of every call.
                Boolean state = Boolean.valueOf(stringValue);
                SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_VIDEO_ENCODER).setEnabled(state);
                SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_VIDEO_RESOLUTION).setEnabled(state);
                SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_VIDEO_BITRATE).setEnabled(state);
                SettingsActivity.sInstance.findPreference(SettingsActivity.KEY_VIDEO_FRAMERATE).setEnabled(state);
                valid = true;
            } else if (key.equals("notification_enabled")) {
                // These two checkboxes are accepted with no side effects.
                valid = true;
            } else if (key.equals("cam_sound_disable")) {
                valid = true;
            } else
                Log.w("PreferenceManager", "Unknown preference key : " + key);
        } else if (TextUtils.isEmpty(friendlyName)) {
            valid = false;
        } else if (key.equals(SettingsActivity.KEY_DEVICE_NAME)) {
            // The name is trimmed before its length is checked. For example, "ab  " trims to "ab",
            // length 2, so it is rejected with a dialog. "cam1" passes.
            if (stringValue.trim().length() < 4) {
                state = false;
                AlertDialog.Builder dlgInner = new AlertDialog.Builder(SettingsActivity.sInstance);
                dlgInner.setMessage(R.string.str_invalid_name_desc);
                dlgInner.setTitle(R.string.str_invalid_name);
                dlgInner.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlgInner.show();
            } else
                state = true;
            valid = state;
        } else if (key.equals("http_port")) {
            // Port summaries show the text as typed. No numeric check is made here.
            preference.setSummary(SettingsActivity.sInstance.getString(R.string.current_http_port) + " " + stringValue);
            valid = true;
        } else if (key.equals("https_port")) {
            preference.setSummary(SettingsActivity.sInstance.getString(R.string.current_https_port) + " " + stringValue);
            valid = true;
        } else if (key.equals("https_port")) {
            valid = false;
        } else if (key.equals("flings_port")) {
            preference.setSummary(SettingsActivity.sInstance.getString(R.string.current_flings_port) + " " + stringValue);
            valid = true;
        } else if (key.equals(SettingsActivity.KEY_HOME_PAGE)) {
            preference.setSummary(SettingsActivity.sInstance.getString(R.string.current_home_page) + " " + stringValue);
            valid = true;
        } else if (key.equals(SettingsActivity.KEY_HOME_DIR)) {
            // A directory without a trailing slash is stored with one added, so "/sdcard/www"
            // becomes "/sdcard/www/". The listener then returns false, so the raw value is not
            // stored over it.
            if (!stringValue.endsWith("/"))
                ((EditTextPreference) preference).setText(stringValue + "/");
            // The summary shows the text as typed. For "/sdcard/www" it omits the slash that
            // setText adds.
            preference.setSummary(SettingsActivity.sInstance.getString(R.string.current_home_dir) + " " + stringValue);
            valid = stringValue.endsWith("/");
        } else if (key.equals(SettingsActivity.KEY_SERVER_MIMES)) {
            // Expects "extension,type/subtype" with at most one slash. For example, "mp4,
            // video/mp4" gives vals[0]="mp4" and vals[1]=" video/mp4". Only the first two
            // comma-separated parts are used.
            if (stringValue.contains(",") && stringValue.contains("/") && stringValue.split("/").length <= 2) {
                String[] vals = stringValue.split(",");
                String mime = vals[1];
                // Only an exact pair that is already registered is rejected; the type is trimmed
                // before comparing. A known extension with a different type passes on to addMimes.
                for (String extension : ModAssetServer.getMimeTypes().keySet())
                    if (extension.equals(vals[0]) && ModAssetServer.getMimeTypes().get(extension).equals(mime.trim())) {
                        // The rejection message lists every registered extension and type pair,
                        // formatted as HTML and rendered by Html.fromHtml.
                        String html = "<html><body><div>" + SettingsActivity.sInstance.getResources().getString(R.string.str_mime_defined_desc) + "<br/><b>";
                        for (String obj : ModAssetServer.getMimeTypes().keySet())
                            html += "- <i>" + obj + ", " + ModAssetServer.getMimeTypes().get(obj) + "</i><br/>";
                        html += "</b></div></body></html>";
                        AlertDialog.Builder mimeDialog = new AlertDialog.Builder(SettingsActivity.sInstance);
                        mimeDialog.setMessage(Html.fromHtml(html));
                        mimeDialog.setTitle(R.string.str_mime_defined);
                        mimeDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        mimeDialog.show();
                        return false;
                    }
                Log.d("Prefs", "Adding mime : type " + vals[0] + ", val = " + vals[1]);
                // The type is passed on untrimmed, so any space after the comma is kept.
                ModAssetServer.addMimes(vals[0], vals[1]);
                valid = true;
            } else {
                // Input without a comma or slash, or with more than one slash, shows this dialog
                // and is not stored.
                AlertDialog.Builder mimeDialog = new AlertDialog.Builder(SettingsActivity.sInstance);
                mimeDialog.setMessage(R.string.str_invalid_mime_desc);
                mimeDialog.setTitle(R.string.str_invalid_mime);
                mimeDialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                mimeDialog.show();
                valid = false;
            }
        } else if (key.equals(SettingsActivity.KEY_SERVER_NAME)) {
            // This summary is refreshed even though the preference is disabled at the top of every
            // call. Binding is therefore the only way its text changes.
            preference.setSummary(SettingsActivity.sInstance.getString(R.string.current_server_alias) + " " + stringValue);
            valid = true;
        } else {
            // Keys with no branch here are rejected, so their new values are never stored.
            Log.w("PreferenceManager", "Unknown preference key : " + key);
            valid = false;
        }
        // true lets the framework store the value. false keeps the previous one.
        // bindPreferenceSummaryToValue ignores this result and uses only the summary side effects.
        return valid;
    }
}

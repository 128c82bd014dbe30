package com.telrevan.android.thirdeye;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.views.PreferencesCategory;

import java.util.List;

/**
 * A {@link AppCompatPreferenceActivity} that presents a set of application
 * settings. On handset devices, settings are presented as a single list. On
 * tablets, settings are split by category, with category headers shown to the
 * left of the list of settings.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    public final static String KEY_HOME_DIR = "home_dir";
    public final static String KEY_HOME_PAGE = "home_page";
    public final static String KEY_SERVER_MIMES = "server_mimes";
    public final static String KEY_ENABLE_AUDIO = "stream_audio";

    public final static String KEY_DEVICE_NAME = "device_name";
    public final static String KEY_VIDEO_ENCODER = "video_encoder";
    public final static String KEY_VIDEO_RESOLUTION = "video_resolution";
    public final static String KEY_ENABLE_VIDEO = "stream_video";
    public final static String KEY_WEB_SCREEN = "web_screen";
    public final static String KEY_SERVER_NAME = "server_name";
    public final static String KEY_AUDIO_ENCODER = "audio_encoder";


    /**
     * Set in onCreate and in onBuildHeaders, cleared in onDestroy. Static helpers, the fragments and
     * SummaryValueListener use it as their Context and to look up preferences, so it must be set
     * before any summary is bound.
     */
    static SettingsActivity sInstance;
    private static final String TAG = "SettingsActivity";
    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list. When false, settings are shown
     * as a master/detail two-pane view on tablets. When true, a single pane is
     * shown on tablets.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = false;

    public final static String KEY_VIDEO_FRAMERATE = "video_framerate";
    public final static String KEY_VIDEO_BITRATE = "video_bitrate";
    public final static String KEY_VIDEO_MODE = "video_mode";

    /**
     * One listener instance is shared by this activity and every fragment, so its fields (the http
     * toggle counter and state) carry across screens for the life of the process.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new SummaryValueListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setupActionBar();
    }

    /**
     * Puts a Toolbar on screen. A support action bar that the window already has is kept, with its
     * up arrow shown. Without one, the Toolbar is inserted into the existing view tree above the
     * preference list.
     */
    private void setupActionBar() {
        Log.d(TAG, "setupActionBar");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Toolbar bar;
            ViewGroup root;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Expects the list to sit three levels below a LinearLayout. A different layout
                // makes this cast fail.
                LinearLayout rootFixed = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
                bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, rootFixed, false);
                rootFixed.addView(bar, 0); // insert at top
            } else {
                // The list is removed and re-added before the bar, so the bar is the last child
                // and draws over the list. The top padding keeps the first rows clear of it.
                root = (ViewGroup) findViewById(android.R.id.content);
                ListView content = (ListView) root.getChildAt(0);
                root.removeAllViews();
                bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
                int height;
                TypedValue tv = new TypedValue();
                if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                    height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                } else {
                    // The bar has not been measured at this point, so this fallback gives 0 and
                    // the list gets no top padding.
                    height = bar.getHeight();
                }
                content.setPadding(0, height, 0, 0);
                root.addView(content);
                root.addView(bar);
            }
            // setBackground exists only from Jelly Bean (API 16). Older releases use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                bar.setBackground(new ColorDrawable(getResources().getColor(R.color.myPrimaryColor)));
            else
                bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.myPrimaryColor)));

            // This Toolbar is not the support action bar, so onOptionsItemSelected never sees its
            // up arrow. It has its own listener instead.
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onNavClick... ");
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The next onCreate sets it again, so the destroyed activity is not kept.
        sInstance = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs here rather than in onCreate so the ListView exists before its divider is styled.
        setupSimplePreferencesScreen();
        //add divider height between categories
        ListView list = getListView();
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.light_blue_color)));
        // Density is truncated before doubling, so 1.5 gives 2 px and 3.0 gives 6 px.
        list.setDividerHeight((int) getResources().getDisplayMetrics().density * 2);
    }

    /**
     * A nested PreferenceScreen opens in its own Dialog, which gets no action bar. This adds a
     * Toolbar whose back arrow dismisses that dialog. The screen's dialog must already exist, or
     * the first findViewById call throws.
     */
    public void setUpNestedScreen(PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();

        Toolbar bar;
        ViewGroup root;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Here the list's direct parent must be a LinearLayout, one level up instead of the
            // three used for the activity.
            LinearLayout rootFixed = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, rootFixed, false);
            rootFixed.addView(bar, 0); // insert at top
        } else {
            root = (ViewGroup) dialog.findViewById(android.R.id.content);
            ListView content = (ListView) root.getChildAt(0);
            root.removeAllViews();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
            int height;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                height = bar.getHeight();
            }
            content.setPadding(0, height, 0, 0);
            bar.setTitle(R.string.title_activity_settings);
            root.addView(content);
            root.addView(bar);
        }
        // The nested screen's own title is applied last, so it is what the bar shows.
        bar.setTitle(preferenceScreen.getTitle());

        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isValidFragment(String fragmentName) {
        // On KitKat and later, PreferenceActivity only instantiates fragments approved here. A new
        // header fragment must be added to this list or opening it throws.
        return StreamerPreferenceFragment.class.getName().equals(fragmentName) ||
                ProfilePreferenceFragment.class.getName().equals(fragmentName) ||
                WebPreferenceFragment.class.getName().equals(fragmentName) ||
                BroadcastPreferenceFragment.class.getName().equals(fragmentName) ||
                MorePreferenceFragment.class.getName().equals(fragmentName) ||
                super.isValidFragment(fragmentName);
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    private void setupSimplePreferencesScreen() {
        // In two-pane mode the headers and fragments build the UI, and this method adds nothing.
        if (!isSimplePreferences(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        Log.d("Prefrence Manager", "Loaded simple prefs..");
        // Add 'general' preferences.

        addPreferencesFromResource(R.xml.prefs);
        // The XML files are merged into one screen. These categories act as section headers, and
        // the call order sets the order on screen.
        PreferencesCategory fakeHeader = new PreferencesCategory(this);
        fakeHeader.setTitle(R.string.pref_header_profile);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_profile);

        // Add 'Broadcast Profile Settings' preferences.
        fakeHeader = new PreferencesCategory(this);
        fakeHeader.setTitle(R.string.pref_header_broadcast);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_broadcast);

        // Add web configuration preferences.
        fakeHeader = new PreferencesCategory(this);
        fakeHeader.setTitle(R.string.pref_header_web);
        // Keyed so SummaryValueListener can find this header and enable it.
        fakeHeader.setKey(KEY_WEB_SCREEN);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_web);

        // Add streamer preferences.
        fakeHeader = new PreferencesCategory(this);
        fakeHeader.setTitle(R.string.pref_header_streamer);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_streamer);
        // Add other preferences.
        fakeHeader = new PreferencesCategory(this);
        fakeHeader.setTitle(R.string.pref_header_more);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_other);

        //Profile
        Preference preference = findPreference(KEY_DEVICE_NAME);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);

        //Broadcast Profile
        preference = findPreference("http_enabled");
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference = findPreference("http_port");
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference("use_https");
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference = findPreference("https_port");
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference("flings_port");
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);

        //Web
        preference = findPreference(KEY_HOME_DIR);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference(KEY_HOME_PAGE);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference(KEY_SERVER_NAME);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference(KEY_SERVER_MIMES);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        //streamer
        preference = findPreference(KEY_ENABLE_AUDIO);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference = findPreference(KEY_AUDIO_ENCODER);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference(KEY_ENABLE_VIDEO);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference = findPreference(KEY_VIDEO_ENCODER);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference(KEY_VIDEO_RESOLUTION);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference(KEY_VIDEO_FRAMERATE);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference(KEY_VIDEO_BITRATE);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);
        preference = findPreference(KEY_VIDEO_MODE);
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        bindPreferenceSummaryToValue(preference);

        //audio
        preference = findPreference("cam_sound_disable");
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference = findPreference("notification_enabled");
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // isSimplePreferences is already true off xlarge screens, so this is true only on xlarge
        // screens at API 11 or later.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The mask isolates the size class, and >= accepts xlarge and any larger class.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if simple preferences are always forced, the device runs a version
     * older than Honeycomb, or the device doesn't have an extra-large screen.
     */
    private static boolean isSimplePreferences(Context context) {
        // ALWAYS_SIMPLE_PREFS is false, so the choice rests on API level and screen size.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // In single-pane mode target stays empty, and setupSimplePreferencesScreen fills the list
        // instead.
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
            // Icons are set by title resource. The loop stops at the first header matching none of
            // the four titles, so that header and the ones after it keep their XML icons.
            for (Header h : target) {
                if (h.titleRes == R.string.pref_header_broadcast) {
                    h.iconRes = R.mipmap.https_icon;
                } else if (h.titleRes == R.string.pref_header_streamer) {
                    h.iconRes = R.mipmap.share_ico;
                } else if (h.titleRes == R.string.pref_header_web) {
                    h.iconRes = R.drawable.globe;
                } else if (h.titleRes != R.string.pref_header_more) {
                    break;
                }
            }
            Log.d("Prefrence Manager", "Loaded Multipane prefs..");
            // The framework action bar is tried first, then the support one.
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } else if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // PreferenceActivity calls onBuildHeaders from inside super.onCreate, so this sets
        // sInstance before onCreate's own assignment runs.
        sInstance = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.v(TAG, "onOptionsItemSelected :: " + item.getTitle());
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // After attaching the listener, fires it once with the stored value so the summary shows
        // before any edit. This call also runs the listener's side effects: enable states, dialogs
        // and preference writes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                getPreference(preference.getKey()));
    }

    /**
     * The stored type of a key is not known here. Each typed getter throws ClassCastException on a
     * mismatch, so String, int and boolean are tried in turn. A key stored as another type, such
     * as a float, yields null.
     */
    private static Object getPreference(String key) {
        Object value = null;
        try {
            // A missing key returns the "" default here without throwing, so the int and boolean
            // reads are never reached.
            value = PreferenceManager
                    .getDefaultSharedPreferences(sInstance)
                    .getString(key, "");
        } catch (ClassCastException e) {
            try {
                value = PreferenceManager
                        .getDefaultSharedPreferences(sInstance)
                        .getInt(key, 0);
            } catch (ClassCastException es) {
                try {
                    value = PreferenceManager
                            .getDefaultSharedPreferences(sInstance)
                            .getBoolean(key, false);
                } catch (ClassCastException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * This fragment shows profile preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ProfilePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Binds only the device name. Change listeners on the other profile items are attached
            // only in single-pane mode.
            addPreferencesFromResource(R.xml.pref_profile);

            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
            bindPreferenceSummaryToValue(findPreference(KEY_DEVICE_NAME));
        }
    }

    /**
     * This fragment shows broadcast preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class BroadcastPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_broadcast);
            try {
                // If setting the icon fails, the error is printed and the screen is shown without
                // an icon.
                getPreferenceScreen().setIcon(R.mipmap.https_icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
            bindPreferenceSummaryToValue(findPreference("http_port"));
            bindPreferenceSummaryToValue(findPreference("https_port"));
            bindPreferenceSummaryToValue(findPreference("flings_port"));
        }
    }

    /**
     * This fragment shows web preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WebPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_web);
            try {
                getPreferenceScreen().setIcon(R.drawable.globe);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
            bindPreferenceSummaryToValue(findPreference(KEY_HOME_DIR));
            bindPreferenceSummaryToValue(findPreference(KEY_HOME_PAGE));
            bindPreferenceSummaryToValue(findPreference(KEY_SERVER_NAME));
        }
    }

    /**
     * This fragment shows streamer preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class StreamerPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_streamer);
            try {
                getPreferenceScreen().setIcon(R.drawable.ic_cam2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Bind the summaries of the preferences to their values. When
            // their values change, their summaries are updated to reflect
            // the new value.
            bindPreferenceSummaryToValue(findPreference(KEY_AUDIO_ENCODER));
            bindPreferenceSummaryToValue(findPreference(KEY_VIDEO_ENCODER));
            bindPreferenceSummaryToValue(findPreference(KEY_VIDEO_RESOLUTION));
            bindPreferenceSummaryToValue(findPreference(KEY_VIDEO_FRAMERATE));
            bindPreferenceSummaryToValue(findPreference(KEY_VIDEO_BITRATE));
            bindPreferenceSummaryToValue(findPreference(KEY_VIDEO_MODE));
        }
    }

    /**
     * Shows the "more" preferences in two-pane mode. It is listed in isValidFragment so
     * PreferenceActivity will open it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MorePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_other);

            // Binding runs the shared listener once with the stored notification value.
            bindPreferenceSummaryToValue(findPreference("notification_enabled"));
        }
    }
}

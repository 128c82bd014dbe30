/*
 * Shows the list of shared items in a ListView, and checks on its lifecycle events whether the
 * local sharing server can be reached. onCreateView finds the views, onViewCreated adds a header
 * row and sets the adapter from FlingsManager, and onActivityCreated sets mContext, reports the
 * item count to the registered CallbackListeners and runs updateState. updateState also runs when
 * a Wi-Fi network-state broadcast arrives; the receiver is registered in onResume and unregistered
 * in onPause. It reads the http/https preferences and the IP from checkWifi, rewrites the port
 * preferences, and shows a data warning, a server-disabled dialog or a no-Wi-Fi dialog. The static
 * fields sInstance, sDataWarningShown and sUpdatingState are shared by every instance.
 */
package com.telrevan.android.thirdeye.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevan.android.adapters.FlingsAdapter;
import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.http.BkssHttpServer;
import com.telrevan.android.thirdeye.SettingsActivity;
import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.ThirdEyeApplication;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.utils.Utilities;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Main fragment which contains the flings list
 */
public class FlingsFragment extends Fragment {

    /**
     * Tag used by every log call in this class.
     */
    public static final String TAG = "FlingsFragment";

    private View mMainView;
    /**
     * Set by the constructor, so getInstance returns the most recently constructed fragment, or
     * null if none has been constructed yet.
     */
    private static FlingsFragment sInstance;

    /*Flings and add flings button*/
    FloatingActionButton mAddItem;
    /**
     * Loaded from R.anim.swing in onCreateView.
     */
    private Animation mPulseAnimation;

    private ListView mListView;
    private View mEmptyView;
    /**
     * Application context, assigned in onActivityCreated; the dialogs and toasts below read it, so
     * they need onActivityCreated to have run first.
     */
    private Context mContext;

    /**
     * sDataWarningShown records whether the data warning has been shown, and sUpdatingState marks
     * that updateState is running. Both are static, so every instance sees them.
     */
    private static boolean sDataWarningShown, sUpdatingState;

    private boolean isIsolated = false;

    /**
     * Created when the fragment is constructed; showWifiDataWarn uses it for its delayed
     * visibility check.
     */
    private Handler mHandler = new Handler();

    public static FlingsFragment getInstance() {
        return sInstance;
    }

    /**
     * Reset the http, https ports to BkssHttpServer.TEMP_PORT
     */
    public static void resetPorts() {
        // http_enabled is checked first and defaults to true, so with no stored preferences
        // http_port becomes String.valueOf(TEMP_PORT). https_port is written only when http is
        // disabled and use_https is on, and nothing is written when both are off; commit writes
        // synchronously.
        if (PreferenceManager.getDefaultSharedPreferences(ThirdEyeActivity.getInstance()).getBoolean("http_enabled", true)) {
            PreferenceManager.getDefaultSharedPreferences(ThirdEyeActivity.getInstance()).edit().putString("http_port", String.valueOf(BkssHttpServer.TEMP_PORT)).commit();
        } else if (PreferenceManager.getDefaultSharedPreferences(ThirdEyeActivity.getInstance()).getBoolean("use_https", true)) {
            PreferenceManager.getDefaultSharedPreferences(ThirdEyeActivity.getInstance()).edit().putString("https_port", String.valueOf(BkssHttpServer.TEMP_PORT)).commit();
        }
    }

    public FlingsFragment() {
        // Each construction replaces the static instance, whether or not an earlier fragment is
        // still attached.
        sInstance = this;
    }

    /**
     * Assigned in onViewCreated, onActivityCreated and updateAdapter, always from
     * FlingsManager.getInstance().getList().
     */
    public FlingsAdapter mAdapter;

    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onResume holds only this action, so this check matches
            // every broadcast this receiver gets.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.i(TAG, "Wifi state changed. calling updateStatus()");
                // A call made while another updateState is running does nothing, because of the
                // sUpdatingState guard.
                updateState();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "OnViewCreated...");

        // An opaque ARGB green is used for the divider, 3 pixels high as set below.
        mListView.setDivider(new ColorDrawable(0xFF00FF00));
        mListView.setBackgroundDrawable(getResources().getDrawable(R.color.theme_color));
        getView().setPadding(5, 10, 5, 10);
        mListView.setDividerHeight(3);
        ViewGroup vg = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.list_header_layout, null);

        Log.d(TAG, "Adding Header View");
        // The header is not selectable and takes list position 0, so a list position maps to
        // adapter position minus one; the long-click listener below and showItemClickOptions both
        // subtract 1.
        mListView.addHeaderView(vg, null, false);

        // The list's empty view is this newly inflated view, while mEmptyView, which updateAdapter
        // toggles, still refers to the view found in onCreateView.
        View ev = View.inflate(view.getContext(), R.layout.empty_list_view, null);
        mListView.setEmptyView(ev);

        // A ListView keeps one long-click listener, so this replaces the one set in onCreateView.
        // It subtracts 1 for the header and returns true to consume the event.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id) {
                showLongClickOptions(position - 1);
                return true;
            }
        });

        mAddItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding an item is handed to the activity's file chooser.
                ThirdEyeActivity.getInstance().showFileChooser();
            }
        });

        // Assigns mAdapter and sets it on the list in one step, so the null check in
        // onActivityCreated usually finds it already set.
        mListView.setAdapter(mAdapter = FlingsManager.getInstance().getList());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateView...");
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.list_view, container, false);

        mAddItem = (FloatingActionButton) view.findViewById(R.id.add_item);

        mListView = (ListView) view.findViewById(R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        // Passes the raw list position; showItemClickOptions subtracts 1 for the header itself.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showItemClickOptions(position);
            }
        });

        // This listener is replaced in onViewCreated, which runs after onCreateView returns.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id) {
                showLongClickOptions(position);
                return false;
            }
        });
        mPulseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.swing);
        return view;
    }

    /**
     * Marks whether this fragment is isolated.
     */
    public FlingsFragment setIsolated(boolean isolated) {
        // Returns this so the call can be chained after construction.
        isIsolated = isolated;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "OnCreated...");
    }

    public ListView getListView() {
        return mListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "OnActivityCreated...");

        // mContext has to be set before updateState below, since its dialogs are built with it.
        mContext = ThirdEyeApplication.getInstance().getApplicationContext();
        // The adapter is fetched here only if onViewCreated left it unset.
        if (mAdapter == null) {
            mAdapter = FlingsManager.getInstance().getList();
            mListView.setAdapter(mAdapter);
        }
        // With 3 items the listeners receive 3; with a null or empty adapter they receive 0.
        if (mAdapter != null && !mAdapter.isEmpty()) { //re-call the callback to height
            postMessage(mAdapter.getCount());
        } else {
            postMessage(0);
        }

        updateState();
    }

    @Override
    public void onDetach() {
        Log.w(TAG, "on Deatach");
        // On detach the active port preference is set back to TEMP_PORT, with the same rules as
        // resetPorts.
        resetPorts();
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "Fragment hide : " + hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so Wi-Fi changes trigger updateState only
        // while the fragment is resumed.
        getActivity().registerReceiver(mWifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        if (FlingsManager.getInstance().getList() != null) {
            updateAdapter();
        }
    }

    /**
     * Updates the adapter. If the adapter is not consistent, It creates a new one
     */
    public void updateAdapter() {
        Log.w(TAG, "Update Flings Adapter...");
        // The first branch runs when the manager has no list, the second refreshes a non-empty
        // adapter in place, and the third takes the manager's current list as a new adapter. The
        // third calls getCount on that list, so it relies on getList being non-null there;
        // onResume checks this before calling.
        if (FlingsManager.getInstance().getList() == null && mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else if (mAdapter != null && mAdapter.getCount() > 0) {
            mAdapter.notifyDataSetChanged();
            if (mAdapter.getCount() > 0) {
                mEmptyView.setVisibility(View.GONE);
            }
        } else {

            // The manager may now hand back a different list object, so the list view is pointed
            // at it again.
            mAdapter = FlingsManager.getInstance().getList();
            mListView.setAdapter(mAdapter);

            if (mAdapter.getCount() > 0) {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; both use the same receiver object.
        getActivity().unregisterReceiver(mWifiStateReceiver);
    }

    /**
     * Checks the wifi and obtains the ip address
     *
     * @return ipAddress : The current IP of the device, or null if the device is not connected to a network
     */
    private static String checkWifi() {

        Log.d(TAG, "Check wifi..");
        WifiManager wifiManager;

        // The application context is used, so the lookup does not depend on this fragment being
        // attached.
        wifiManager = (WifiManager) ThirdEyeApplication.getInstance().getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);


        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ThirdEyeApplication.getInstance().getIpAddress();

        String ipAddress = null;
        // A missing WifiInfo or a network id of -1 or lower is treated as not joined to Wi-Fi. The
        // address then comes from Utilities.getLocalIpAddress, and the stored address is changed
        // only if one is found.
        if (wifiInfo == null || wifiInfo.getNetworkId() <= -1) {
            ipAddress = Utilities.getLocalIpAddress(true);
            if (ipAddress != null) {
                ThirdEyeApplication.getInstance().setIpAddress(ipAddress);
            }
        } else {
            int ip = wifiInfo.getIpAddress();
            ipAddress = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));

            // Every Wi-Fi call updates the application's stored address, which showFlingerDialog
            // later puts into the URL.
            ThirdEyeApplication.getInstance().setIpAddress(ipAddress);
        }
        return ipAddress;
    }

    private SharedPreferences mSharedPreferences;

    /**
     * Sync the port configuration with the {@link #checkWifi()} and show appropriate dialog if required.
     * Discard call if already a call is in execution.
     */
    public synchronized void updateState() {

        Log.d(TAG, "update state : sUpdatingState = " + sUpdatingState
                + ", sDataWarningShown = " + sDataWarningShown);
        // sUpdatingState is static, so this guard is shared by every instance and not only by this
        // object's monitor. It is set here and cleared at the end of the block. A call made while it
        // is set does nothing at all.
        if (!sUpdatingState) { //Discard if already a call is there.
            sUpdatingState = true;

            Log.d(TAG, "Checking dialog in stack...");
            // At most one stale dialog is removed per call, checked in the order Sharing, Server
            // Disabled, Wifi Disabled. The data warning uses a different tag and is not removed
            // here.
            if (getFragmentManager().findFragmentByTag("Sharing Dialog") != null) { //Dont let this dialog out of sync.

                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("Sharing Dialog")).commit();

            } else if (getFragmentManager().findFragmentByTag("Server Disabled Dialog") != null) {

                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("Server Disabled Dialog")).commit();

            } else if (getFragmentManager().findFragmentByTag("Wifi Disabled Dialog") != null) {

                getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("Wifi Disabled Dialog")).commit();
            }

            // Loaded once per instance from getActivity, so the fragment must be attached when
            // this first runs.
            if (mSharedPreferences == null) {
                mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }

            Bundle args = new Bundle();
            // Both flags default to true when they have never been stored.
            boolean http_enabled = mSharedPreferences.getBoolean("http_enabled", true);
            boolean https_enabled = mSharedPreferences.getBoolean("use_https", true);
            // With both servers on, http_port gets the flings_port value, or "2522" if that was
            // never stored.
            if (http_enabled && https_enabled) {
                mSharedPreferences.edit().putString("http_port", mSharedPreferences.getString("flings_port", String.valueOf(2522))).commit();
            }
            Log.d(TAG, "Persing state...");

            // The order of the cases matters. With an IP and http on, the warning and http_port
            // path runs. With an IP and only https on, the https_port path runs. With both servers
            // off, the server-disabled dialog appears whatever the IP. Otherwise there is no IP
            // while a server is on, and the no-Wi-Fi dialog appears. checkWifi may run twice, and
            // each run updates the stored IP.
            if (checkWifi() != null && http_enabled) { //http enabled
                Log.i(TAG, "http enabled.");
                // sDataWarningShown is static and set by showWifiDataWarn, so the data warning
                // appears at most once per process. The exception is the delayed check in
                // showWifiDataWarn, which clears the flag again if the dialog never became visible.
                if (sDataWarningShown == false) {
                    showWifiDataWarn();
                }

                // Copies flings_port, default "2522", into http_port, so showFlingerDialog's URL
                // uses that port.
                mSharedPreferences.edit().putString("http_port", mSharedPreferences.getString("flings_port", String.valueOf(2522))).commit();
            } else if (checkWifi() != null && https_enabled) { //https enabled

                Log.i(TAG, "https enabled.");
                if (sDataWarningShown == false) {
                    showWifiDataWarn();
                }

                // Only https_port is written in this branch; showFlingerDialog still reads
                // http_port.
                mSharedPreferences.edit().putString("https_port", mSharedPreferences.getString("flings_port", String.valueOf(2522))).commit();
                Log.w(TAG, "Shown Sharing Dialog - https");
            } else if (!http_enabled && !https_enabled) { //If both servers are disabled
                Log.i(TAG, "http/https disabled.");
                args.putInt("title", R.string.str_server_disabled);
                args.putString("message", mContext.getResources().getString(R.string.str_server_disabled_desc));
                args.putInt("doPositiveString", R.string.str_settings);
                args.putInt("doNegativeString", R.string.str_cancel);
                args.putInt("icon", R.drawable.ic_flinger_error);
                // The positive button opens SettingsActivity with request code 0 so the user can
                // turn a server back on.
                final MyDialogFragment dialog = MyDialogFragment.newInstance(mContext, args, new MyDialogFragment.DialogCallback() {
                    @Override
                    public void doPositive(MyDialogFragment dialog) {
                        Intent i = new Intent(getActivity(), SettingsActivity.class);
                        startActivityForResult(i, 0);
                        dialog.dismiss();
                    }

                    @Override
                    public void doNegative(MyDialogFragment dialog) {
                        //Simply Dismiss the dialog
                        dialog.dismiss();
                    }
                });
                Log.i(TAG, "Showing dialog..");
                dialog.show(getFragmentManager(), "Server Disabled Dialog");
                Log.w(TAG, "Shown Server Disable Dialog");
            } else { // No wifi

                Log.i(TAG, "No wifi.");

                args.putInt("title", R.string.str_wifi_disabled_dlg_title);
                args.putString("message", getString(R.string.warning));
                args.putInt("doPositiveString", R.string.str_wifi_settings);
                args.putInt("doNegativeString", R.string.str_cancel);
                args.putInt("icon", R.drawable.ic_flinger_error);

                // The positive button tries the tether settings screen by explicit component, then
                // the Wi-Fi settings, then the wireless settings. The dialog is dismissed only
                // when the first attempt succeeds.
                final MyDialogFragment dialog = MyDialogFragment.newInstance(mContext, args, new MyDialogFragment.DialogCallback() {
                    @Override
                    public void doPositive(MyDialogFragment dialog) {

                        try { //Try to open the tethering settings
                            Intent setPkg = new Intent();
                            setPkg.setAction(Intent.ACTION_MAIN);
                            ComponentName com = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                            setPkg.setComponent(com);
                            startActivity(setPkg);
                            dialog.dismiss();
                        } catch (Exception e) {
                            try { //Open basic Setting page
                                FlingsFragment.this.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                            } catch (Exception e2) { //If that (basic settings page) also fails.

                                FlingsFragment.this.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
                            }
                        }
                    }

                    @Override
                    public void doNegative(MyDialogFragment dialog) {
                        dialog.dismiss();
                    }
                });
                Log.i(TAG, "Showing dialog..");
                // Not cancelable, so only its buttons close it.
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "Wifi Disabled Dialog");
                Log.w(TAG, "Shown Wifi Disabled Dialog");
            }

            sUpdatingState = false;
            //Release the lock
        }

    }

    private void showWifiDataWarn() {

        Log.d(TAG, "Show wifi data warn");
        // Set before the dialog is built, so a repeated updateState within the next 500 ms does
        // not open a second warning.
        sDataWarningShown = true; //Show once.

        Bundle args = new Bundle();

        args.putInt("title", R.string.str_wifi_data_warn_title);
        args.putString("message", getString(R.string.str_wifi_data_warn_desc));
        args.putInt("doPositiveString", R.string.str_allow);
        args.putInt("doNegativeString", R.string.str_no);
        args.putInt("icon", R.drawable.ic_flinger_error);

        // The dialog fragment receives these two extra strings along with the title, message,
        // button texts and icon.
        args.putString("do_positive", "dismiss");
        args.putString("do_negative", "disable_wifi_data");

        final MyDialogFragment dialog = MyDialogFragment.newInstance(mContext, args, new MyDialogFragment.DialogCallback() {
            @Override
            public void doPositive(MyDialogFragment dialog) {
                dialog.dismiss();
            }

            @Override
            public void doNegative(MyDialogFragment dialog) {

                // Tries, in order, to turn mobile data off through the application, to open the
                // mobile-connections settings component, and to open the data roaming settings. A
                // toast appears only if all three fail, and the dialog is dismissed only on the
                // third path.
                try { //Turn mobile data off directly first
                    ThirdEyeApplication.getInstance().setMobileData(false);

                } catch (Exception e) {
                    try {
                        Intent setPkg = new Intent();
                        setPkg.setAction(Intent.ACTION_MAIN);
                        ComponentName com = new ComponentName("com.android.settings", "com.android.settings.MobileConnections");
                        setPkg.setComponent(com);
                        startActivityForResult(setPkg, 0);
                    } catch (Exception ex) {
                        try {
                            FlingsFragment.this.startActivityForResult(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS), 0);
                            dialog.dismiss();
                        } catch (Exception fail) {
                            Toast.makeText(mContext, "Failed to disable Wifi Data. Please disable it from your device settings", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            }
        });
        Log.i(TAG, "Showing data warn dialog...");
        // Unlike the no-Wi-Fi dialog, this one can be dismissed with back or an outside touch.
        dialog.setCancelable(true);

        // This check is posted before show() and runs 500 ms later, after the dialog transaction
        // has had time to commit. If the dialog is not visible by then, sDataWarningShown is cleared
        // so the next updateState can show the warning again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isVisible()) {
                    sDataWarningShown = true; //Show once.
                } else {
                    sDataWarningShown = false;//Show next time.
                }
            }
        }, 500);

        // Shown under its own tag, which the dialog clean-up in updateState does not look for.
        dialog.show(getFragmentManager(), "Disable Wifi Data Dialog");
        Log.w(TAG, "Shown Disable Wifi Data Dialog");
    }

    /**
     * Show the dialog containing the URL to download resource.
     */
    public synchronized void showFlingerDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.str_sharing_dlg_title);

        String s = mContext.getString(R.string.str_file_ready_for_download);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // If no http port has been stored, BkssHttpServer.TEMP_PORT is used. A non-numeric stored
        // value makes parseInt throw NumberFormatException.
        Integer p = Integer.parseInt(sp.getString("http_port", String.valueOf(BkssHttpServer.TEMP_PORT)));

        s = s + ":<html><body><u><b>" +
                " http://" + ThirdEyeApplication.getInstance().getIpAddress() +
                " : " + p +
                "</b>" +
                "</u>" +
                "</body></html>";

        // A plain TextView carries the HTML-rendered text, since the builder's own message would
        // not be set here.
        TextView tv = new TextView(getContext());

        tv.setText(Html.fromHtml(s));
        dialog.setView(tv);

        dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Log.i(TAG, "Showing dialog..");
        dialog.create().show();
        Log.w(TAG, "Shown Sharing Dialog - http");
    }

    /**
     * Shows the options when an item is long clicked
     *
     * @param pos : the position of the item clicked
     */
    private void showLongClickOptions(final int pos) {
        // pos is already an adapter position, because the long-click listener set in onViewCreated
        // subtracted 1 for the header.
        final AlertDialog.Builder choice = new AlertDialog.Builder(getActivity());
        choice.setTitle(R.string.str_item_options);

        final ArrayAdapter<String> opt = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);

        opt.add(getString(R.string.str_opt_remove));
        opt.add(getString(R.string.str_opt_info));
        opt.add(getString(R.string.str_opt_status));

        choice.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        choice.setAdapter(opt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int option) {
                // The option order is remove, info, status, so option 0, 1 and 2 follow the order of
                // the opt.add calls above.
                if (option == 0) {
                    AlertDialog.Builder dlg_inner = new AlertDialog.Builder(getActivity());

                    dlg_inner.setMessage(R.string.str_confirm_remove);
                    dlg_inner.setTitle(R.string.str_remove_item);

                    dlg_inner.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dia, int which) {
                            // The item is looked up again when the user confirms, using pos as
                            // captured when the menu opened. It is removed only if the manager
                            // still holds that key, and the list is then refreshed.
                            if (FlingsManager.getInstance().getFiles().containsKey(mAdapter.getFlingerItem(pos))) {
                                FlingsManager.getInstance().removeItem(mAdapter.getFlingerItem(pos));
                                FlingsFragment.this.updateAdapter();
                            }
                            dia.dismiss();
                        }
                    });
                    dlg_inner.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dia, int which) {
                            dia.dismiss();
                        }
                    });

                    dlg_inner.show();
                } else if (option == 1) {
                    // If the item is no longer in the manager's map, choosing Info shows nothing.
                    if (FlingsManager.getInstance().getFiles().containsKey(mAdapter.getFlingerItem(pos))) {
                        Bundle bnd = FlingsManager.getInstance().getFiles().get(mAdapter.getFlingerItem(pos));
                        String nme, pth, fsz, tme;

                        // The filename, filepath, filesize and timeadded values from the item's
                        // bundle become HTML paragraphs in one message.
                        nme = "<p style='font-size:12'><b>NAME</b> : <i>" + bnd.getString("filename") + "</i></p><";
                        pth = "<p style='font-size:12'><b>LOCATION</b> : <i>" + bnd.getString("filepath") + "</i></p>";
                        fsz = "<p style='font-size:12'><b>SIZE</b> : <i>" + bnd.getString("filesize") + "</i></p>";
                        tme = "<p style='font-size:12'><b>WAS SHARED AT</b> : <i>" + bnd.getString("timeadded") + "</i></p>";

                        AlertDialog.Builder dlg_inner = new AlertDialog.Builder(getActivity());
                        dlg_inner.setMessage(Html.fromHtml("<html><body>" + nme + pth + fsz + tme + "</body></html>"));
                        dlg_inner.setTitle(R.string.str_opt_info);

                        dlg_inner.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dia, int which) {
                                dia.dismiss();
                            }
                        });

                        dlg_inner.show();
                    }
                } else if (option == 2) {
                    // The status choice shows a fixed waiting message with an OK button and
                    // nothing else.
                    AlertDialog.Builder dlg_inner = new AlertDialog.Builder(getActivity());

                    String s = "Retreiving status. Please wait....";
                    dlg_inner.setMessage(s);
                    dlg_inner.setTitle(getString(R.string.str_opt_status));

                    dlg_inner.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dia, int which) {
                            dia.dismiss();
                        }
                    });

                    dlg_inner.show();
                }
            }
        });

        choice.show();
    }

    /**
     * Show the options when the item in the list is clicked once
     *
     * @param pos : position of item clicked
     */
    private void showItemClickOptions(final int pos) {
        Log.v(TAG, "Show item at : " + pos);
        // pos is a list position, so 1 is subtracted for the header row. The item's bundle is
        // looked up in the manager's map, keyed by the adapter's item.
        Bundle bnd = FlingsManager.getInstance().getFiles().get(mAdapter.getFlingerItem(pos - 1));
        Intent intent = null;

        Log.d(TAG, "Pos : " + (pos - 1) + ", item :" + mAdapter.getFlingerItem(pos - 1));
        // Building intent by type of content
        if (bnd.getString("fileType").equals("image")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mAdapter.getFlingerItem(pos - 1), "image/*");
        } else if (bnd.getString("fileType").equals("audio")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mAdapter.getFlingerItem(pos - 1), "audio/*");
        } else if (bnd.getString("fileType").equals("text")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mAdapter.getFlingerItem(pos - 1), "text/*");
        } else if (bnd.getString("fileType").equals("html")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mAdapter.getFlingerItem(pos - 1), "text/html");
        } else if (bnd.getString("fileType").equals("xml")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mAdapter.getFlingerItem(pos - 1), "text/xml");
        } else if (bnd.getString("fileType").equals("pdf")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mAdapter.getFlingerItem(pos - 1), "application/pdf");
        } else if (bnd.getString("fileType").equals("video")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mAdapter.getFlingerItem(pos - 1), "video/*");
        } else {
            Toast.makeText(mContext, "This file cannot be viewed in this device", Toast.LENGTH_LONG).show();
            return;
        }
        // If no installed app handles the MIME type, the ActivityNotFoundException is caught and a
        // toast shows instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "No Application which can view this file was found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every add, remove and iteration locks on the list itself, so registration from another
     * thread cannot interleave with postMessage.
     */
    protected LinkedList<CallbackListener> mListeners = new LinkedList<CallbackListener>();

    public void addCallbackListener(CallbackListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeCallbackListener(CallbackListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Each listener's setActiveHeight gets the count while the lock is held. A listener that adds
     * or removes a listener during this call, on the same thread, changes the list mid-iteration
     * and gets a ConcurrentModificationException.
     */
    protected void postMessage(int cnt) {
        synchronized (mListeners) {
            if (mListeners.size() > 0) {
                for (CallbackListener cl : mListeners) {
                    cl.setActiveHeight(cnt);
                }
            }
        }
    }


    /**
     * Receives the number of items in the list
     */
    public interface CallbackListener {
        /**
         * Called when the list is refreshed.
         */
        public void setActiveHeight(int cnt);
    }
}

/*
 * Shows one status line on a tablet screen that tells whether the bound HTTP server has HTTP or
 * HTTPS enabled, whether it is streaming, and whether a Wi-Fi connection or local address is
 * present. While the fragment is resumed it binds to the server service and listens for network
 * state broadcasts. The binding callback and each broadcast call update, which moves to the UI
 * thread and ends in streamingState, where the text and pulse animation are set. The server
 * reference, the status TextView and the animation are instance state prepared in onCreate,
 * onCreateView and the binding callback, so update depends on them being in place first.
 */
package com.telrevan.android.thirdeye.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevan.android.api.CustomHttpServer;
import com.telrevan.android.http.BkssHttpServer;
import com.telrevan.android.thirdeye.ThirdEyeApplication;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.utils.Utilities;

public class TabletFragment extends Fragment {

    public static final String TAG = "TabletFragment";

    /**
     * State codes passed to streamingState; each one selects a fixed combination of status text
     * and animation.
     */
    private static final int STATE_NOT_STREAMING = 0;
    private static final int STATE_STREAMING = 1;
    private static final int STATE_NO_WIFI = 2;
    /**
     * Held statically, so it outlives a single fragment instance; onCreateView detaches it from
     * its old parent before replacing it.
     */
    private static View rootView;
    private LinearLayout mStreaming_layout;
    private Animation mPulseAnimation;
    private ThirdEyeApplication mApplication;

    private final Handler mHandler = new Handler();
    private CustomHttpServer mHttpServer;

    // TextView showing the server, Wi-Fi and streaming status
    private TextView mSignWifi;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached so the Wi-Fi checks and the animation loading can use the application context
        // instead of the activity.
        mApplication = (ThirdEyeApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view left over from an earlier instance may still be attached to its old container, so
        // it is removed from that parent before a fresh layout is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // With attachToRoot false the container only supplies layout parameters, and the
            // fragment manager adds the returned view itself.
            rootView = inflater.inflate(R.layout.main, container, false);
        } catch (InflateException e) {

        }
        // Used by streamingState for the no-Wi-Fi warning and by the disabled-server branches to
        // pulse the status text.
        mPulseAnimation = AnimationUtils.loadAnimation(mApplication.getApplicationContext(), R.anim.swing);
        mSignWifi = (TextView) rootView.findViewById(R.id.advice);
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reverses what onResume set up, so the two must stay paired: unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mWifiStateReceiver);
        getActivity().unbindService(mHttpServiceConnection);
        // A final refresh that uses the server reference from the last binding, since nothing here
        // sets mHttpServer back to null.
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bind to the HTTP server and listen for Wi-Fi state changes while visible
        getActivity().bindService(new Intent(getActivity(), CustomHttpServer.class),mHttpServiceConnection,Context.BIND_AUTO_CREATE);
        // Only NETWORK_STATE_CHANGED_ACTION broadcasts reach mWifiStateReceiver, so each Wi-Fi
        // connect or disconnect triggers an update.
        getActivity().registerReceiver(mWifiStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Binds to the HttpServer and refreshes the view once connected
     */
    private final ServiceConnection mHttpServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to BkssHttpServer.LocalBinder and the service it returns to
            // CustomHttpServer, so the service bound in onResume must hand out that binder type.
            mHttpServer = (CustomHttpServer) ((BkssHttpServer.LocalBinder) service).getService();
            update();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Top level method for updating the view either to ask the user to enable the Wifi
     * or to warn the user that the server is disabled.
     * The update is run on the UI thread.
     */
    public void update() {
        // runOnUiThread runs the Runnable at once when called on the UI thread and posts it
        // otherwise, so update can be called from the binding callback, the receiver or onPause.
        getActivity().runOnUiThread(new Runnable(){
            public void run() {
                // Until the service connection has fired, mHttpServer is null and the status line
                // keeps its current content.
                if (mHttpServer != null) {
                    if (!mHttpServer.isHttpEnabled() && !mHttpServer.isHttpsEnabled()) {
                        mSignWifi.setText(R.string.str_server_disabled);
                    } else {

                        // The server is enabled; refresh the status
                        if (mHttpServer.isStreaming()){
                            // Both helpers below repeat the streaming and Wi-Fi checks, so
                            // updateWebInfo, which runs last, decides the final text. For example,
                            // with HTTP enabled, no stream and a Wi-Fi network id of 3, both reach
                            // STATE_NOT_STREAMING and the line reads "Connected.".
                            streamingState(STATE_STREAMING);
                        }
                        updateStreamInfo();
                        updateWebInfo();
                    }
                }
            }
        });
    }

    /**
     * Updates the views when the state is changed
     * @param state the state to switch to
     */
    private void streamingState(int state) {
        if (state == STATE_NOT_STREAMING) {
            mSignWifi.clearAnimation();
            // Clearing the animation stops any pulse left over from the no-Wi-Fi or
            // disabled-server state.
            mSignWifi.setText("Connected.");
        } else if (state == STATE_STREAMING) {
            mSignWifi.clearAnimation();
            mSignWifi.setText("Streaming");
        } else if (state == STATE_NO_WIFI) {
            mSignWifi.setText(R.string.warning);
            // Made visible explicitly so the warning shows even if the TextView was hidden.
            mSignWifi.setVisibility(View.VISIBLE);
            mSignWifi.startAnimation(mPulseAnimation);
        }
    }

    /**
     * Applies the same decision as updateStreamInfo, except that the disabled branch leaves the
     * text colour unchanged.
     */
    private void updateWebInfo(){
        if (mHttpServer != null) {
            if (!mHttpServer.isHttpEnabled() && !mHttpServer.isHttpsEnabled()) {

                mSignWifi.setText(getResources().getString(R.string.str_http_https_disabled));
                mSignWifi.startAnimation(mPulseAnimation);
            } else {

                if (!mHttpServer.isStreaming()) {

                    // Get wifi status
                    final WifiManager wifiManager = (WifiManager) mApplication.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // getNetworkId returns -1 when the device is not associated with a network; a
                    // non-null result from Utilities.getLocalIpAddress(true) also counts, so
                    // either condition suppresses the warning.
                    if ((wifiInfo != null && wifiInfo.getNetworkId() > -1)
                            || (Utilities.getLocalIpAddress(true) != null))

                        // There is Wifi; no warning
                        streamingState(STATE_NOT_STREAMING);

                    else {

                        // The streaming server is not started and wifi is disconnected
                        streamingState(STATE_NO_WIFI);
                    }
                } else {

                    streamingState(STATE_STREAMING);
                }
            }
        }
    }

    /**
     * When both protocols are off it shows the disabled message, pulsing and in red; otherwise it
     * picks a streaming, connected or no-Wi-Fi state in the same way as updateWebInfo.
     */
    private void updateStreamInfo() {
        if (mHttpServer != null) {

            if (!mHttpServer.isHttpEnabled() && !mHttpServer.isHttpsEnabled()) {

                mSignWifi.setText(getResources().getString(R.string.str_http_https_disabled));
                mSignWifi.startAnimation(mPulseAnimation);
                mSignWifi.setTextColor(getResources().getColor(R.color.red_color));
            } else {

                if (!mHttpServer.isStreaming()) {

                    // Get wifi status
                    final WifiManager wifiManager = (WifiManager) mApplication.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if ((wifiInfo != null && wifiInfo.getNetworkId() > -1)
                            || (Utilities.getLocalIpAddress(true) != null))

                        // There is Wifi; no warning
                        streamingState(STATE_NOT_STREAMING);

                    else {

                        // The streaming server is not started and wifi is disconnected
                        streamingState(STATE_NO_WIFI);
                    }
                } else {

                    streamingState(STATE_STREAMING);
                }
            }
        }
    }

    /** Refreshes the view on Wi-Fi state changes **/
    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the check that the registered filter already makes, so the receiver stays
            // correct even if it is later registered for more actions.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
                update();
        }
    };

    private final Runnable mUpdateBitrate = new Runnable() {
        public void run() {
        }
    };
}

/*
 * Shows one status line whose text, colour and pulse animation reflect the local HTTP streaming
 * server and the Wi-Fi connection. While resumed, the fragment binds to CustomHttpServer and
 * listens for network-state broadcasts. Both the bind callback and each broadcast call update,
 * which moves to the UI thread and picks a state from the server flags and the Wi-Fi info. update
 * runs updateStreamInfo and then updateWebInfo, so the text that updateWebInfo sets is what stays
 * on screen. The inflated root view is held in a static field and reused across instances.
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

public class HandsetFragment extends Fragment {

	public final static String TAG = "HandsetFragment";

	private Animation mPulseAnimation;
	private TextView mSignWifi;
	/**
	 * Codes accepted by streamingState; any other value leaves the status line unchanged.
	 */
	private static final int STATE_NOT_STREAMING = 0;
	private static final int STATE_STREAMING = 1;
	private static final int STATE_NO_WIFI = 2;
	/**
	 * Static, so it outlives this fragment instance; onCreateView detaches it from its old parent
	 * before replacing it.
	 */
	private static View rootView;
	private LinearLayout mStreaming_layout;
	private ThirdEyeApplication mApplication;
	private CustomHttpServer mHttpServer;
	private final Handler mHandler = new Handler();

	private final ServiceConnection mHttpServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// Unwraps the bound service's binder to reach the server, and update then shows its
			// current flags at once.
			mHttpServer = (CustomHttpServer) ((BkssHttpServer.LocalBinder) service)
					.getService();
			update();
		}

		public void onServiceDisconnected(final ComponentName name) {
		}

	};

	private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				update();
			}
		}
	};

	private final Runnable mUpdateBitrate = new Runnable() {

		@Override
		public void run() {
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (ThirdEyeApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		if (rootView != null) {
			// A view can have only one parent, so the old root is removed from its container
			// before a new one is inflated.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}

		try {
			rootView = inflater.inflate(R.layout.main, container, false);
		} catch (InflateException e) {
		}
		// mApplication is set in onCreate, which runs before onCreateView, so the context is
		// available here.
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
		// Pairs with the registration and binding done in onResume.
		getActivity().unregisterReceiver(mWifiStateReceiver);
		getActivity().unbindService(mHttpServiceConnection);
		// mHttpServer is not cleared on unbind, so this refresh still reads the last server
		// obtained.
		update();
	}

	@Override
	public void onResume() {
		super.onResume();
		// BIND_AUTO_CREATE starts the service if needed. mHttpServer is set only once
		// onServiceConnected fires, so until then update sees null and changes nothing.
		getActivity().bindService(new Intent(getActivity(), CustomHttpServer.class),
				mHttpServiceConnection, Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(mWifiStateReceiver,
				new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	public void update() {
		// Called from the service and broadcast callbacks, so views are touched only on the UI
		// thread; getActivity must be non-null, meaning the fragment is still attached.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (mHttpServer != null) {

					// Both protocols being off takes priority over every other state.
					if (!(mHttpServer.isHttpEnabled() || mHttpServer
							.isHttpsEnabled())) {
						mSignWifi.setText(R.string.str_server_disabled);
					} else {

						if (mHttpServer.isStreaming()) {
							streamingState(STATE_STREAMING);
						}

						// Example: while streaming, streamingState(STREAMING) runs here and both
						// helpers set "Streaming" again. When not streaming on a Wi-Fi network
						// with id 3, both helpers end in "Connected.".
						updateStreamInfo();
						updateWebInfo();
					}
				}
			}
		});
	}

	/**
	 * Only the no-Wi-Fi state starts the pulse and forces the view visible; the other two stop any
	 * running pulse.
	 */
	private void streamingState(final int state) {
		if (state == STATE_NOT_STREAMING) {
			mSignWifi.clearAnimation();
			mSignWifi.setText("Connected.");
		} else if (state == STATE_STREAMING) {
			mSignWifi.clearAnimation();
			mSignWifi.setText("Streaming");
		} else if (state == STATE_NO_WIFI) {
			mSignWifi.setText(R.string.warning);
			mSignWifi.setVisibility(View.VISIBLE);
			mSignWifi.startAnimation(mPulseAnimation);
		}

	}


	private void updateWebInfo() {
		if (mHttpServer != null) {
			if (!(mHttpServer.isHttpEnabled() || mHttpServer.isHttpsEnabled())) {
				mSignWifi.setText(getResources().getString(
						R.string.str_http_https_disabled));
				mSignWifi.startAnimation(mPulseAnimation);
			} else if (!mHttpServer.isStreaming()) {
				WifiManager wifiManager = (WifiManager) mApplication
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				// No Wi-Fi is reported only when there is no Wi-Fi network (null info or id -1)
				// and no local address is found either; a local address alone counts as connected.
				if ((wifiInfo == null || wifiInfo.getNetworkId() <= -1)
						&& Utilities.getLocalIpAddress(true) == null) {

					streamingState(STATE_NO_WIFI);

				} else {
					streamingState(STATE_NOT_STREAMING);
				}
			} else {
				streamingState(STATE_STREAMING);
			}
		}
	}

	private void updateStreamInfo() {
		if (mHttpServer != null) {
			if (!(mHttpServer.isHttpEnabled() || mHttpServer.isHttpsEnabled())) {
				mSignWifi.setText(getResources().getString(
						R.string.str_http_https_disabled));
				mSignWifi.startAnimation(mPulseAnimation);
				// Unlike updateWebInfo, this also turns the text red; no code in this class sets
				// the colour back.
				mSignWifi.setTextColor(getResources().getColor(R.color.red_color));
			} else if (!mHttpServer.isStreaming()) {
				WifiManager wifiManager = (WifiManager) mApplication
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				if ((wifiInfo == null || wifiInfo.getNetworkId() <= -1)
						&& Utilities.getLocalIpAddress(true) == null) {

					streamingState(STATE_NO_WIFI);

				} else {
					streamingState(STATE_NOT_STREAMING);
				}
			} else {
				streamingState(STATE_STREAMING);
			}

		}
	}


}

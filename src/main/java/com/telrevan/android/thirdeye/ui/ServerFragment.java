/*
 * Shows whether the bound HTTP/HTTPS server is enabled, the addresses and ports it answers on,
 * whether the configured home page exists, whether it is streaming, and the live bitrate. onResume
 * binds to CustomHttpServer and registers for Wi-Fi network-state broadcasts, and both routes call
 * update(). update() moves to the UI thread and drives displayIpAddress, updateWebInfo and
 * updateStreamInfo, which feed the two streamingState overloads that switch layouts. When a state
 * needs a bitrate, mUpdateBitrate is posted and reposts itself every second while the server
 * streams; onPause removes it, unregisters the receiver and unbinds. mHttpServer is set only once
 * the binding connects, which is after onCreateView has filled the view fields.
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
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import java.io.File;
import java.util.Locale;

/**
 * Fragment showing the state of the HTTP/HTTPS server.
 */
public class ServerFragment extends Fragment {

	public static final String TAG = "ServerFragment";

	/**
	 * A no-argument Handler is tied to the Looper of the thread that constructs the fragment.
	 * mUpdateBitrate writes to views through it, so that thread must be the UI thread.
	 */
	private Handler mHandler = new Handler();

	
	private LinearLayout mInformation_layout;
	private LinearLayout mStreaming_layout;
	private Animation mPulseAnimation;
	private ThirdEyeApplication mApplication;
	private TextView mSignWifi;
	private LinearLayout mStreamStateLayout;
	private LinearLayout mWebLayout;
	private TextView mStreamState, mInfo;
	private TextView mWebServingState;
	private TextView mWebUrl;
	private TextView mWebServingStateInfo;
	
	// Used to update bitrate.
	private CustomHttpServer mHttpServer;
	private LinearLayout mBitrateLayout;
	private TextView mTextBitrate;

	/**
	 * Codes shared by both streamingState overloads and passed from the update helpers.
	 */
	private static final int STATE_NOT_STREAMING = 0;
	private static final int STATE_STREAMING = 1;
	private static final int STATE_NO_WIFI = 2;
	
	private static View rootView;
	
	
	// IP Address are displayed here for streaming.
	private TextView mHttpServerAddr, mHttpsServerAddr, mHttpServerDesc,
				mHttpsServerDesc;
	
	/**
	 * Casts the binder to BkssHttpServer.LocalBinder and the service to CustomHttpServer.
	 * onServiceDisconnected leaves mHttpServer as it was.
	 */
	private final ServiceConnection mHttpServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mHttpServer = (CustomHttpServer) ((BkssHttpServer.LocalBinder) service).getService();
			update();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}

	};

	/**
	 * Only NETWORK_STATE_CHANGED_ACTION triggers a refresh, which is also the only action in the
	 * filter used in onResume.
	 */
	private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				update();
			}
		}

	};


	/**
	 * Stops itself: once the server is gone or no longer streaming, it writes "0 kbps" and does
	 * not post again.
	 */
	private final Runnable mUpdateBitrate = new Runnable() {

		@Override
		public void run() {
			if (mHttpServer != null
					&& mHttpServer.isStreaming()) {
				long bitrate = 0;
				
					bitrate += mHttpServer != null ? mHttpServer
							.getBitrate() : 0;
				
				// Integer division gives whole kbps; for example, 256000 becomes "256 kbps" and
				// 1999 becomes "1 kbps".
				mTextBitrate.setText(bitrate / 1000 + " kbps");
				mHandler.postDelayed(mUpdateBitrate, 1000);
			} else {
				mTextBitrate.setText("0 kbps");
			}
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity's Application must be a ThirdEyeApplication; onCreateView and the
		// Wi-Fi lookups use this field.
		mApplication = ((ThirdEyeApplication) getActivity()
				.getApplication());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i(TAG, "OnViewCreated...");
		getView().setBackgroundDrawable(getResources().getDrawable(R.color.theme_color));
		// setPadding takes pixels, not density-independent units.
		getView().setPadding(5, 10, 5, 10);
		
		
    }

	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View rootView = inflater.inflate(R.layout.server, container, false);
		mHttpServerAddr = (TextView) rootView
				.findViewById(R.id.http_stream_address);
		mHttpsServerAddr = (TextView) rootView
				.findViewById(R.id.https_stream_address);
		mHttpServerDesc = (TextView) rootView
				.findViewById(R.id.http_stream_description);
		mHttpsServerDesc = (TextView) rootView
				.findViewById(R.id.https_stream_description);
		mStreaming_layout = (LinearLayout) rootView
				.findViewById(R.id.layout_streaming);
		mInformation_layout = (LinearLayout) rootView
				.findViewById(R.id.information);
		// One Animation instance is shared by every view that later calls startAnimation with it.
		mPulseAnimation = AnimationUtils.loadAnimation(mApplication
				.getApplicationContext(), R.anim.swing);
		mSignWifi = (TextView) rootView.findViewById(R.id.advice);
		
		mWebLayout =(LinearLayout) rootView.findViewById(R.id.web_stream_layout);
		
		mStreamStateLayout = (LinearLayout) rootView.findViewById(
				R.id.stream_state_layout);
		mStreamState = (TextView) rootView.findViewById(
				R.id.stream_state);
		mInfo = (TextView) rootView.findViewById(R.id.stream_info);
		
		mTextBitrate = (TextView) rootView.findViewById(R.id.bitrate);
		
		mWebUrl = (TextView) rootView.findViewById(R.id.web_url);
		mBitrateLayout = (LinearLayout) rootView.findViewById(R.id.bitrate_layout);
		
		
		mWebServingState = (TextView) rootView.findViewById(
				R.id.web_host_state);
		mWebServingStateInfo = (TextView) rootView.findViewById(R.id.web_host_state_info);
		return rootView;
	}

	

	@Override
	public void onStart() {
		super.onStart();
	}
	

	@Override
	public void onPause() {
		super.onPause();
				// onPause runs on the UI thread, so runOnUiThread inside update() executes at
				// once. Any bitrate post it makes is then cleared by the removeCallbacks that
				// follows.
				update();
		// The bitrate loop stops here; onResume's binding runs update(), which starts it again.
		mHandler.removeCallbacks(mUpdateBitrate);

		// These calls pair with onResume's register and bind. Unregistering a receiver that is not
		// registered throws IllegalArgumentException, so every pause must follow a matching
		// resume.
		getActivity().unregisterReceiver(mWifiStateReceiver);
		getActivity().unbindService(mHttpServiceConnection);
	}

	@Override
	public void onResume() {
		super.onResume();
		// BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later and
		// runs update() once mHttpServer is set.
		getActivity().bindService(new Intent(getActivity(),
				CustomHttpServer.class), mHttpServiceConnection,
				Context.BIND_AUTO_CREATE);
		getActivity().registerReceiver(
				mWifiStateReceiver,
				new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	/**
	 * getActivity() must be non-null, so this may only run while the fragment is attached.
	 */
	public void update() {
		// Make sure this is done on UI thread. This can be run from
		// non UI threads
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// When both protocols are off, the info layout is shown and the early return also
				// skips updateWebInfo and updateStreamInfo below.
				if ((mHttpServerDesc != null || mHttpsServerDesc != null)
						&& mHttpServer != null) {
					if (!mHttpServer.isHttpEnabled()
							&& !mHttpServer.isHttpsEnabled()) {
						mInformation_layout.setVisibility(View.VISIBLE);
						mStreaming_layout.setVisibility(View.GONE);
						return;
					}
					// One Server might be enabled,
					if (!mHttpServer.isHttpEnabled()) {
						mHttpsServerDesc.setVisibility(View.GONE);
						mHttpServerAddr.setVisibility(View.GONE);
					} else {
						mHttpServerDesc
								.setText(R.string.web_address);
						mHttpServerDesc.setVisibility(View.VISIBLE);
						mHttpServerAddr.setVisibility(View.VISIBLE);
					}
					if (!mHttpServer.isHttpsEnabled()) {
						mHttpsServerDesc.setVisibility(View.GONE);
						mHttpsServerAddr.setVisibility(View.GONE);
					} else {
						if (!mHttpServer.isHttpEnabled()) {
							mHttpsServerDesc.setVisibility(View.GONE);
							mHttpServerDesc
									.setText(R.string.web_address);
							mHttpServerDesc.setVisibility(View.VISIBLE);
							mHttpsServerAddr.setVisibility(View.VISIBLE);
						} else {
							mHttpServerDesc
									.setText(R.string.web_address);
							mHttpsServerDesc.setText(R.string.str_or);
							mHttpsServerDesc.setVisibility(View.VISIBLE);
							mHttpsServerAddr.setVisibility(View.VISIBLE);
						}
					}
					// When not streaming, displayIpAddress(true) also picks the NOT_STREAMING or
					// NO_WIFI layout. When streaming, streamingState(STATE_STREAMING) calls
					// displayIpAddress(false) to refresh the addresses without changing state.
					if (!mHttpServer.isStreaming()) {
						displayIpAddress(true);
					} else {
						streamingState(STATE_STREAMING);
					}
				}
				updateWebInfo();
				updateStreamInfo();
			}
			
		});
		
	}

	private void displayIpAddress(boolean updateState) {
		WifiManager wifiManager = (WifiManager) mApplication.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// getNetworkId() is -1 when there is no current Wi-Fi network; then the address comes from
		// Utilities.getLocalIpAddress(true) instead.
		if (info != null && info.getNetworkId() > -1) {
			int ipAddress = info.getIpAddress();
			// getIpAddress() keeps the first octet in the low byte. For example, 0x0101A8C0 gives
			// 192.168.1.1. Each & 0xff also strips the sign extension that >> adds when the top
			// octet is 128 or more.
			String ip = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
					(ipAddress & 0xff), (ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
			mHttpServerAddr.setText("http://");
			mHttpServerAddr.append(ip);
			mHttpServerAddr.append(":" + mHttpServer.getHttpPort());
			mHttpsServerAddr.setText("https://");
			mHttpsServerAddr.append(ip);
			mHttpsServerAddr.append(":" + mHttpServer.getHttpsPort());
			if(updateState)
			streamingState(STATE_NOT_STREAMING);
		} else {
			String ipaddress = Utilities.getLocalIpAddress(true);
			if (ipaddress != null) {
				
				// In this fallback, the HTTP address view shows an https URL when only HTTPS is
				// enabled, and an http URL in every other case.
				if (mHttpServer.isHttpsEnabled() && mHttpServer.isHttpEnabled() ) {
					mHttpServerAddr.setText("http://" + ipaddress);
					mHttpServerAddr.append(":"+mHttpServer.getHttpPort());
				} else if(!mHttpServer.isHttpEnabled() && mHttpServer.isHttpsEnabled()) {
					mHttpServerAddr.setText("https://" + ipaddress);
					mHttpServerAddr.append(":"+mHttpServer.getHttpsPort());
				} 
				else {
					mHttpServerAddr.setText("http://" + ipaddress);
					mHttpServerAddr.append(":"+mHttpServer.getHttpPort());
				}
				
				
				mHttpsServerAddr.setText("https://");
				mHttpsServerAddr.append(ipaddress);
				mHttpsServerAddr.append(":"+mHttpServer.getHttpsPort());
				if(updateState)
				streamingState(STATE_NOT_STREAMING);
			} else {
				// Unlike the other outcomes, NO_WIFI is applied even when updateState is false.
				streamingState(STATE_NO_WIFI);
			}			
		}
	}
	/**
	 * NOT_STREAMING and STREAMING set the same visibilities, and STREAMING also refreshes the
	 * addresses. The recursion ends because displayIpAddress(false) calls back only with NO_WIFI.
	 * Any other value changes nothing.
	 */
	private void streamingState(int value) {

		if (value == STATE_NOT_STREAMING) {
			mStreaming_layout.clearAnimation();
			mStreaming_layout.setVisibility(View.GONE);
			mInformation_layout.setVisibility(View.VISIBLE);
			mSignWifi.setVisibility(View.GONE);
		} else if (value == STATE_STREAMING) {
			mStreaming_layout.clearAnimation();
			mStreaming_layout.setVisibility(View.GONE);
			mInformation_layout.setVisibility(View.VISIBLE);
			mSignWifi.setVisibility(View.GONE);
			displayIpAddress(false);
		} else if (value == STATE_NO_WIFI) {
			mStreaming_layout.clearAnimation();
			mStreaming_layout.setVisibility(View.GONE);
			mInformation_layout.setVisibility(View.GONE);
			mSignWifi.setVisibility(View.VISIBLE);
			mSignWifi.startAnimation(mPulseAnimation);

		}
	}
	
	/**
	 * Both protocols off shows the disabled message. Otherwise streaming wins; failing that, a
	 * Wi-Fi network or any local address means NOT_STREAMING, and neither means NO_WIFI.
	 */
	private void updateWebInfo() {
		if (mHttpServer != null) {
			if (!mHttpServer.isHttpEnabled() && !mHttpServer.isHttpsEnabled()) {

				mWebServingState.setVisibility(View.GONE);
				mWebServingStateInfo.setText(getResources().getString(
						R.string.str_http_https_disabled));
				mWebServingStateInfo.startAnimation(mPulseAnimation);
				
			}
			else
			{
				mWebLayout.setVisibility(View.VISIBLE);
				mWebServingState.setVisibility(View.VISIBLE);
				if (!mHttpServer.isStreaming()) {
					WifiManager wifiManager = (WifiManager) mApplication
							.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wifiManager.getConnectionInfo();
					if ((info != null && info.getNetworkId() > -1)
							|| Utilities.getLocalIpAddress(true) != null) {
						streamingState(1, STATE_NOT_STREAMING);
					} else {
						streamingState(1, STATE_NO_WIFI);
					}
				} else {
					streamingState(1, STATE_STREAMING);
				}
			}
		}
	}
	
	/**
	 * Makes the same three-way choice as updateWebInfo, but for the stream section, tagged 2.
	 */
	private void updateStreamInfo() {
		
		
		if (mHttpServer != null) {
			if (!mHttpServer.isHttpEnabled() && !mHttpServer.isHttpsEnabled()) {

				mStreamStateLayout.setVisibility(View.GONE);
				
				mInfo.setText(getResources().getString(
						R.string.str_http_https_disabled));
				mInfo.startAnimation(mPulseAnimation);
				mInfo.setTextColor(getResources().getColor(
						R.color.red_color));
			
			}
			else
			{
				if (!mHttpServer.isStreaming()) {
					WifiManager wifiManager = (WifiManager) mApplication
							.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wifiManager.getConnectionInfo();
					if ((info != null && info.getNetworkId() > -1)
							|| Utilities.getLocalIpAddress(true) != null) {
						streamingState(2, STATE_NOT_STREAMING);
					} else {
						streamingState(2, STATE_NO_WIFI);
					}
				} else {
					streamingState(2, STATE_STREAMING);
				}
			}
		}
	}
	
	// value 1 updates the web hosting info, value 2 the stream info
	private void streamingState(int value, int state) {

		// state is passed on to streamingState(int) at the end, so it must be one of the STATE_ values.
		boolean updateBitrate = false;
		// Case 1 joins the home_dir preference (default ROOT_STORAGE_PATH) and the home_page
		// preference (default index.html). A slash is added only if the directory lacks one, so
		// "/sdcard/www" becomes "/sdcard/www/index.html".
		switch(value) {
		case 1:
			
			
			
			if (state == STATE_NOT_STREAMING || state == STATE_STREAMING) {
				mWebLayout.setVisibility(View.VISIBLE);
				mWebServingState.setText(R.string.str_server_active);
				String homedir = PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString("home_dir", ThirdEyeApplication.getInstance().ROOT_STORAGE_PATH);
				
				 String homepage = PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString("home_page", "index.html");
				 StringBuilder sb = new StringBuilder();
				 sb.append(homedir);
				 if(!homedir.endsWith("/"))
				 {	
					 sb.append("/");
				 }
				 sb.append(homepage);
				 homedir = sb.toString();
				 Log.d(TAG, "HOME DIR = "+homedir);
				 File f = new File(homedir);
				 // Only an existing home page file enables the bitrate display and the URL.
				 if(f.exists())
				 {
					 mWebServingStateInfo.setText(getResources().getString(R.string.str_server_root) + "\n "+homedir);
					 updateBitrate = true;
					 if(!mHttpServer.isHttpsEnabled() && !mHttpServer.isHttpEnabled())
					 {
						 mWebUrl.setText("URL Not available.");
						
					 }
					 else
					 {
						 // parseInt throws NumberFormatException if the port preference is not
						 // numeric. With HTTPS alone, the URL takes its scheme and port.
						 boolean http = mHttpServer.isHttpEnabled();
						 Integer port = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity())
								.getString(http ? "http_port" : "https_port", String.valueOf(http ? BkssHttpServer.TEMP_PORT : BkssHttpServer.DEFAULT_HTTPS_PORT)));
						
						 mWebUrl.setText((http ? "http://" : "https://")+ThirdEyeApplication.getInstance().getIpAddress()+":"+port+"/home.htm");
					 }
					 mWebUrl.setVisibility(View.VISIBLE);
				 }
				 else
				 {
					//If home dir and home page is not set
					 String hDir = PreferenceManager.getDefaultSharedPreferences(getActivity())
								.getString("home_dir", ThirdEyeApplication.getInstance().ROOT_STORAGE_PATH);
					 String hPage = PreferenceManager.getDefaultSharedPreferences(getActivity())
							.getString("home_page", "index.html");
					 
					 // A missing file with both preferences still at their defaults counts as not
					 // set; any custom value that misses counts as an invalid home page.
					 if(hDir.equals(ThirdEyeApplication.getInstance().ROOT_STORAGE_PATH)
							 && hPage.equals("index.html"))
					 {
						
						mWebServingStateInfo.setText(getResources().getString(R.string.str_home_page_not_set));
						updateBitrate = false;
						mWebUrl.setVisibility(View.GONE);
						mSignWifi.setVisibility(View.GONE);
					 }
					 else
					 {
						 mWebServingStateInfo.setText(getResources().getString(R.string.str_invalid_home_page) + "\n"+
								 getResources().getString(R.string.str_not_serving));
						
						 updateBitrate = false;
						 mWebUrl.setVisibility(View.GONE);
					 }
				 }
			}
			else if(state == STATE_NO_WIFI) {
				// Without a network, the web layout is hidden and only the pulsing message
				// remains.
				mWebLayout.setVisibility(View.GONE);
				mWebServingStateInfo.setText(getResources().getString(R.string.str_wifi_disabled_dlg_msg));
				mWebServingStateInfo.startAnimation(mPulseAnimation);
				updateBitrate = false;
				mWebUrl.setVisibility(View.GONE);
			}
			break;
		// Case 2 sets the stream section; only STATE_STREAMING turns the bitrate on.
		case 2:
			if(state == STATE_NOT_STREAMING)
			{
				mInfo.clearAnimation();
				mStreamStateLayout.setVisibility(View.VISIBLE);
				mInfo.setText(getResources().getString(R.string.str_stream_not_started) + "\n" +
						getResources().getString(R.string.str_not_started));
				mInfo.setVisibility(View.VISIBLE);
				mStreamState.setText(getResources().getString(
						R.string.str_not_serving));
				
				updateBitrate = false;
			}
			else if(state == STATE_STREAMING)
			{
				// The last branch covers HTTP only, and also any other flag combination.
				if (mHttpServer.isHttpEnabled() && mHttpServer.isHttpsEnabled()) {
					mStreamStateLayout.setVisibility(View.VISIBLE);
					mStreamState.setText(getResources().getString(
								R.string.str_server_active));
					
					mInfo.setText(getResources().getString(R.string.str_streaming_http_n_https));
				}
				else if(mHttpServer.isHttpsEnabled())
				{
					mStreamStateLayout.setVisibility(View.VISIBLE);
					mStreamState.setText(getResources().getString(
								R.string.str_server_active));
					
					mInfo.setText(getResources().getString(R.string.str_streaming_https));
				}
				else
				{
					mStreamStateLayout.setVisibility(View.VISIBLE);
					mStreamState.setText(getResources().getString(
								R.string.str_server_active));
					mInfo.setText(getResources().getString(R.string.str_streaming_http));
				}
				mInfo.startAnimation(mPulseAnimation);
				mInfo.setTextColor(getResources().getColor(
								R.color.green_color));
				mInfo.setVisibility(View.VISIBLE);
				updateBitrate = true;
			}
			else if(state == STATE_NO_WIFI)
			{
				mStreamStateLayout.setVisibility(View.GONE);
				mInfo.setVisibility(View.VISIBLE);
				mInfo.setText(getResources().getString(R.string.str_wifi_disabled_dlg_msg));
				mInfo.startAnimation(mPulseAnimation);
				mInfo.setTextColor(getResources().getColor(
					R.color.light_blue_color));
				updateBitrate = false;
			}
			break;
			
		}
		// Runs after either case, so the shared layouts end in the state of the last call; within
		// update(), updateStreamInfo runs last.
		streamingState(state);
		if(updateBitrate)
		{
			mBitrateLayout.setVisibility(View.VISIBLE);
			// Each call that reaches this post starts another self-reposting run; removeCallbacks
			// in onPause clears every pending copy.
			mHandler.post(mUpdateBitrate);
		}
		else
		mBitrateLayout.setVisibility(View.GONE);
	}
}

/*
 * Hosts the camera preview surface and an overlay that reflects the server's streaming state.
 * onCreateView picks the tablet or handset SurfaceView and hands it to the SessionBuilder
 * singleton, and onActivityCreated creates a full wake lock. onResume acquires that lock and binds
 * CustomHttpServer, and onPause releases the lock and unbinds. When the service connects, update
 * shows or hides parts of the overlay based on the server's track flags.
 */
package com.telrevan.android.thirdeye.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrevan.android.api.CustomHttpServer;
import com.telrevan.android.http.BkssHttpServer;
import com.telrevan.android.streaming.SessionBuilder;
import com.telrevan.android.streaming.gl.SurfaceView;
import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.ThirdEyeApplication;
import com.telrevan.android.thirdeye.nl.R;

public class PreviewFragment extends Fragment {

	public final static String TAG = "PreviewFragment";
	// Preview
	private SurfaceView mSurfaceView;
	private LinearLayout mContainer;
	private PowerManager.WakeLock mWakeLock;
	private CustomHttpServer mHttpServer;
	private ThirdEyeApplication mApplication;
	private TextView mTextView;
	private Animation mPulseAnimation;
	private ImageView mAudioIcon;
	private final ServiceConnection mHttpServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			mHttpServer = (CustomHttpServer) ((BkssHttpServer.LocalBinder) service)
					.getService();
			update();
		}

		public void onServiceDisconnected(final ComponentName name) {
		}

	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set early because onCreateView and onActivityCreated read it for the animation and the
		// power service.
		mApplication = (ThirdEyeApplication) getActivity().getApplication();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Wake locks are reference-counted by default, and releasing one that is not held throws,
		// hence the check.
		if(mWakeLock.isHeld()){
			mWakeLock.release();
		}
		getActivity().unbindService(mHttpServiceConnection);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().bindService(new Intent(getActivity(), CustomHttpServer.class),
				mHttpServiceConnection, Context.BIND_AUTO_CREATE);

		// mWakeLock is created in onActivityCreated, which runs before onResume, so it is non-null
		// here.
		mWakeLock.acquire();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.preview, container, false);
		mContainer = (LinearLayout) view.findViewById(R.id.info);
		mTextView = (TextView) view.findViewById(R.id.tooltip);
		mAudioIcon = (ImageView) view.findViewById(R.id.preview_icon);
		mTextView.setSelected(true);
		mPulseAnimation = AnimationUtils.loadAnimation(mApplication.getApplicationContext(), R.anim.swing);

		// The activity's device type decides which of the two surfaces in the layout gets the
		// preview.
		if (((ThirdEyeActivity) getActivity()).device == ThirdEyeActivity.TABLET) {

			mSurfaceView = (SurfaceView) view.findViewById(R.id.tablet_camera_view);

			SessionBuilder.getInstance().setSurfaceView(mSurfaceView);

		} else {

			mSurfaceView = (SurfaceView) view.findViewById(R.id.handset_camera_view);

			SessionBuilder.getInstance().setSurfaceView(mSurfaceView);

		}

		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		mTextView.startAnimation(mPulseAnimation);
		super.onActivityCreated(savedInstanceState);
		PowerManager pm = (PowerManager) mApplication.getSystemService(Context.POWER_SERVICE);

		// FULL_WAKE_LOCK keeps the screen on at full brightness while held.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK ,
				"com.telrevan.android.thirdeye.wakelock");
	}

	public void update() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Null before onCreateView, so a connection that arrives earlier changes nothing.
				if (mContainer != null) {
					if (mHttpServer != null && mHttpServer.isStreaming()) {
						// Any video track hides the overlay so the preview is visible, whether or
						// not audio is present.
						if (mHttpServer.hasVideoTrack()) {
							if (mHttpServer.hasAudioTrack()) {
								mContainer.setVisibility(View.GONE);

							} else {
								mContainer.setVisibility(View.GONE);
							}

						} else if (mHttpServer.hasAudioTrack()) {
							mTextView.clearAnimation();
							mContainer.setVisibility(View.VISIBLE);
							mAudioIcon.setVisibility(View.VISIBLE);
							mTextView.setVisibility(View.GONE);
						}
					}else{
						// When not streaming, or with no server yet, the pulsing tooltip comes
						// back and the audio icon hides.
						mTextView.startAnimation(mPulseAnimation);
						mContainer.setVisibility(View.VISIBLE);
						mTextView.setVisibility(View.VISIBLE);
						mAudioIcon.setVisibility(View.GONE);
					}

				}
			}
		});
	}
}

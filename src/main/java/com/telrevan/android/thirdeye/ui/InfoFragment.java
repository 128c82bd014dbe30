/*
 * Lays out the flings screen: an active-flings area filled by the nested FlingsPreview list, a
 * recent-flings area filled by RecentFragment, the server address and a resume button. Both child
 * fragments are added through the activity's fragment manager into containers of this layout. They
 * report their item counts back through setActiveHeight and setRecentHeight, which resize those
 * containers in pixel steps. The active list and the address appear only when FlingsFragment
 * currently has an instance. The resume button hands control to the activity's flinger.
 */
package com.telrevan.android.thirdeye.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.ThirdEyeApplication;
import com.telrevan.android.thirdeye.nl.R;

/**
 * Shows the active and recent flings lists together with the server address.
 */
public class InfoFragment extends Fragment implements RecentFragment.CallbackListener, FlingsFragment.CallbackListener {

	private static final String TAG = "Info Fragment";
	/**
	 * Containers whose heights the two callbacks below replace.
	 */
	private LinearLayout mActiveFlings, mRecentFlings;
	private TextView mActiveFlingsTip, mRecentFlingsTip;
	private ProgressBar mRecentLoad;
	private ImageButton mResume;
	private TextView mServerAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.flings, container, false);

		mRecentFlings = (LinearLayout) rootView.findViewById(R.id.recent_layout);
		mActiveFlings = (LinearLayout) rootView.findViewById(R.id.active_layout);
		mRecentFlingsTip = (TextView) rootView.findViewById(R.id.recent_tip);
		mRecentLoad = (ProgressBar) rootView.findViewById(R.id.recent_items_load);
		mActiveFlingsTip = (TextView) rootView.findViewById(R.id.active_tip);
		mServerAddress = (TextView) rootView.findViewById(R.id.server_address);
		mResume = (ImageButton) rootView.findViewById(R.id.resume);
		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The preview is added only when a FlingsFragment exists; otherwise the tip says there are
		// no active flings and the container stays empty.
		if (FlingsFragment.getInstance() != null) {

			FlingsPreview preview = new FlingsPreview();
			// Setting the target lets FlingsPreview reach this fragment and call setActiveHeight
			// once its adapter is set.
			preview.setTargetFragment(this, 0);
			getFragmentManager().beginTransaction()
					.replace(R.id.active_layout, preview, "active flings")
					.commit();
			mActiveFlingsTip.setVisibility(View.GONE);

		} else {
			mActiveFlingsTip.setText(R.string.str_no_active_flings);
			mActiveFlingsTip.setVisibility(View.VISIBLE);
		}

		RecentFragment recentFragment = new RecentFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.recent_layout, recentFragment).commit();
		// The loading bar is stopped and hidden as soon as the recent list is added, and
		// setRecentHeight never shows it again.
		mRecentLoad.setIndeterminate(false);
		mRecentLoad.setVisibility(View.GONE);

		if (FlingsFragment.getInstance() != null) {



			// Shown only while flings are active; a null address becomes the not-available string.
			String ip = ThirdEyeApplication.getInstance().getIpAddress();
			mServerAddress.setText(ip == null ? getResources().getString(
					R.string.str_not_available) : ip);
			Log.d(TAG, "IP Found : " + ip);
		}

		// commit only schedules the transaction, so this listener is in place before
		// RecentFragment goes through its lifecycle.
		recentFragment.addCallbackListener(this);

		// TableLayout.LayoutParams extends LinearLayout.LayoutParams and defaults to full width.
		// Heights are in pixels. This 200 is the recent list height until setRecentHeight resizes
		// it.
		LinearLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
		layoutParams.height = 200;
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		mRecentFlings.setLayoutParams(layoutParams);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Returning false leaves the long click unconsumed so default handling goes on; the hover
		// listener below does the same.
		mActiveFlings.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		mRecentFlings.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		mResume.setOnHoverListener(new View.OnHoverListener() {

			@Override
			public boolean onHover(View v, MotionEvent event) {
				return false;
			}
		});

		mResume.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG,"Showing flinger...");
				// Relies on the activity's static instance having been set.
				ThirdEyeActivity.getInstance().showFlinger();

			}
		});
	}

	@Override
	public void setActiveHeight(int items) {
		Log.d(TAG, "Active Items Loaded : " + items);
		LinearLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
		if (items > 8) {
			layoutParams.height = 600;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		} else if (items > 3) {
			layoutParams.height = 400;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		} else if (items > 1) {
			layoutParams.height = 200;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		mActiveFlings.setLayoutParams(layoutParams);
		mActiveFlingsTip.setVisibility(View.GONE);
		// The resume button is only ever shown here; this method never hides it again.
		if (items > 0) {
			mResume.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void setRecentHeight(ThirdEyeActivity activity, int items) {
		Log.d(TAG, "Recent Items Loaded : " + items);
		LinearLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
		if (items > 8) {
			layoutParams.height = 400;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		} else if (items > 3) {
			layoutParams.height = 300;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		} else if (items > 2) {
			layoutParams.height = 200;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		} else if (items < 1) {
			// An empty history returns early so the tip stays visible; every other count hides it
			// at the end.
			mRecentFlingsTip.setVisibility(View.VISIBLE);
			mRecentLoad.setVisibility(View.GONE);
			layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			mRecentFlings.setLayoutParams(layoutParams);
			return;
		}
		mRecentFlings.setLayoutParams(layoutParams);
		mRecentFlingsTip.setVisibility(View.GONE);
	}

	/**
	 * Reports its item count to the setActiveHeight of the InfoFragment that added it, its target.
	 */
	public static class FlingsPreview extends ListFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Log.d(TAG, "Loading Active adapter");
			ListAdapter adapter = FlingsManager.getInstance().getList();
			// With no adapter, neither the list nor the active height is set, so the container
			// keeps its initial params.
			if(adapter != null){
				this.setListAdapter(adapter);
			((InfoFragment) getTargetFragment()).setActiveHeight(adapter.getCount());
			}
			Log.d(TAG, "Adapter set");

		}
	}



}

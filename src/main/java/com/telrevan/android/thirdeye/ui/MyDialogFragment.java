/*
 * Shows a custom dialog built from a Bundle holding a title resource, an optional icon resource,
 * an HTML message, and optional positive and negative button string resources. Button clicks go to
 * the DialogCallback given to newInstance. doPositiveClick and doNegativeClick map an action
 * string to dismissing, quitting the app or opening settings. The terms choice is kept in a static
 * field that getState returns.
 */
package com.telrevan.android.thirdeye.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telrevan.android.thirdeye.SettingsActivity;
import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.nl.R;

public class MyDialogFragment extends DialogFragment {


	private ImageView mIcon;
	/**
	 * Every newInstance call overwrites both static fields, so any open dialog reports to the
	 * callback and uses the context of the latest one.
	 */
	private  static Context mContext;

	private TextView mTitle, mOk,mCancel;
	private ScrollView mMessage;
	private static DialogCallback mCallback;
	private View mSeparator;

	public interface DialogCallback {
		public void doPositive(MyDialogFragment dialog);
		public void doNegative(MyDialogFragment dialog);
	}

	private static final String TAG = "CustomDialogFragment";
	private static String state;

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
		Log.i(TAG, "onCreateView().." );


		View layout = inflater.inflate(R.layout.custom_dialog, container);

		mTitle = (TextView) layout.findViewById(R.id.title);
		mMessage = (ScrollView) layout.findViewById(R.id.message);
		mOk = (TextView) layout.findViewById(R.id.ok_button);
		mSeparator =layout.findViewById(R.id.sep);
		mCancel = (TextView) layout.findViewById(R.id.cancel_button);
		mIcon = (ImageView) layout.findViewById(R.id.image);

		return layout;
	}

	public static MyDialogFragment newInstance(Context context,Bundle args,DialogCallback cb) {

		mContext = context;
		MyDialogFragment frag = new  MyDialogFragment();
		frag.setArguments(args);
		mCallback = cb;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Log.w(TAG,"On Created dialog");
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Window features must be requested before content is set, so this is done as soon as the
		// dialog is created.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dlg;
	}


	@Override
	public void onActivityCreated (Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated().." );
		// The title key is required, since getInt yields 0 when it is missing.
		mTitle.setText(getArguments().getInt("title"));

		// An icon id of 0 or less, including a missing key, keeps the layout's default image.
		if(getArguments().getInt("icon") > 0)
			mIcon.setImageResource(getArguments().getInt("icon"));

		TextView textview = new TextView(mContext);
		// The message must be stored as a String, since it is cast before HTML parsing.
		textview.setText(Html.fromHtml((String) getArguments().getCharSequence("message")));
		textview.setVerticalScrollBarEnabled(true);
		textview.setTextColor(Color.BLACK);
		textview.setPadding(5, 5, 5, 5);
		textview.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		mMessage.addView(textview);

		// A button string id of 0, or a missing key, hides that button and the separator. For
		// example, if only "doNegativeString" is set, just the cancel button shows.
		if(getArguments().getInt("doPositiveString") != 0){
			mOk.setText(getArguments().getInt("doPositiveString"));
			mOk.setFocusable(true);
			mOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mCallback.doPositive(MyDialogFragment.this);
				}
			});
		}else{
			mSeparator.setVisibility(View.GONE);
			mOk.setVisibility(View.GONE);
		}

		if(getArguments().getInt("doNegativeString") == 0){
			mSeparator.setVisibility(View.GONE);
			mCancel.setVisibility(View.GONE);

		}else{
			mCancel.setText(getArguments().getInt("doNegativeString"));
			mCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallback.doNegative(MyDialogFragment.this);
				}
			});
		}
	}


	public void doPositiveClick(CharSequence action) {

		if (action.equals("exit")){
			dismiss();
			ThirdEyeActivity.getInstance().quitThirdEye();
		}else if (action.equals("dismiss")){
			dismiss();
		}else if (action.equals("terms_accepted")){
			// Records acceptance for getState before dismissing.
			state = "accepted";
			dismiss();
		} else if(action.equals("show_settings")){
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivityForResult(intent,0);
			dismiss();
		}else if(action.equals("show_wifi_settings")){
		}

	}

	public void doNegativeClick(CharSequence action) {

		// Quits before dismissing and marks the terms rejected; the dismiss at the end also runs
		// for every action, including unknown ones.
		if (action.equals("exit") || action.equals("terms_rejected")) {
			ThirdEyeActivity.getInstance().quitThirdEye();
			state = "rejected";
			dismiss();

		} else if (action.equals("dismiss")) {
			dismiss();

		}else if(action.equals("disable_wifi_data")){
		}

		dismiss();
	}

	/**
	 * Null until a terms action runs; because the field is static, all instances share the value.
	 */
	public static String getState() {
		return state;
	}

}

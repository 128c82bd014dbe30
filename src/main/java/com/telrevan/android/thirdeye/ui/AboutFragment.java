/*
 * Shows an about dialog with the app version and a button that opens a web page. onCreateDialog
 * inflates the layout into a ScrollView and binds the view fields. onActivityCreated and onStart
 * then use those fields, so they rely on the dialog being built first.
 */
package com.telrevan.android.thirdeye.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.nl.R;

public class AboutFragment extends DialogFragment {
	
	private TextView mAppBinaries, mAppVersion; 
	private ImageButton mVisit;
	private ThirdEyeActivity mContext;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mContext = ThirdEyeActivity.getInstance();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mVisit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-maker.example/developer/java?pid=1074"));
				// The browser page is not kept in the back stack and is cleared if the task is
				// reset.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(i);
			}
			
		});
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// Falls back to fetching the activity here because onCreateDialog can run before
		// onViewCreated has set mContext.
		if (mContext == null) {
			mContext = ThirdEyeActivity.getInstance();
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		View view =  mContext.getLayoutInflater().inflate(R.layout.aboutapp, null);
		mVisit	  	  	= (ImageButton) view.findViewById(R.id.btn_visit);
		mAppVersion 	= (TextView) view.findViewById(R.id.version);
		mAppBinaries  	= (TextView) view.findViewById(R.id.binary);
		// The ScrollView lets the content scroll when it is taller than the dialog.
		ScrollView scroll = new ScrollView(mContext);
		scroll.addView(view);
		dialog.setView(scroll);
		return dialog.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// If the package lookup fails, the catch shows a placeholder version and leaves the binary
		// label unset.
		try {
			mAppVersion.setText("v" + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			mAppBinaries.setText("RELEASE");
		} catch (Exception ex) {
			mAppVersion.setText("v???");
		}
	}
}

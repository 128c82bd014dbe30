package com.telrevan.android.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.thirdeye.ui.FlingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FlingsAdapter extends ArrayAdapter<String> {

	private final Activity mContext;
	private static final String TAG = "MyArrayAddapter";
	/**
	 * Source data for the rows: each Uri key maps to a Bundle that getView reads by looking up the
	 * Uri at the row's position.
	 */
	private final TreeMap<Uri, Bundle> files;
	/**
	 * Static, so every FlingsAdapter shares one list and each new adapter replaces it. getCount,
	 * getFlingerItem, getView and the remove dialog all index into it.
	 */
	static List<Uri> list;
	static String[] data;

	public FlingsAdapter(Activity context, TreeMap<Uri, Bundle> files) {
		// getList is static and runs before super, so the static list is rebuilt before this
		// instance's fields are set.
		super(context, R.layout.row_layout, getList(files));

		// since, list is declared as global.
		// Don't have to pass it again.
		this.mContext = context;
		this.files = files;

	}

	@Override
	public int getCount() {
		Log.d(TAG, "getCount :: " + list.size());
		// The row count comes from the shared static list, so it changes whenever another adapter
		// is built or the list is reset.
		return list.size();
	}

	public Uri getFlingerItem(int pos) {
		return list.get(pos);
	}

	/**
	 * Copies the keys in the TreeMap's sorted order, so row i is the i-th smallest Uri. An empty
	 * map gives an empty list and zero rows.
	 */
	private static List getList(TreeMap<Uri, Bundle> map) {

		list = new ArrayList<Uri>();

		for (Uri uri : map.keySet()) {
			list.add(uri);
		}

		return list;
	}

	static class ViewHolder {
		public TextView title;
		public ImageView file_icon;
		public ImageView cancel_icon;
		public TextView desc_text;
		public ProgressBar progress;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// reuse views
		View rowView = convertView;

		if (rowView == null) {

			LayoutInflater inflater = mContext.getLayoutInflater();

			// row layout hast 2 text views for filename, file description
			rowView = inflater.inflate(R.layout.row_layout, null);

			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.label);
			viewHolder.desc_text = (TextView) rowView.findViewById(R.id.label1);
			viewHolder.file_icon = (ImageView) rowView
					.findViewById(R.id.file_icon);
			viewHolder.cancel_icon = (ImageView) rowView
					.findViewById(R.id.icon);
			viewHolder.progress = (ProgressBar) rowView
					.findViewById(R.id.progress);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		Log.d(TAG, "Get item at position : " + position);

		// The Bundle must carry filename, filesize and fileextension. It needs filepath for apk
		// files and an icon resource id otherwise.
		Bundle map = files.get(list.get(position));

		holder.title.setText(map.getString("filename"));
		holder.desc_text.setText("File size : " + map.get("filesize"));

		// apk files show the app's own icon read from the archive; other types use the stored icon
		// resource.
		if (map.get("fileextension").equals("apk")) {

			String filePath = (String) map.get("filepath");

			// Returns null when the file cannot be parsed as a package. In that case the stored
			// icon is shown instead.
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageArchiveInfo(filePath,
							PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {

				ApplicationInfo appInfo = packageInfo.applicationInfo;
				// Pointing both source dirs at the archive lets loadIcon read resources from the
				// uninstalled apk file.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					appInfo.sourceDir = filePath;
					appInfo.publicSourceDir = filePath;
				}
				Drawable icon = appInfo.loadIcon(mContext.getPackageManager());
				if (icon instanceof BitmapDrawable) {
					holder.file_icon.setImageBitmap(((BitmapDrawable) icon)
							.getBitmap());
				} else {
					holder.file_icon.setImageDrawable(icon);
				}
			} else {
				holder.file_icon.setImageResource(map.getInt("icon"));
			}
		} else {
			holder.file_icon.setImageResource(map.getInt("icon"));
		}

		holder.cancel_icon.setImageResource(R.drawable.delete);
		holder.progress.setIndeterminate(true);

		// for closures not to complain
		final int id = position;

		holder.file_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		holder.cancel_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setTitle(R.string.str_remove_item);
				TextView view = new TextView(mContext);
				ScrollView scroll = new ScrollView(mContext);
				scroll.setBackgroundColor(Color.WHITE);

				view.setText(R.string.str_confirm_remove);
				view.setVerticalScrollBarEnabled(true);
				scroll.addView(view);
				dialog.setView(scroll);

				dialog.setPositiveButton(R.string.str_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Removes the file from the manager's map using the Uri found at
								// this row in the shared list.
								FlingsManager.getInstance()
										.removeItem(list.get(id));
								dialog.dismiss();
								// When the manager has no list left, the shared list is replaced
								// with an empty one so the adapter reports zero rows.
								if (FlingsManager.getInstance().getList() == null) {
									list = new ArrayList<Uri>();
								}
								notifyDataSetChanged();
								// The fragment may not exist, so it is only refreshed when
								// present.
								if (FlingsFragment.getInstance() != null)
									FlingsFragment.getInstance().updateAdapter();
							}
						});

				dialog.setNegativeButton(R.string.str_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.dismiss();
							}
						});

				dialog.create();
				dialog.show();

			}

		});

		return rowView;
	}

}

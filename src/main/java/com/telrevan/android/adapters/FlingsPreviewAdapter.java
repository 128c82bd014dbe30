package com.telrevan.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telrevan.android.flings.FileManager;
import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.thirdeye.ui.FlingsFragment;

import java.util.List;

public class FlingsPreviewAdapter extends ArrayAdapter<String> {

	private Activity mContext;
	private static final String TAG = "Flings Preview Adapter";
	/**
	 * Static, so it is shared by every FlingsPreviewAdapter and overwritten by each new one. The
	 * remove dialog reads its keys from here.
	 */
	static List<String> list;

	static class ViewHolder {
		public TextView link_text, time_added;
		public ImageView file_icon, index;
		public ImageButton remove;
	}

	public FlingsPreviewAdapter(Activity context, List<String> items) {
		super(context, R.layout.preview_item, items);

		this.mContext = context;
		list = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		if (rowView == null) {

			LayoutInflater inflater = mContext.getLayoutInflater();

			// Rows use the recent_item layout, so the ids looked up below must exist in it.
			rowView = inflater.inflate(R.layout.recent_item, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.index = (ImageView) rowView.findViewById(R.id.index);

			viewHolder.link_text = (TextView) rowView.findViewById(R.id.link);
			viewHolder.file_icon = (ImageView) rowView
					.findViewById(R.id.file_icon);

			viewHolder.time_added = (TextView) rowView.findViewById(R.id.time);

			viewHolder.remove = (ImageButton) rowView
					.findViewById(R.id.remove);

			rowView.setTag(viewHolder);
		}
		final ViewHolder holder = (ViewHolder) rowView.getTag();

		// Row content comes from the manager's recent items by position. The list passed in must
		// stay aligned with them, since removal uses list.get(position).
		Bundle map = FlingsManager.getInstance().getRecentItems()
				.get(position);

		// Even rows get the blue marker, odd rows the red one.
		holder.index.setImageResource((position % 2 == 0) ? R.drawable.ic_top_blue_p
				: R.drawable.ic_top_red);

		holder.link_text.setText(map.getString("filename") + "      (size : "
				+ map.getString("filesize") + ")");

		holder.file_icon.setImageResource(FileManager.getFileIcon(map
				.getString("fileextension")));

		holder.time_added.setText("  "
				+ FileManager.formatTime(map.getString("timeadded")));

		// A final copy of the position is captured by the remove dialog. The listener is reset on
		// each bind so recycled rows stay correct.
		final int id = position;

		holder.remove.setOnClickListener(new View.OnClickListener() {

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

								FlingsManager.getInstance().getFiles()
										.remove(list.get(id));
								dialog.dismiss();

								// When the manager has no list left, the whole activity quits.
								// Otherwise the fragment instance is expected to exist and is
								// refreshed before this adapter.
								if (FlingsManager.getInstance().getList() == null) {
									ThirdEyeActivity.getInstance().quitThirdEye();
								} else {
									FlingsFragment.getInstance()
											.updateAdapter();
									notifyDataSetChanged();
								}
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

		holder.file_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		Log.d(TAG, "Adding item pos : " + position);
		return rowView;

	}
}

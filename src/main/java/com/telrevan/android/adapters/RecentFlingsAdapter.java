package com.telrevan.android.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrevan.android.flings.FileManager;
import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.thirdeye.nl.R;

import java.util.List;

public class RecentFlingsAdapter extends ArrayAdapter<String> {

	private Activity mContext;
	private static final String TAG = "RECENT Flings Adapter";
	/**
	 * Static, so it is shared by every RecentFlingsAdapter and replaced each time one is
	 * constructed.
	 */
	static List<String> list;

	static class ViewHolder {
		public TextView link_text, downloads, time_added;
		public ImageView file_icon, index;
	}

	public RecentFlingsAdapter(Activity context, List<String> items) {
		super(context, R.layout.recent_item, items);

		this.mContext = context;
		list = items;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		if (rowView == null) {

			LayoutInflater inflater = mContext.getLayoutInflater();

			rowView = inflater.inflate(R.layout.recent_item, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.index = (ImageView) rowView.findViewById(R.id.index);

			viewHolder.link_text = (TextView) rowView.findViewById(R.id.link);
			viewHolder.file_icon = (ImageView) rowView
					.findViewById(R.id.file_icon);

			viewHolder.time_added = (TextView) rowView.findViewById(R.id.time);
			viewHolder.downloads = (TextView) rowView
					.findViewById(R.id.downloads);

			rowView.setTag(viewHolder);
		}
		final ViewHolder holder = (ViewHolder) rowView.getTag();

		// Row content comes from the manager's recent items at the same position, not from the
		// list passed in. Each Bundle needs filename, filesize, fileextension and timeadded.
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

		// Bundle.getInt yields 0 when flings is absent, so such rows show a count of 0.
		holder.downloads.setText("  " + map.getInt("flings"));

		holder.file_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		Log.d(TAG, "Adding item pos : " + position);
		return rowView;

	}

}

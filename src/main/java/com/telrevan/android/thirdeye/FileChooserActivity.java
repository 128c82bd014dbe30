package com.telrevan.android.thirdeye;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a file from external storage on releases without the system's content
 * chooser. Folders open in place; the picked file's Uri is the activity's result.
 */
public class FileChooserActivity extends ListActivity {

	private final List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File dir) {
		setTitle(dir.getAbsolutePath());
		mFiles.clear();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			mFiles.addAll(Arrays.asList(files));
		}
		List<String> names = new ArrayList<String>();
		for (File f : mFiles)
			names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			show(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}

/*
 * Shows the recent-files list that FlingsManager supplies, and opens a tapped file in another app
 * chosen by MIME pattern. onActivityCreated stores this fragment in a static field and takes the
 * adapter from FlingsManager.getRecentFlingsList(). It then reports the adapter's row count, or 0
 * when there is no adapter, to every registered CallbackListener through postMessage. Clicks and
 * long clicks use the list position as an index into FlingsManager.getRecentItems(), so that list
 * has to stay in the same order as the adapter rows. A listener registered after onActivityCreated
 * misses that first count.
 */
package com.telrevan.android.thirdeye.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.telrevan.android.flings.FileManager;
import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.ThirdEyeApplication;

import java.util.LinkedList;

public class RecentFragment extends ListFragment {

	private static final String TAG = "RECENT Fragment";
	/**
	 * Assigned only in onActivityCreated, so getInstance returns null until a fragment reaches
	 * that step, and afterwards returns the most recent one.
	 */
	private static RecentFragment sInstance;
	/**
	 * Every access in add, remove and postMessage synchronizes on this list itself.
	 */
	protected LinkedList<CallbackListener> mListeners = new LinkedList<CallbackListener>();
	/**
	 * Application context set in onActivityCreated; the click toasts depend on it being set by
	 * then.
	 */
	private Context mContext;
	
	/**
	 * postMessage calls this with the host activity and the row count.
	 */
	public interface CallbackListener {
		public void setRecentHeight(ThirdEyeActivity activity, int size);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Returning true consumes the long press, so no ordinary item click follows it; the only
		// effect is logging the item's filepath.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				Bundle item = FlingsManager.getInstance().getRecentItems().get(position);
				ThirdEyeActivity.getInstance().log("File : "+item.getString("filepath"));
				
				return true;
			}
			
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sInstance = this;

		Log.d(TAG, "Loading adapter");
		mContext = ThirdEyeApplication.getInstance().getApplicationContext();
		// The adapter may be null; then none is set and listeners are told 0.
		ListAdapter adapter = FlingsManager.getInstance()
				.getRecentFlingsList();
		if(adapter!=null)
		{
			this.setListAdapter(adapter);
			// The count is read back from the adapter just installed, so listeners see exactly the
			// number of rows shown.
			postMessage(this.getListAdapter().getCount());
		}
		else
			postMessage(0);
		
		Log.d(TAG, "Adapter set");
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		Log.w(TAG, "on Detach");
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		// The Bundle carries "filepath" and "fileextension". The extension's type picks the MIME
		// pattern for the ACTION_VIEW intent; an extension of no known type gets the last toast.
		Bundle bnd = FlingsManager.getInstance().getRecentItems().get(position);
		// Both log lines read from the adapter, while the Bundle used below comes from
		// getRecentItems; a mismatch between the two shows up here.
		Log.i(TAG, "Items in adapter = "+this.getListAdapter().getCount()+
				", Item clicked = "+position);
		Log.i(TAG, "Item clicked - "+getListAdapter().getItem(position));
		// Each branch calls getFileType again and the first match wins; for example, a type of
		// "html" fails the image, audio and text checks and is opened as "text/html".
		if("image".equals(FileManager.getFileType(bnd.getString("fileextension"))))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(bnd.getString("filepath")), "image/*");
			try{
				// startActivity throws ActivityNotFoundException when no installed app accepts
				// this data and type; the catch turns that into a toast.
				startActivity(intent);
			}
			catch(ActivityNotFoundException e){
				Toast.makeText(mContext, "No Application which can view this file was found",
					Toast.LENGTH_SHORT).show();
			}
			
		}
		else if("audio".equals(FileManager.getFileType(bnd.getString("fileextension"))))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(bnd.getString("filepath")), "audio/*");
			try{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e){
				Toast.makeText(mContext, "No Application which can view this file was found",
					Toast.LENGTH_SHORT).show();
			}
			
		}
		else if("text".equals(FileManager.getFileType(bnd.getString("fileextension"))))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(bnd.getString("filepath")), "text/*");
			try{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e){
				Toast.makeText(mContext, "No Application which can view this file was found",
					Toast.LENGTH_SHORT).show();
			}
			
		}
		else if("html".equals(FileManager.getFileType(bnd.getString("fileextension"))))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(bnd.getString("filepath")), "text/html");
			try{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e){
				Toast.makeText(mContext, "No Application which can view this file was found",
					Toast.LENGTH_SHORT).show();
			}
			
		}
		else if("xml".equals(FileManager.getFileType(bnd.getString("fileextension"))))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(bnd.getString("filepath")), "text/xml");
			try{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e){
				Toast.makeText(mContext, "No Application which can view this file was found",
					Toast.LENGTH_SHORT).show();
			}
			
		}
		else if("pdf".equals(FileManager.getFileType(bnd.getString("fileextension"))))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(bnd.getString("filepath")), "application/pdf");
			try{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e){
				Toast.makeText(mContext, "No Application which can view this file was found",
					Toast.LENGTH_SHORT).show();
			}
			
		}
		else if("video".equals(FileManager.getFileType(bnd.getString("fileextension"))))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(bnd.getString("filepath")), "video/*");
			try{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e){
				Toast.makeText(mContext, "No Application which can view this file was found",
					Toast.LENGTH_SHORT).show();
			}
			
		}
		else
		{
			// Reached for any type string outside the seven handled ones, including a null from
			// getFileType.
			Toast.makeText(mContext, "This file cannot be viewed in this divice",
				Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * LinkedList allows duplicates, so adding one listener twice makes postMessage call it twice.
	 */
	public void addCallbackListener(CallbackListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	
	/**
	 * Removes only the first matching entry, so a listener added twice needs two removals.
	 */
	public void removeCallbackListener(CallbackListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	/**
	 * Iterates under the lock, so a listener must not add or remove listeners from inside
	 * setRecentHeight. The host activity must be a ThirdEyeActivity, or the cast throws
	 * ClassCastException.
	 */
	protected void postMessage(int val) {
		synchronized (mListeners) {
			if (mListeners.size() > 0) {
				for (CallbackListener cl : mListeners) {
					cl.setRecentHeight((ThirdEyeActivity) getActivity(), val);
				}
			}
		}
	}

	public static RecentFragment getInstance(){
		return sInstance;
	}
}

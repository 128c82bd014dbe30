/*
 * Hosts the app's main screen. It picks a handset or tablet layout by whether a nav_view exists,
 * swaps section fragments into one content container, and turns items shared from other apps into
 * flings entries through FlingsManager. onCreate starts the CustomHttpServer service, onStart
 * binds it, and the connection registers a callback listener that onStop removes before unbinding.
 * Server callbacks become dialogs for port or storage errors and fragment refreshes when streaming
 * starts or stops. A static instance pointer lets the nested dialog fragments and other classes
 * reach the current activity, and quitThirdEye is the shared exit path used by the menu, the
 * notification and the terms dialog.
 */
package com.telrevan.android.thirdeye;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdLayout;
import com.telrevan.android.api.CustomHttpServer;
import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.http.BkssHttpServer;
import com.telrevan.android.streaming.SessionBuilder;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.thirdeye.ui.AboutFragment;
import com.telrevan.android.thirdeye.ui.FlingsFragment;
import com.telrevan.android.thirdeye.ui.HandsetFragment;
import com.telrevan.android.thirdeye.ui.InfoFragment;
import com.telrevan.android.thirdeye.ui.MyDialogFragment;
import com.telrevan.android.thirdeye.ui.PreviewFragment;
import com.telrevan.android.thirdeye.ui.ServerFragment;
import com.telrevan.android.thirdeye.ui.TabletFragment;
import com.telrevan.android.utils.FileUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sec.android.ad.AdHubView;

import java.util.ArrayList;

/**
 * ThirdEyeActivity
 * 
 * This is the main class of the application. It starts and binds the http server service used for streaming
 * and hosts the handset / tablet user interface.
 */

public class ThirdEyeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	public static final String TAG = "ThirdEyeActivity";
    public static String KEY_VERSION = "app_version";
    public static String KEY_FIRST_EXECUTION = "first_execution";
	/**
	 * Filled in onCreate from the system's per-device ID setting and shared statically, so it
	 * holds the value read by the most recent creation.
	 */
	public static String mDeviceId = "";
	public static final int HANDSET = 1;
	public static final int TABLET = 2;
	/**
	 * Stays HANDSET unless initMainView finds no nav_view. The adapter's getItem and getPageTitle
	 * branch on it.
	 */
	public int device = HANDSET;

    /**
     * Set in onCreate and never cleared here. getInstance callers and the static nested dialogs
     * use it as their context, so it always points at the most recently created activity.
     */
    private static ThirdEyeActivity sInstance;
	/**
	 * Non-null only once onServiceConnected has run. onStop checks it before removing the listener
	 * and unbinding.
	 */
	private CustomHttpServer mHttpServer;
	/**
	 * Built once by initMainView. Its null state is how onCreate and onNewIntent decide whether
	 * the layout still has to be set up, and its getters find fragments by tag in the activity's
	 * fragment manager.
	 */
	private SectionsPagerAdapter mAdapter;

	private AdView admobView;
	private AdHubView adhubView;
	private AdLayout adAmazonView;
	/**
	 * True from showTerms until the agree button clears it. While it is set, onBackPressed does
	 * nothing.
	 */
	private boolean termsPending;
	private ThirdEyeApplication mApplication;

	/**
	 * Returns the most recently created activity, or null before any onCreate has run.
	 */
	public static ThirdEyeActivity getInstance(){
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "on create");
		mApplication = (ThirdEyeApplication)getApplication();
		// ANDROID_ID is re-read on every creation and published through the static mDeviceId.
		mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Assigned before the exit check below, which calls quitThirdEye through this pointer, and
		// before any dialog that relies on it.
		sInstance = this;
		Intent receivedIntent = getIntent();
		String receivedAction = receivedIntent.getAction();

		// If the exit button was pressed, finish this activity
		if(receivedIntent.hasExtra("exit") && receivedIntent.getBooleanExtra("exit", false)){
            Log.d(TAG, "application is exiting..");
            // onCreate keeps running after this call returns, since finish only asks for the
            // activity to close, so the setup below still runs.
            sInstance.quitThirdEye();
		}

		// A fresh instance always has a null adapter, so this always builds the layout here; the
		// same check guards the shared path in onNewIntent.
		if(mAdapter == null)
			initMainView();

		// Handle the launching intent only if it carries an action.
		if(receivedIntent != null && receivedAction != null) {
            // The first-execution flag defaults to true and is cleared only when the terms are
            // accepted, so the terms dialog shows on every launch until then.
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_FIRST_EXECUTION, true))
                showTerms();
			// A launcher start leaves sharing mode off. Any other action turns it on, as a share
			// does in onNewIntent, and goes to parseFlings, which acts only on SEND and SEND_MULTIPLE.
			if(receivedAction.equals(Intent.ACTION_MAIN))
				ThirdEyeApplication.getInstance().mSharing = false;
			else {
				ThirdEyeApplication.getInstance().mSharing = true;
				parseFlings(receivedIntent);
			}

			// Ads are set up only when the intent has an action, and only after initMainView has
			// set the content view, because setupAds finds its views by ID.
			setupAds();
			
			//Start HttpServer service to handle stream requests from handset
			startService(new Intent(this, CustomHttpServer.class));
		}
		else
			Log.i(TAG, "nULL INTENT RECEIVED");

	}

	/**
	 * Builds the content view, toolbar and adapter, then places one fragment in content_wrapper.
	 * It also turns sharing mode off, so callers that want it on must set it afterwards, as
	 * onCreate and onNewIntent do.
	 */
	private void initMainView(){
		mApplication.mSharing = false;
		setContentView(R.layout.thirdeye);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Looked up before the new adapter exists, so a flings fragment still held by the manager,
		// for example one restored after recreation, is shown again instead of the default screen.
		Fragment frag = getSupportFragmentManager().findFragmentByTag("FlingsFragment");
		//Create the adapter that will return a fragment for each of the
		// primary sections of the activity.
		mAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Detect Handset or Tablet
		if(findViewById(R.id.nav_view) != null) {
			// A layout that has nav_view is treated as a handset and gets a drawer toggle on the
			// toolbar. Otherwise it is treated as a tablet, whose layout must provide
			// tab_nav_view.
			Log.i(TAG, "Handset Detected");
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
					this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			drawer.setDrawerListener(toggle);
			toggle.syncState();

			NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
			navigationView.setNavigationItemSelectedListener(this);

			// Handsets are locked to portrait and the camera preview is rotated 90 degrees to
			// match. The tablet branch locks landscape with 0.
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			if(frag != null)
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, frag).commit();
			else
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, new HandsetFragment(), HandsetFragment.TAG).commit();

			SessionBuilder.getInstance().setPreviewOrientation(90);
		}
		else{
			// Switching device here changes which first fragment getItem returns and how many page
			// titles getPageTitle has.
			device = TABLET;
			Log.i(TAG, "Tablet Detected");
			NavigationView navigationView = (NavigationView) findViewById(R.id.tab_nav_view);
			navigationView.setNavigationItemSelectedListener(this);

			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			SessionBuilder.getInstance().setPreviewOrientation(0);

			if(frag != null)
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, frag).commit();
			else
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, new TabletFragment(), TabletFragment.TAG).commit();
		}

		Log.i(TAG, "ROOT DIR :: "+ mApplication.ROOT_STORAGE_PATH);
		// No up arrow is shown, although onOptionsItemSelected still rebuilds the main view if
		// home arrives.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Handles intents delivered to a running instance: the notification's view and exit actions,
	 * or a share from another app. setIntent comes first because the exit check and the
	 * multiple-item branch of parseFlings read getIntent rather than the parameter.
	 */
	@Override
	public void onNewIntent(Intent receivedIntent){
		super.onNewIntent(receivedIntent);
		setIntent(receivedIntent);
		Log.i(TAG, "On new event...Action : "+receivedIntent.getAction());

		// Share intents carry EXTRA_STREAM and notification intents carry exit, so both have
		// extras. An intent without extras is only logged.
		if(receivedIntent.getExtras() == null)
			Log.i(TAG, "Empty Intent..");
		else {
			boolean exit = getIntent().getExtras().getBoolean("exit", false);
			if (exit) {
				Log.i(TAG, "Notification Event : exit = "+exit);
				quitThirdEye();
			}
			else {
				String receivedAction = receivedIntent.getAction();
				if (mAdapter == null)
					initMainView();

				//If intent was send from other application (Usually external flings)
				if (Intent.ACTION_SEND.equals(receivedAction) || Intent.ACTION_SEND_MULTIPLE.equals(receivedAction)) {
					// Only the two send actions reach parseFlings here. A notification tap with
					// exit false just brings the activity forward without changing the screen.
					ThirdEyeApplication.getInstance().mSharing = true;
                    if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_FIRST_EXECUTION, true))
                        showTerms();
					parseFlings(receivedIntent);

					setupAds();
				}
			}
		}
	}

	/**
	 * Undoes the binding made in onStart. The listener is removed before unbinding so the service
	 * stops reporting to this activity while it is not visible.
	 */
	@Override
	public void onStop(){
		super.onStop();
		if(mHttpServer != null){
			mHttpServer.removeCallbackListener(mHttpCallbackListener);
			unbindService(mHttpServiceConnection);
		}

		// If audio muting was enabled, release it.
		if(mApplication.mMuteAudio &&
				SessionBuilder.session != null &&
				(SessionBuilder.session.getAudioTrack() != null || SessionBuilder.session.getAudioTrack() != null)) {
			// Muting follows visibility. onResume mutes, while onPause and onStop unmute, each
			// only when the muting setting is on and the current session has an audio track.
			SessionBuilder.getInstance().muteAudio(false);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// Shared through the application object. It is true between onResume and onPause.
		mApplication.applicationForeground = true;

		if(mApplication.mMuteAudio &&
				SessionBuilder.session != null &&
				(SessionBuilder.session.getAudioTrack() != null || SessionBuilder.session.getAudioTrack() != null)) {
			SessionBuilder.getInstance().muteAudio(true);
		}

		// The flings ports are reset on every resume, as quitThirdEye does on exit.
		FlingsFragment.resetPorts();
	}

	@Override
	public void onPause(){
		super.onPause();
		mApplication.applicationForeground = false;

		if(mApplication.mMuteAudio &&
				SessionBuilder.session != null &&
				(SessionBuilder.session.getAudioTrack() != null || SessionBuilder.session.getAudioTrack() != null)) {
			SessionBuilder.getInstance().muteAudio(false);
		}
	}

	/**
	 * The ad views exist only after setupAds has run, hence the null checks. Only two of the three
	 * are released here.
	 */
	@Override
	public void onDestroy(){
		// Release ad
		if(adhubView != null)
			adhubView.stopAd();

		if(adAmazonView != null)
			adAmazonView.destroy();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Go back to home screen as specified in the below intent
		if(!termsPending) {
			// Back never pops fragments or finishes the activity. It sends the user to the home
			// screen, leaving this task and the server service running, and it does nothing at all
			// while the terms are pending.
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

        // Quit and options appear as toolbar buttons when there is room, otherwise in the overflow
        // menu.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.quit), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.options), MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Items handled by the switch report true, and unknown items return whatever the
		// superclass reports.
		boolean actionSelected = true;
		switch(item.getItemId()){
			case android.R.id.home:
				// Rebuilds the whole view, including a new adapter and the device's default
				// fragment.
				initMainView();
				break;

			case R.id.about:
				// Show the dialog
				showAboutDialog();
				break;

			case R.id.quit:
				quitThirdEye();
				break;

			case R.id.options:
				Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
				// Request code 0 matches no case in onActivityResult, so the settings result only
				// reaches the superclass.
				startActivityForResult(intent, 0);
				break;

			default:
				actionSelected = super.onOptionsItemSelected(item);
		}
		return actionSelected;
	}

	@Override
	public void onStart(){
		super.onStart();
		// The notification is rebuilt or removed on every start, so a change to the notification
		// setting takes effect when the activity becomes visible again.
		showAppNotification();
		// BIND_AUTO_CREATE creates the service if it is not already running. The server is started
		// and the listener added only when the connection callback arrives.
		bindService(new Intent(this, CustomHttpServer.class), mHttpServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only FILE_REQ_CODE results from showFileChooser are handled. A successful pick with data
		// hands the chosen URI to every file-chooser listener registered with FlingsManager.
		Log.i(TAG, "onActivtyResult :: ReqCode = "+requestCode+", resultCode = "+resultCode+", Data = "+data);
		switch (requestCode) {
			// File chooser request
			case FlingsManager.FILE_REQ_CODE:
				// If the file selection was successful
				if (resultCode == RESULT_OK) {
					Log.d(TAG, "Application req code found...");
					if (data != null) {
						// Get the URI of the selected file
						final Uri uri = data.getData();
						Log.i(TAG, "Uri = " + uri.toString());
						try {
							// Get the file path from the URI
							FileUtils.getPath(this, uri);
							// A missing or empty listener list drops the selection. If a listener
							// throws, the error is logged and the remaining listeners are not
							// called.
							if(FlingsManager.getInstance().getFileChooserListeners() != null &&
									FlingsManager.getInstance().getFileChooserListeners().size() > 0){
								for(FlingsManager.FileCallbackListener listener : FlingsManager.getInstance().getFileChooserListeners()){
									listener.onFileSelected(uri);
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "File select error", e);
						}
					}
				}
				break;
		}
		// Called for every request code, including FILE_REQ_CODE.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps drawer or tablet navigation items to screens. Flings, server and preview reuse the
	 * fragment found under their tag or add a new one under it, and only flings turns sharing mode
	 * on. Recent adds a new untagged InfoFragment each time, while share, send and about open
	 * dialogs. The drawer is closed only when the layout has one, and every item is reported as
	 * handled.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		Log.d(TAG, "onNavItemSelected...");

		// Handle navigation view item clicks here.
		int id = item.getItemId();

		if (id == R.id.nav_flinger) {

			Log.i(TAG, "Load flings fragment..");

			// getFlingsFragment falls back to FlingsFragment.getInstance, so a new fragment is
			// created only when that is null too.
			FlingsFragment frag = mAdapter.getFlingsFragment();
			if(frag != null)
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, frag).commit();
			else
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, new FlingsFragment(), "FlingsFragment").commit();

			ThirdEyeApplication.getInstance().mSharing = true;
		} else if (id == R.id.nav_server) {

			ServerFragment frag = mAdapter.getServerFragment();
			if(frag != null)
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, frag).commit();
			else
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, new ServerFragment(), ServerFragment.TAG).commit();

			ThirdEyeApplication.getInstance().mSharing = false;
		} else if (id == R.id.nav_streamer) {

			PreviewFragment frag = mAdapter.getPreviewFragment();
			if(frag != null)
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, frag).commit();
			else
				getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, new PreviewFragment(), PreviewFragment.TAG).commit();

			ThirdEyeApplication.getInstance().mSharing = false;
		} else if (id == R.id.nav_recent) {

			getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, new InfoFragment()).commit();
		}
		else if(id == R.id.nav_share){
			Log.d(TAG, "Share..");
			showShareOptions();
		}
		else if(id == R.id.nav_send){
			Log.d(TAG, "Send..");
			showSendOptions();
		}
		else if(id == R.id.about)
			showAboutDialog();

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if(drawer != null)
			drawer.closeDrawer(GravityCompat.START);

		return true;
	}

	/**
     * Adds a placeholder entry to the saved state as a workaround for fragment state restoring.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writing an entry first makes sure the bundle is not empty before the superclass adds
		// fragment state.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Setup ads with the activity
	 */
	private void setupAds() {

		// Add ad infrastructure controls
		if(adhubView == null)
			adhubView = (AdHubView) findViewById(R.id.ad_samsung);
		
		// Each view is looked up once and cached in its field, so repeated calls from onCreate and
		// onNewIntent reuse the same views.
		if(adAmazonView == null)
			adAmazonView = (AdLayout) findViewById(R.id.ad_amazon);
		
		if(admobView == null)
			admobView = (AdView) findViewById(R.id.ad_mob);

		// Google Play distribution: enable AdMob and release the other ad views
		Log.d(TAG, "Enabling google ads...");
		// All three views must exist in the layout, since each is used without a null check. On
		// every call the banner loads a new ad while the other two are stopped, destroyed and
		// hidden.
		admobView.setVisibility(View.VISIBLE);
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		// Requests from the emulator and from the one listed device are marked as test requests.
		adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		adRequestBuilder.addTestDevice("15A9AD9E681BD91077AE73FF0DB4358E");
		admobView.loadAd(adRequestBuilder.build());
		adhubView.stopAd();
		adAmazonView.destroy();
		adhubView.setVisibility(View.GONE);
		adAmazonView.setVisibility(View.GONE);
	}

	//Profile adapter for the activity
	class SectionsPagerAdapter extends FragmentPagerAdapter {

		String TAG = "SectionPagerAdapter";
		FragmentManager manager;
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			manager = fm;
		}

		/**
		 * Returns a new fragment for positions 0 to 3, where only position 0 depends on device.
		 * Any other position gives null, and getCount fixes the count at 4.
		 */
		@Override
		public Fragment getItem(int i) {

			// If user is using handset platform
			if(device == HANDSET){
				switch(i){
					case 0 :
						return new HandsetFragment();

					case 1 :
						return new FlingsFragment();

					case 2 :
						return new ServerFragment();

					case 3 :
						return new PreviewFragment();

				}
			}
			else{
				switch(i){
					case 0 :
						return new TabletFragment();

					case 1 :
						return new FlingsFragment();

					case 2 :
						return new ServerFragment();

					case 3 :
						return new PreviewFragment();
				}
			}

			return null;
		}

		@Override
		public int getCount() {
			return 4;
		}

		/**
		 * The getters search the activity's fragment manager by literal tag, not by pager
		 * position. They find a fragment only if it was added under that exact tag, and otherwise
		 * return null, which is why every caller checks for null.
		 */
		public HandsetFragment getHandsetFragment(){
			return (HandsetFragment)getSupportFragmentManager().findFragmentByTag("HandsetFragment");
		}

		public ServerFragment getServerFragment(){
			return (ServerFragment)getSupportFragmentManager().findFragmentByTag("ServerFragment");
		}

		public PreviewFragment getPreviewFragment(){
			return (PreviewFragment)getSupportFragmentManager().findFragmentByTag("PreviewFragment");
		}

		public TabletFragment getTabletFragment(){
			return (TabletFragment) getSupportFragmentManager().findFragmentByTag("TabletFragment");
		}

		public FlingsFragment getFlingsFragment(){
			FlingsFragment f = (FlingsFragment) getSupportFragmentManager().findFragmentByTag("FlingsFragment");
			// Unlike the other getters, this one falls back to FlingsFragment's static instance
			// when no fragment carries the tag.
			if(f ==null)
				f = FlingsFragment.getInstance();
			return f;
		}
		
		/**
		 * Handsets have titles for positions 0 and 1 and tablets for 0 to 2. Any other position
		 * returns null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {

			// If user is using handset platform
			if(device == HANDSET){
				switch(position){
					case 0 :
						return getImagedTitle(R.string.page1);

					case 1 :
						return getImagedTitle(R.string.page2);
				}
			}
			else{
				switch(position){
					case 0 :
						return getImagedTitle(R.string.page1);

					case 1 :
						return getImagedTitle(R.string.page2);

					case 2 :
						return getImagedTitle(R.string.page3);
				}
			}

			return null;
		}
		
		private SpannableStringBuilder getImagedTitle(int page){
			Drawable myDrawable = null;
			// The four leading spaces give the image span, which covers only the first character,
			// room in front of the title text.
			SpannableStringBuilder sb = new SpannableStringBuilder("    "+getString(page));
			myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(myDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
			sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return sb;
		}
	}
	
	public void showFileChooser(){
		Intent intent;
		
		// Below KitKat the app's own FileChooserActivity is used; newer releases get the system
		// content chooser. Either result returns through onActivityResult with FILE_REQ_CODE.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			intent = new Intent(sInstance, FileChooserActivity.class);
		else {
			// The content chooser is wrapped in a system chooser titled with str_file_chooser.
			intent = FileUtils.createGetContentIntent();
			intent = Intent.createChooser(intent, getString(R.string.str_file_chooser));
		}
		
		try {
			// Either chooser reports back under FILE_REQ_CODE. If no activity handles the intent,
			// the user gets a toast instead of a picker.
			startActivityForResult(intent, FlingsManager.FILE_REQ_CODE);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			Toast.makeText(sInstance, "Third Eye File chooser error. Please install a file manager.", 
	                    Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Adds shared URIs to FlingsManager and shows the flings screen. The action must be non-null,
	 * which both callers ensure, and actions other than the two send actions do nothing.
	 */
	private void parseFlings(Intent receivedIntent){
		String receivedAction = receivedIntent.getAction();
		//If intent was send from other application
		if(receivedAction.equals(Intent.ACTION_SEND)){
			// A single share carries one URI in EXTRA_STREAM, which is passed to addItem without a
			// null check.
			Uri receivedUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);

			//Add flings item
			FlingsManager.getInstance().addItem(receivedUri);

			// An existing flings fragment refreshes its list before it is shown. Otherwise a new
			// fragment is added without a tag and gets no refresh call here.
			FlingsFragment frag = mAdapter.getFlingsFragment();
			if(frag != null)
				frag.updateAdapter();
			else
				frag = new FlingsFragment();
			//Load Flinger Fragment
			getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, frag).commit();
		}
		else if(receivedAction.equals(Intent.ACTION_SEND_MULTIPLE)){
			// Reads from getIntent instead of the parameter. Both callers have made that the same
			// intent: onCreate's own intent, or the one onNewIntent set through setIntent.
			ArrayList<Parcelable> ps = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);

			// Each parcelable is cast to Uri and added in the order the sender listed it.
			for (int r = 0; r < ps.size(); r++) {
				// Fetch each file, and add as flings item
				Uri receivedUri = (Uri) ps.get(r);
				FlingsManager.getInstance().addItem(receivedUri);
			}

			FlingsFragment frag = mAdapter.getFlingsFragment();
			if(frag != null)
				frag.updateAdapter();
			else
				frag = new FlingsFragment();
			//Load Flinger Fragment
			getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, frag).commit();
		}
	}
	
	/**
	 * A public way for other screens to switch to flings. It reuses the tagged or static flings
	 * fragment or adds a new untagged one, and unlike the navigation item it leaves sharing mode
	 * as it is.
	 */
	public void showFlinger(){
		//Load Flinger Fragment
		Fragment frag = mAdapter.getFlingsFragment();
		if(frag == null)
			frag = new FlingsFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, frag).commit();
	}

	/**
	 * The notification is removed only when notifications are enabled. The flings ports are reset,
	 * the server service is stopped, audio is unmuted if muting was on, and then the activity
	 * finishes; onStop still removes the listener and unbinds afterwards.
	 */
	public void quitThirdEye(){
		// Remove the notification when the activity is destroyed
		if(mApplication.notificationEnabled){
			removeNotification();
		}

		//Release flings port on exit
		FlingsFragment.resetPorts();
		stopService(new Intent(this, CustomHttpServer.class));

		if(mApplication.mMuteAudio){
			SessionBuilder.getInstance().muteAudio(false);
		}

		this.finish();
	}

	private final ServiceConnection mHttpServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be the LocalBinder of BkssHttpServer, and the service it returns
			// must be a CustomHttpServer, or these casts throw.
			mHttpServer = (CustomHttpServer) ((BkssHttpServer.LocalBinder) service).getService();
			// Runs on every connection, so each rebind from onStart adds the listener and calls
			// start again.
			mHttpServer.addCallbackListener(mHttpCallbackListener);
			mHttpServer.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	private void removeNotification(){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// ID 0 is the only ID that showAppNotification and setNotification post, so this clears
		// the app's notification.
		notificationManager.cancel(0);
	}

	/**
	 * Both callbacks build their UI from ThirdEyeActivity.this, so they act on the activity that
	 * registered the listener rather than on sInstance.
	 */
	private final BkssHttpServer.CallbackListener mHttpCallbackListener = new BkssHttpServer.CallbackListener() {

		@Override
		public void onError(BkssHttpServer server, Exception e, int error) {
			// Launch alert if ports were busy (0: http, 1: https) and let the user change them in settings
			if(error == BkssHttpServer.ERROR_HTTP_PORT || error == BkssHttpServer.ERROR_HTTPS_PORT){
				String type = null;
				// type fills the port_bind_failed message. Because the enclosing check admits only
				// the two port errors, anything other than the HTTP error means HTTPS here.
				if(error == BkssHttpServer.ERROR_HTTP_PORT)
					type = "HTTP";
				else
					type = "HTTPS";

				new AlertDialog.Builder(ThirdEyeActivity.this)
				.setTitle(R.string.port_inuse)
				.setMessage(getString(R.string.port_bind_failed, type))
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK opens settings with request code 0 so the user can choose other
						// ports. onActivityResult does nothing special for that code.
						Intent home = new Intent(ThirdEyeActivity.this, SettingsActivity.class);
						startActivityForResult(home, 0);
					}
				})
				.show();
			}
			// SD card error
			else if(error == BkssHttpServer.ERROR_STORAGE){
				// The exception is kept on the application object, which holds the last caught
				// error.
				mApplication.lastCaughtException = e;
				Bundle bundle = new Bundle();
				bundle.putInt("title", R.string.str_sd_error_title);
				bundle.putString("message", getString(R.string.str_sd_error_desc));
				bundle.putInt("doPositiveString", R.string.str_ok);
				bundle.putInt("icon", R.mipmap.warning_48);
				bundle.putString("do_positive", "dismiss");
				bundle.putString("do_negative", "exit");
				// Only the positive callback acts, by dismissing the window. The negative callback
				// is left empty.
				MyDialogFragment dialog = MyDialogFragment.newInstance(ThirdEyeActivity.this, bundle, new MyDialogFragment.DialogCallback() {
					@Override
					public void doPositive(MyDialogFragment window) {
						//Just dismiss dialog
						window.dismiss();
					}

					@Override
					public void doNegative(MyDialogFragment window) {
					}
				});

				// Cancelable, so back or a tap outside also closes the error dialog.
				dialog.setCancelable(true);
				dialog.show(ThirdEyeActivity.this.getSupportFragmentManager(), "SD Card Error Dialog");
			}
		}


		@Override
		public void onMessage(BkssHttpServer server, int message) {
			//Throw message to fragments get updated
			try{
				// Messages 0 (stream started) and 1 (stream stopped) refresh the server, preview,
				// handset and tablet fragments; other codes are ignored.
				if(message == BkssHttpServer.MESSAGE_STREAMING_STARTED){
					// Update server related fragments
					if(mAdapter != null && mAdapter.getServerFragment() != null)
						mAdapter.getServerFragment().update();

					//Update preview fragments
					if(mAdapter != null && mAdapter.getPreviewFragment() != null)
						mAdapter.getPreviewFragment().update();

					//Update handset fragments
					if(mAdapter != null && mAdapter.getHandsetFragment() != null)
						mAdapter.getHandsetFragment().update();

					// The tablet fragment gets the same refresh. Each getter runs twice, once for
					// the null check and once for the call.
					if(mAdapter != null && mAdapter.getTabletFragment() != null)
						mAdapter.getTabletFragment().update();
				}
				else if(message == BkssHttpServer.MESSAGE_STREAMING_STOPPED){
					// Update server related fragments
					if(mAdapter != null && mAdapter.getServerFragment() != null)
						mAdapter.getServerFragment().update();

					//Update preview fragments
					if(mAdapter != null && mAdapter.getPreviewFragment() != null)
						mAdapter.getPreviewFragment().update();

					if(mAdapter != null && mAdapter.getHandsetFragment() != null)
						mAdapter.getHandsetFragment().update();

					if(mAdapter != null && mAdapter.getTabletFragment() != null)
						mAdapter.getTabletFragment().update();
				}
			}catch(Exception ex){
				// All updates share one try, so a failure in one skips the fragments after it for
				// that message.
				Log.d(TAG, "Update fragments failed. Error = "+ex.getMessage());
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Replaces notification 0 with the given one only when notifications are enabled. Otherwise
	 * the call is ignored and any current notification stays.
	 */
	public void setNotification(Notification notification){
		if(mApplication.notificationEnabled){
			//First remove the existing notification if any
			removeNotification();
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, notification);
		}
	}

	/**
	 * Posts an ongoing notification with ID 0 whose tap reopens the activity with exit false and
	 * whose exit button sends exit true to onNewIntent. The two PendingIntents use request codes 1
	 * and 2 because their intents differ only in extras, which PendingIntent matching ignores.
	 * With notifications off, it removes the existing one.
	 */
	private void showAppNotification(){

		if(mApplication.notificationEnabled){
			Intent exitIntent =  new Intent(this, ThirdEyeActivity.class);
			exitIntent.putExtra("exit", true);
			PendingIntent pIntent = PendingIntent.getActivity(this, 1, exitIntent, 0);

			Intent viewIntent =  new Intent(this, ThirdEyeActivity.class);
			viewIntent.putExtra("exit", false);
			PendingIntent viewPIntent = PendingIntent.getActivity(this, 2, viewIntent, 0);

			// Set the icon, scrolling text and timestamp
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				Log.w(TAG, "Loaded complex notification...");
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_main);
				builder.setContentIntent(viewPIntent);
				builder.setWhen(System.currentTimeMillis());
				builder.setTicker(getText(R.string.notification_title));
				builder.setContentTitle(getText(R.string.notification_title));
				builder.setContentText(getText(R.string.notification_content));

				Notification notification = builder.build();

				//Add custom view
				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
				contentView.setImageViewResource(R.id.notification_icon, R.mipmap.ic_main);
				contentView.setTextViewText(R.id.notification_title, getText(R.string.notification_title));
				contentView.setTextViewText(R.id.notification_message, getText(R.string.notification_content));
				contentView.setOnClickPendingIntent(R.id.exitapp, pIntent);
				notification.contentView = contentView;

				// The ongoing flag keeps the user from swiping the notification away, so it stays
				// until removeNotification runs.
				notification.flags |= Notification.FLAG_ONGOING_EVENT;

				// Send the notification.
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, notification);
			}
			else{
				Log.w(TAG, "Loaded basic notification...");
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_main);
				RemoteViews mContentView = new RemoteViews(this.getPackageName(), R.layout.statusbar);
				mContentView.setImageViewResource(R.id.notifimage, R.mipmap.ic_main);
				mContentView.setTextViewText(R.id.notiftitle, getText(R.string.notification_title));
				mContentView.setTextViewText(R.id.notiftext, getText(R.string.notification_content));
				mContentView.setOnClickPendingIntent(R.id.exitApp, pIntent);
				mBuilder.setContent(mContentView);
				mBuilder.setContentIntent(viewPIntent);
				//Set the priority
				mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
				Notification mNotif = mBuilder.build();
				mNotif.flags |= Notification.FLAG_ONGOING_EVENT;

				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, mNotif);
			}
		}
		else{
			removeNotification();
		}
	}

	public void log(String s){
		// Uses the application context, so the static dialogs can show a message through
		// getInstance().log.
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

	public SectionsPagerAdapter getAdapter(){
		// Null until initMainView has run.
		return mAdapter;
	}

	/**
	 * Shows the terms and conditions to user for acceptance.
	 */
	private void showTerms(){
		// termsPending blocks the back key until agree clears it. setCancelable(false) also stops
		// back and outside taps from closing the dialog, so only agree or decline closes it.
		termsPending = true;

		Log.i("bkss-", "Builder SDK - " + android.os.Build.VERSION.SDK_INT);
		DialogFragment mDialog = new TermsDialog();
		mDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme);
		mDialog.show(getSupportFragmentManager(), "Terms Dialog");
		mDialog.setCancelable(false);
	}

	/**
	 * As a static nested class it has no outer instance, so it uses sInstance as its context and
	 * to call back into the activity. It shows the bundled terms page in a WebView inside a
	 * ScrollView; agree records acceptance and decline quits.
	 */
	public static class TermsDialog extends DialogFragment {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(sInstance);

				WebView view = new WebView(sInstance);
				view.loadUrl("file:///android_asset/www/terms.htm");

				ScrollView scroll = new ScrollView(sInstance);
				scroll.addView(view);
				dialog.setView(scroll);
				dialog.setTitle(R.string.str_terms_and_conditions_title);

				dialog.setPositiveButton(R.string.str_agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sInstance);
                        // commit writes the preference synchronously, so the flag is stored before
                        // the dialog closes. onCreate and onNewIntent read this flag to decide
                        // whether to show the terms.
                        prefs.edit().putBoolean(KEY_FIRST_EXECUTION, false).commit();
						dialog.dismiss();
						sInstance.termsPending = false;
					}
				});

				dialog.setNegativeButton(R.string.str_decline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Declining leaves the flag true, so the terms show again on the next
						// launch.
						sInstance.quitThirdEye();
					}
				});

				return dialog.create();
			}
		};

	private void showAboutDialog(){
		DialogFragment mDialog = new AboutFragment();

		mDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme);
		mDialog.show(getSupportFragmentManager(), "About Dialog");
		// The about dialog is cancelable, unlike the terms, share and send dialogs.
		mDialog.setCancelable(true);
	}


	private void showShareOptions(){

		DialogFragment mDialog = new ShareDialog();
		mDialog.show(getSupportFragmentManager(), "Share Dialog");
		// Not cancelable, so only the OK button closes the share dialog.
		mDialog.setCancelable(false);
	}

	/**
	 * Offers two follow buttons that open web pages and a rate button whose icon, text and link
	 * come from the fixed distribution value in the two switches.
	 */
	public static class ShareDialog extends DialogFragment {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(sInstance);
				View view = sInstance.getLayoutInflater().inflate(R.layout.share_view, null, false);

				ImageButton fbLike = (ImageButton)view.findViewById(R.id.btn_fb_like);
				fbLike.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pages/Example-Software/1000000000"));
						// NO_HISTORY keeps the opened page out of the back history once the user
						// leaves it, and NEW_DOCUMENT opens it as a separate document task.
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
								Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						startActivity(browserIntent);
					}
				});

				ImageButton twFollow = (ImageButton)view.findViewById(R.id.btn_follow_twitter);
				twFollow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/pages/example_sw"));
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
								Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						startActivity(browserIntent);
					}
				});

				ImageButton storeRate = (ImageButton)view.findViewById(R.id.btn_googleplay_rate);
				ImageView mDistIcon = (ImageView)view.findViewById(R.id.app_store);
				TextView mDistDesc = (TextView)view.findViewById(R.id.lbl_rate_app);

				//Set proper store images and text
				// (80: Amazon, 81: Google Play, 82: Samsung, 83: SlideMe; this build is distributed on Google Play)
				switch (81){
					case 81:
						mDistIcon.setImageDrawable(getResources().getDrawable(R.drawable.google_play));
                        mDistDesc.setText(getResources().getString(R.string.str_rate_app_google));
						break;

					case 80:
						mDistDesc.setText(getResources().getString(R.string.str_rate_app_amazon));
						mDistIcon.setImageDrawable(getResources().getDrawable(R.drawable.amazon_appstore));
						break;

					case 82:
						mDistDesc.setText(getResources().getString(R.string.str_rate_app_samsung));
						mDistIcon.setImageDrawable(getResources().getDrawable(R.mipmap.samsung_apps));
						break;

                    case 83:
                        mDistDesc.setText(getResources().getString(R.string.str_rate_app_slideme));
                        mDistIcon.setImageDrawable(getResources().getDrawable(R.mipmap.slide_me));
                        break;
				}

				// With the fixed value 81, only the market branch runs. It opens the store listing
				// for this app's own package name.
				storeRate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Launch store page
						final String appPackageName = ThirdEyeApplication.getInstance().getApplicationContext().getPackageName();
						//Depending on the distribution channel, implement the corresponding link to open
						switch (81){
							case 82:
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.telrevan.android.thirdeye.nl"));
								browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
										Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								startActivity(browserIntent);
								break;

							case 80:
								Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/aw/dl/android?ref=com.telrevan.android.thirdeye.nl"));
								storeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
										Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								startActivity(storeIntent);
								break;

							case 81:
								// A market: link needs a store app to resolve. When none is
								// installed, the ActivityNotFoundException becomes a toast through
								// log.
								storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
								storeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
										Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								try {
									startActivity(storeIntent);
								} catch (ActivityNotFoundException anfe) {
									ThirdEyeActivity.getInstance().log(getString(R.string.str_market_not_found));
								}
								break;

                            case 83:
                                storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://slideme.org/application/ThirdEyeLive"));
                                storeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                startActivity(storeIntent);
                                break;
						}
					}
				});
				dialog.setView(view);

				dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				return dialog.create();
			}
		};

	/**
	 * Uses the same fragment tag as showShareOptions, so a tag lookup cannot tell the two dialogs
	 * apart.
	 */
	private void showSendOptions(){
		DialogFragment mDialog = new SendDialog();
		mDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragmentTheme);
		mDialog.show(getSupportFragmentManager(), "Share Dialog");
		mDialog.setCancelable(false);
	}

	/**
	 * Each button opens a messaging app with a body that joins a fixed greeting and the current
	 * text of the label beside it. No recipient is filled in, so the user chooses one.
	 */
	public static class SendDialog extends DialogFragment {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(sInstance);
				View view = sInstance.getLayoutInflater().inflate(R.layout.send_view, null, false);

				//If google play button is clicked ...
				final TextView mDownloadGooglePlay = (TextView)view.findViewById(R.id.lbl_send_googleplay);
				mDownloadGooglePlay.setLinksClickable(true);
				ImageButton mGooglePlay = (ImageButton)view.findViewById(R.id.btn_send_googleplay);
				mGooglePlay.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    try {
					  // The first attempt uses the messaging MIME type. Any exception, not only a
					  // missing handler, falls through to the sms: retry below.
					  intent.setType("vnd.android-dir/mms-sms");    
                      intent.putExtra("address", "");
                      intent.putExtra("sms_body", "Hello, check out this :> " +mDownloadGooglePlay.getText());
                      startActivity(intent);
                    } catch (Exception e) {
                      // setData clears the type set in the try block, so this retry is a plain
                      // "sms:" view intent that still carries the body extra. Without any
                      // messaging app, a message says so.
                      intent.setData(Uri.parse("sms:"));
                      intent.putExtra("sms_body", "Hello, check out this :> "+  mDownloadGooglePlay.getText());
                      try {
                        startActivity(intent);
                      } catch (ActivityNotFoundException anfe) {
                        ThirdEyeActivity.getInstance().log(getString(R.string.str_sms_not_found));
                      }
                    } 
				    }
				});

				final TextView mDownloadBkss = (TextView)view.findViewById(R.id.lbl_send_bkss);
				mDownloadBkss.setLinksClickable(true);
				ImageButton mBkss = (ImageButton)view.findViewById(R.id.btn_send_bkss);
				mBkss.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
				    try {
					  intent.setType("vnd.android-dir/mms-sms");    
                      intent.putExtra("address", "");
                      intent.putExtra("sms_body", "Hello, check out this :> " +mDownloadBkss.getText());
                      startActivity(intent);
                    } catch (Exception e) {
                      // Same fallback as the first button: a plain sms: view intent carrying the
                      // body, then a toast through log if no messaging app can take it.
                      intent.setData(Uri.parse("sms:"));
                      intent.putExtra("sms_body","Hello, check out this :> "+  mDownloadBkss.getText());
                      try {
                        startActivity(intent);
                      } catch (ActivityNotFoundException anfe) {
                        ThirdEyeActivity.getInstance().log(getString(R.string.str_sms_not_found));
                      }
                    } 
				    }
				});
			
				dialog.setView(view);
				dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				return dialog.create();
			}
		};
}

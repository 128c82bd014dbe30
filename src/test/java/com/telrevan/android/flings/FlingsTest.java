package com.telrevan.android.flings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevan.android.thirdeye.FileChooserActivity;
import com.telrevan.android.thirdeye.Harness;
import com.telrevan.android.thirdeye.SettingsActivity;
import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.ThirdEyeApplication;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.thirdeye.ui.FlingsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlingsTest {

	@Rule
	public final Harness harness = new Harness();

	private ThirdEyeActivity activity() {
		return harness.activity.get();
	}

	private static File file(String name, String text) throws Exception {
		return Harness.write(RuntimeEnvironment.getApplication().getFilesDir(), name, text);
	}

	private static Intent share(File... files) {
		ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
		for (File f : files)
			uris.add(Uri.fromFile(f));
		return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	}

	private ListView list() {
		return (ListView) activity().findViewById(R.id.list);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Harness.idle();
	}

	private static File history() {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "flings");
	}

	private Fragment fragment(String tag) {
		return activity().getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void clickDialogButton(String tag, int id) {
		fragment(tag).getView().findViewById(id).performClick();
		Harness.idle();
	}

	@Test
	public void sharedFilesAreListedAndDownloadedWithACount() throws Exception {
		File a = file("a.txt", "alpha");
		File b = file("b c.txt", "bravo");
		harness.launch(share(a, b), true);

		assertTrue(FlingsFragment.getInstance().isVisible());
		assertEquals(2, ((ListAdapter) FlingsFragment.getInstance().mAdapter).getCount());
		String listing = Harness.get("http://localhost:2520/");
		assertTrue(listing.contains("<a href=\"" + Uri.fromFile(b).getEncodedPath() + "\">b c.txt</a>"));
		assertTrue(listing.contains(">a.txt</a>"));

		String url = "http://localhost:2520" + Uri.fromFile(b).getEncodedPath();
		assertEquals("bravo", Harness.get(url));
		assertEquals("bravo", Harness.get(url));
		assertEquals(2, FlingsManager.getInstance().getDownloads(b.getPath()));
		assertEquals(0, FlingsManager.getInstance().getDownloads(a.getPath()));

		// A share into the running app shows the address to download from.
		harness.activity.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("d.txt", "d"))));
		Harness.idle();
		String message = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
		assertTrue(message, message.contains("http://" + ThirdEyeApplication.getInstance().getIpAddress() + " : 2520"));
		assertEquals(3, FlingsManager.getInstance().getFiles().size());
	}

	/** A media store stand-in that answers the data column for one content Uri. */
	public static class Media extends ContentProvider {
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pickedFileJoinsTheList() throws Exception {
		harness.launch();
		harness.open(R.id.nav_flinger);

		activity().findViewById(R.id.add_item).performClick();
		Intent chooser = shadowOf(activity()).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));

		Media.path = file("picked.pdf", "%PDF").getPath();
		Robolectric.setupContentProvider(Media.class, "media.test");
		harness.activity.pause().stop();
		shadowOf(activity()).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media.test/files/7")));
		harness.activity.restart().start().resume();
		Harness.idle();
		Bundle picked = FlingsManager.getInstance().getFiles().get(Uri.parse("content://media.test/files/7"));
		assertEquals(Media.path, picked.getString("filepath"));
		assertEquals("pdf", picked.getString("fileType"));
		assertEquals(1, list().getAdapter().getCount() - list().getHeaderViewsCount());
	}

	@Test
	public void fileChooserOpensFoldersAndReturnsThePickedFile() throws Exception {
		File root = android.os.Environment.getExternalStorageDirectory();
		File picked = Harness.write(root, "docs/report.txt", "report");
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
		ListView list = chooser.getListView();
		int docs = 0;
		while (!"docs/".equals(list.getAdapter().getItem(docs)))
			docs++;
		shadowOf(list).performItemClick(docs);
		assertEquals("report.txt", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(Uri.fromFile(picked), shadowOf(chooser).getResultIntent().getData());
	}

	@Test
	public void listOpensDescribesAndRemovesItems() throws Exception {
		File a = file("a.pdf", "alpha");
		File b = file("b.png", "png");
		File c = file("c.mp4", "video");
		harness.launch(share(a, b, c), true);
		ListView list = list();

		// Row 0 is the header.
		list.performItemClick(null, 1, 0);
		Intent view = shadowOf(activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(a), view.getData());
		assertEquals("application/pdf", view.getType());
		list.performItemClick(null, 3, 0);
		assertEquals("video/*", shadowOf(activity()).getNextStartedActivity().getType());
		FlingsManager.getInstance().removeItem(Uri.fromFile(c));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(1);
		Harness.idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(b.getPath()));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(FlingsManager.getInstance().getFiles().containsKey(Uri.fromFile(b)));
		assertFalse(new String(Files.readAllBytes(history().toPath()), "UTF-8").contains("b.png"));

		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.icon).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(FlingsManager.getInstance().getFiles().isEmpty());
		assertFalse(new String(Files.readAllBytes(history().toPath()), "UTF-8").contains("a.pdf"));
	}

	@Test
	public void historyReadsBackAfterARestart() throws Exception {
		File a = file("a&b's.txt", "alpha");
		harness.launch(share(a), true);
		Harness.get("http://localhost:2520" + Uri.fromFile(a).getEncodedPath());
		// The count reaches the history file with the next add.
		FlingsManager.getInstance().addItem(Uri.fromFile(file("b.htm", "bravo")));
		FlingsManager.getInstance().addItem(Uri.fromFile(file("c.pdf", "charlie")));
		harness.quit();

		harness.launch();
		List<Bundle> history = FlingsManager.getInstance().getHistory();
		assertEquals(3, history.size());
		assertEquals("a&b's.txt", history.get(0).getString("filename"));
		assertEquals(a.getPath(), history.get(0).getString("filepath"));
		assertEquals(1, history.get(0).getInt("flings"));
		assertEquals(3, FlingsManager.getInstance().getSortedHistory()[0].size());

		FlingsManager.getInstance().addItem(Uri.fromFile(a));
		harness.open(R.id.nav_flinger);
		harness.open(R.id.nav_recent);
		ListView recent = (ListView) activity().findViewById(R.id.recent_layout).findViewById(android.R.id.list);
		View row = recent.getAdapter().getView(0, null, recent);
		assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().trim().startsWith("TODAY, "));
		assertEquals("1", ((TextView) row.findViewById(R.id.downloads)).getText().toString().trim());
		// A recent page opens as HTML; a type with no viewer in the app only gets a toast.
		recent.performItemClick(null, 1, 0);
		assertEquals("text/html", shadowOf(activity()).getNextStartedActivity().getType());
		recent.performItemClick(null, 2, 0);
		assertEquals("This file cannot be viewed in this divice", ShadowToast.getTextOfLatestToast());
		// The active preview lists the one shared file and reports its count to the InfoFragment,
		// which offers to resume.
		ListView active = (ListView) activity().findViewById(R.id.active_layout).findViewById(android.R.id.list);
		assertEquals(1, active.getAdapter().getCount());
		View resume = activity().findViewById(R.id.resume);
		assertEquals(View.VISIBLE, resume.getVisibility());
		resume.performClick();
		Harness.idle();
		assertTrue(FlingsFragment.getInstance().isVisible());
	}

	@Test
	public void sortedHistoryFilesTodayYesterdayAndOlderApart() throws Exception {
		Calendar day = Calendar.getInstance();
		String[] dates = new String[3];
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd,HH:mm");
		dates[0] = format.format(day.getTime());
		day.add(Calendar.DAY_OF_MONTH, -1);
		dates[1] = format.format(day.getTime());
		day.add(Calendar.DAY_OF_MONTH, -40);
		dates[2] = format.format(day.getTime());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<com.telrevan.android.thirdeye.nl version=\"1\">\n<recent >\n");
		for (int i = 2; i >= 0; i--)
			xml.append("<item location='/f").append(i).append("' file_name='f").append(i).append("' file_type='txt' added='")
					.append(dates[i]).append("' file_size='1 Bytes' downloads='").append(i).append("'/>\n");
		Harness.write(history().getParentFile(), "flings", xml.append("</recent >\n</com.telrevan.android.thirdeye.nl>\n").toString());

		harness.launch();
		List<Bundle>[] sorted = FlingsManager.getInstance().getSortedHistory();
		for (int i = 0; i < 3; i++) {
			assertEquals(1, sorted[i].size());
			assertEquals("f" + i, sorted[i].get(0).getString("filename"));
		}
	}

	@Test
	public void dataWarningAllowsOrSwitchesMobileDataOff() throws Exception {
		harness.launch();
		harness.open(R.id.nav_flinger);
		assertTrue(fragment("Disable Wifi Data Dialog").isVisible());
		clickDialogButton("Disable Wifi Data Dialog", R.id.cancel_button);
		TelephonyManager telephony = (TelephonyManager) activity().getSystemService(Context.TELEPHONY_SERVICE);
		assertFalse(telephony.isDataEnabled());

		clickDialogButton("Disable Wifi Data Dialog", R.id.ok_button);
		assertNull(fragment("Disable Wifi Data Dialog"));
	}

	@Test
	public void serverDisabledDialogOpensSettings() throws Exception {
		Harness.prefs().edit().putBoolean("http_enabled", false).putBoolean("use_https", false).commit();
		harness.launch();
		harness.open(R.id.nav_flinger);
		clickDialogButton("Server Disabled Dialog", R.id.ok_button);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void httpsOnlyFlingsPageMovesHttpsToTheFlingsPort() throws Exception {
		Harness.prefs().edit().putBoolean("http_enabled", false).putBoolean("use_https", true)
				.putString("flings_port", "2533").commit();
		harness.launch();
		harness.open(R.id.nav_flinger);
		assertEquals("2533", Harness.prefs().getString("https_port", null));
		assertEquals(2533, harness.service.get().getHttpsPort());
	}

	@Test
	public void fileManagerSizesTypesIconsAndDates() throws Exception {
		harness.launch();
		File sized = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sized.bin");
		long[] lengths = { 1023, 1500, 1023L * 1024 + 5, 1500L * 1024, 1500L * 1024 * 1024 };
		String[] sizes = { "1023 Bytes", "1 KB", "1023 KB", "1 MB", "1 GB" };
		for (int i = 0; i < lengths.length; i++) {
			RandomAccessFile raf = new RandomAccessFile(sized, "rw");
			raf.setLength(lengths[i]);
			raf.close();
			assertEquals(sizes[i], new FileManager().parseUri(activity(), Uri.fromFile(sized)).fileInfo.getString("filesize"));
		}

		assertEquals("image", FileManager.getFileType(" png "));
		assertEquals("audio", FileManager.getFileType("m4a"));
		assertNull(FileManager.getFileType("pdf"));
		assertEquals(R.mipmap.mp4_icon, FileManager.getFileIcon("mp4"));
		assertEquals(R.mipmap.flv_icon, FileManager.getFileIcon("flv"));
		assertEquals(R.mipmap.excel_icon, FileManager.getFileIcon("xls"));
		assertEquals(R.mipmap.file_icon, FileManager.getFileIcon("JPG"));

		assertEquals("OLDER , 2001-02-03 04:05", FileManager.formatTime("2001-02-03,04:05"));
		assertEquals("b c", FileManager.getFileExtension("/a.b c"));
	}

	@Test
	public void downloadCountsFollowTheSharedPaths() throws Exception {
		File a = file("a+1.txt", "alpha");
		harness.launch(share(a), true);
		FlingsManager manager = FlingsManager.getInstance();
		assertFalse(manager.addItem(Uri.fromFile(a)));
		manager.updateDownloads("/not/shared.txt", null);
		assertEquals(0, manager.getDownloads(a.getPath()));
		// The path is compared as it is, though it holds a '+'.
		manager.updateDownloads(a.getPath(), null);
		assertEquals(1, manager.getDownloads(a.getPath()));
		Harness.get("http://localhost:2520" + Uri.fromFile(a).getEncodedPath());
		assertEquals(2, manager.getFiles().get(Uri.fromFile(a)).getInt("flings"));
	}
}

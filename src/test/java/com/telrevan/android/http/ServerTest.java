/*
 * Drives the real web server end to end under Robolectric: Harness launches the app with the real
 * CustomHttpServer, and each test talks to it over actual sockets on localhost. Tests write files
 * under the folder named by the "home_dir" preference, change settings with SharedPreferences
 * commits, and then check HTTP replies, content types and what the server page or dialogs show. In
 * these tests HTTP listens on 2520 and HTTPS on 2521, and every listener change is asserted right
 * after the commit, with no restart by the test. The Harness rule quits the activity and destroys
 * the service after each test.
 */
package com.telrevan.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import com.telrevan.android.thirdeye.Harness;
import com.telrevan.android.thirdeye.SettingsActivity;
import com.telrevan.android.thirdeye.ThirdEyeApplication;
import com.telrevan.android.thirdeye.nl.R;
import com.telrevan.android.utils.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	@Rule
	public final Harness harness = new Harness();

	/**
	 * If the preference is unset, new File(null) throws NullPointerException, so every test calls
	 * this only after harness.launch().
	 */
	private static File home() {
		return new File(Harness.prefs().getString("home_dir", null));
	}

	/**
	 * getContentType sends the request and returns the header whatever the status code is, so a
	 * 404 still gives a type.
	 */
	private static String type(String url) throws Exception {
		return new URL(url).openConnection().getContentType();
	}

	/**
	 * Throws NullPointerException if the id is not in the activity's current layout, so open the
	 * matching drawer page first.
	 */
	private String text(int id) {
		return ((TextView) harness.activity.get().findViewById(id)).getText().toString();
	}

	@Test
	public void servesWebFolderAndServerPageShowsIt() throws Exception {
		harness.launch();
		Harness.write(home(), "index.html", "<h1>Home</h1>");
		Harness.write(home(), "css/site.css", "h1 { color: red }");

		// No file is named home.htm, and with no "home_page" set the request is answered with
		// index.html.
		assertEquals("<h1>Home</h1>", Harness.get("http://localhost:2520/home.htm"));
		assertEquals("text/html", type("http://localhost:2520/home.htm"));
		assertEquals("h1 { color: red }", Harness.get("http://localhost:2520/css/site.css"));
		assertEquals("text/css", type("http://localhost:2520/css/site.css"));
		// Harness.status reads the code from getResponseCode, so a 404 comes back as a number and
		// not as an exception.
		assertEquals(404, Harness.status("http://localhost:2520/missing.txt"));

		harness.open(R.id.nav_server);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_server_active), text(R.id.web_host_state));
		assertTrue(text(R.id.web_host_state_info).contains(new File(home(), "index.html").getPath()));
		// The URL is built from the device's local IP address and the HTTP port, not from
		// localhost.
		assertEquals("http://" + Utilities.getLocalIpAddress(true) + ":2520/home.htm", text(R.id.web_url));
	}

	@Test
	public void serverPageTellsUnsetFromInvalidHomePage() throws Exception {
		harness.launch();
		harness.open(R.id.nav_server);
		// With no "home_page" preference, the page says no home page is set.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_home_page_not_set), text(R.id.web_host_state_info));

		Harness.prefs().edit().putString("home_page", "start.htm").commit();
		// The pause and resume make the page read the preference again, and idle runs the
		// main-looper work it posts before the view is read; start.htm was never written, so it
		// counts as invalid.
		harness.activity.pause().resume();
		Harness.idle();
		assertTrue(text(R.id.web_host_state_info).startsWith(
				RuntimeEnvironment.getApplication().getString(R.string.str_invalid_home_page)));
	}

	@Test
	public void httpsServesWithTheShippedCertificateOnceEnabled() throws Exception {
		harness.launch();
		Harness.write(home(), "index.html", "secure");
		assertFalse(harness.service.get().isHttpsEnabled());

		// The commit alone must bring up the HTTPS listener on 2521.
		Harness.prefs().edit().putBoolean("use_https", true).commit();
		SSLContext context = SSLContext.getInstance("TLS");
		// The client accepts any chain and any host name, so the test can connect to the server's
		// own certificate and read its subject.
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:2521/home.htm").openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true);
		assertEquals(200, connection.getResponseCode());
		// getName gives the RFC 2253 form with no space after each comma, and the replace adds one
		// to match the expected string.
		assertEquals("CN=Third Eye, O=Third Eye",
				((X509Certificate) connection.getServerCertificates()[0]).getSubjectX500Principal().getName().replace(",", ", "));

		// With HTTPS alone, the server page gives the home page's https address.
		Harness.prefs().edit().putBoolean("http_enabled", false).commit();
		harness.open(R.id.nav_server);
		assertEquals("https://" + Utilities.getLocalIpAddress(true) + ":2521/home.htm", text(R.id.web_url));
	}

	@Test
	public void portChangeMovesTheListener() throws Exception {
		harness.launch();
		// The port is stored as a string preference; the commit must move the listener from 2520
		// to 2530.
		Harness.prefs().edit().putString("http_port", "2530").commit();
		assertEquals(2530, harness.service.get().getHttpPort());
		assertEquals(404, Harness.status("http://localhost:2530/missing.txt"));
		try {
			// Nothing should listen on the old port, so the connect fails with ConnectException
			// and fail is never reached.
			Harness.status("http://localhost:2520/missing.txt");
			fail("the old port still listens");
		} catch (ConnectException expected) {
		}

		Harness.prefs().edit().putBoolean("http_enabled", false).commit();
		try {
			Harness.status("http://localhost:2530/missing.txt");
			fail("a disabled listener still listens");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void mimeTableAndPathMapping() throws Exception {
		harness.launch();
		// A space in the name and an uppercase extension: the request uses %20, and the header
		// must still be text/html.
		Harness.write(home(), "page one.HTM", "one");
		Harness.write(home(), "data.xyz", "xyz");
		Harness.write(home(), "sub/start.htm", "start");
		// A file in the parent of the web folder, outside the served tree.
		Harness.write(home().getParentFile(), "secret.txt", "secret");

		assertEquals("text/html", type("http://localhost:2520/page%20one.HTM"));
		// An extension missing from the table falls back to application/octet-stream.
		assertEquals("application/octet-stream", type("http://localhost:2520/data.xyz"));
		// The type is passed with a leading space, yet the header comes back as
		// application/x-test.
		ModAssetServer.addMimes("xyz", " application/x-test");
		assertEquals("application/x-test", type("http://localhost:2520/data.xyz"));

		Harness.prefs().edit().putString("home_page", "sub/start.htm").commit();
		// The query string is ignored and home.htm maps to the home_page path, relative to the web
		// folder.
		assertEquals("start", Harness.get("http://localhost:2520/home.htm?x=1"));
		// A folder path gets 404: no listing and no index file.
		assertEquals(404, Harness.status("http://localhost:2520/sub/"));
		// An encoded ".." must not reach the parent folder, so secret.txt is not served.
		assertEquals(404, Harness.status("http://localhost:2520/%2E%2E/secret.txt"));
	}

	@Test
	public void portInUseBringsThePortDialogWhichOpensSettings() throws Exception {
		// Holding 2520 before launch makes the server's bind fail; the finally block releases the
		// port even if launch throws.
		ServerSocket taken = new ServerSocket(2520);
		try {
			harness.launch();
		} finally {
			taken.close();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.port_inuse),
				shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("HTTP"));
		// The dialog's positive button must start SettingsActivity, which is read from the
		// activity's started-intent record.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(harness.activity.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void httpsPortInUseIsReportedAsHttps() throws Exception {
		harness.launch();
		// The port is taken after launch, so only the HTTPS bind, done during the commit, fails,
		// and the message must name HTTPS.
		ServerSocket taken = new ServerSocket(2521);
		try {
			Harness.prefs().edit().putBoolean("use_https", true).commit();
		} finally {
			taken.close();
		}
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("HTTPS"));
	}

	@Test
	public void unmountedStorageBringsTheSdCardDialog() throws Exception {
		harness.launch();
		// Null before the change shows that the exception checked below comes from the unmounted
		// storage.
		assertNull(ThirdEyeApplication.getInstance().lastCaughtException);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The full lifecycle round trip makes the activity check storage again after the state
		// changes.
		harness.activity.pause().stop().restart().start().resume();
		Harness.idle();
		assertTrue(harness.activity.get().getSupportFragmentManager().findFragmentByTag("SD Card Error Dialog").isAdded());
		assertTrue(ThirdEyeApplication.getInstance().lastCaughtException.getMessage().contains("not mounted"));
	}
}

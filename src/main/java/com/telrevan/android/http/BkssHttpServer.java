package com.telrevan.android.http;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telrevan.android.thirdeye.nl.R;

import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTP and HTTPS server, run as a bound service. It listens on the ports that the settings
 * give and moves its listeners when those settings change. Subclasses register the request
 * handlers.
 */
public class BkssHttpServer extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "BkssHttpServer";

	/** The normal HTTP port, which FlingsFragment.resetPorts restores. */
	public static final int TEMP_PORT = 2520;
	public static final int DEFAULT_HTTPS_PORT = 2521;

	/** Errors: a port that cannot be bound (0 HTTP, 1 HTTPS), external storage not mounted. */
	public static final int ERROR_HTTP_PORT = 0;
	public static final int ERROR_HTTPS_PORT = 1;
	public static final int ERROR_STORAGE = 251;

	/** Messages: a stream started, a stream stopped. */
	public static final int MESSAGE_STREAMING_STARTED = 0;
	public static final int MESSAGE_STREAMING_STOPPED = 1;

	private static final char[] KEYSTORE_PASSWORD = "thirdeye".toCharArray();

	public interface CallbackListener {
		void onError(BkssHttpServer server, Exception e, int error);

		void onMessage(BkssHttpServer server, int message);
	}

	public class LocalBinder extends Binder {
		public BkssHttpServer getService() {
			return BkssHttpServer.this;
		}
	}

	private final LocalBinder mBinder = new LocalBinder();
	private final LinkedList<CallbackListener> mListeners = new LinkedList<CallbackListener>();
	private final UriHttpRequestHandlerMapper mHandlers = new UriHttpRequestHandlerMapper();
	protected SharedPreferences mPrefs;
	private HttpServer mHttp, mHttps;

	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		synchronized (this) {
			mHttp = close(mHttp);
			mHttps = close(mHttps);
		}
		super.onDestroy();
	}

	/** Registers a handler for a request path pattern, as UriHttpRequestHandlerMapper takes it. */
	protected void addRequestHandler(String pattern, HttpRequestHandler handler) {
		mHandlers.register(pattern, handler);
	}

	/**
	 * Opens the listeners that the settings ask for. A listener already open on the right port
	 * stays open.
	 */
	public void start() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			postError(new IOException("External storage is not mounted"), ERROR_STORAGE);
		openListeners();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("http_port".equals(key) || "https_port".equals(key) || "http_enabled".equals(key) || "use_https".equals(key))
			openListeners();
	}

	private synchronized void openListeners() {
		mHttp = listen(mHttp, isHttpEnabled(), getHttpPort(), false);
		mHttps = listen(mHttps, isHttpsEnabled(), getHttpsPort(), true);
	}

	private HttpServer listen(HttpServer server, boolean enabled, int port, boolean secure) {
		if (server != null && enabled && server.getLocalPort() == port)
			return server;
		close(server);
		if (!enabled)
			return null;
		try {
			ServerBootstrap bootstrap = ServerBootstrap.bootstrap()
					.setListenerPort(port)
					.setServerInfo("ThirdEye/1.0")
					.setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build())
					.setHandlerMapper(mHandlers);
			if (secure)
				bootstrap.setSslContext(createSslContext());
			HttpServer newServer = bootstrap.create();
			newServer.start();
			Log.i(TAG, (secure ? "HTTPS" : "HTTP") + " listening on port " + port);
			return newServer;
		} catch (Exception e) {
			postError(e, secure ? ERROR_HTTPS_PORT : ERROR_HTTP_PORT);
			return null;
		}
	}

	private static HttpServer close(HttpServer server) {
		if (server != null)
			server.shutdown(1, TimeUnit.SECONDS);
		return null;
	}

	/** TLS with the self-signed certificate of the keystore in the app's resources. */
	private SSLContext createSslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = getResources().openRawResource(R.raw.keystore);
		try {
			keyStore.load(in, KEYSTORE_PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public boolean isHttpEnabled() {
		return mPrefs.getBoolean("http_enabled", true);
	}

	public boolean isHttpsEnabled() {
		return mPrefs.getBoolean("use_https", false);
	}

	public int getHttpPort() {
		return Integer.parseInt(mPrefs.getString("http_port", String.valueOf(TEMP_PORT)));
	}

	public int getHttpsPort() {
		return Integer.parseInt(mPrefs.getString("https_port", String.valueOf(DEFAULT_HTTPS_PORT)));
	}

	public void addCallbackListener(CallbackListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeCallbackListener(CallbackListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	private List<CallbackListener> listeners() {
		synchronized (mListeners) {
			return new ArrayList<CallbackListener>(mListeners);
		}
	}

	protected void postError(Exception e, int error) {
		Log.e(TAG, "Server error " + error, e);
		for (CallbackListener listener : listeners())
			listener.onError(this, e, error);
	}

	protected void postMessage(int message) {
		for (CallbackListener listener : listeners())
			listener.onMessage(this, message);
	}
}

package com.telrevan.android.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telrevan.android.flings.FileManager;
import com.telrevan.android.thirdeye.ThirdEyeApplication;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Serves the web folder: the files under the setting home_dir, by their path, with the Content-Type
 * of the MIME table. /home.htm answers the home page, home_dir + home_page.
 */
public class ModAssetServer implements HttpRequestHandler {

	private static final String HOME_PATH = "/home.htm";

	private static final Map<String, String> sMimeTypes = new ConcurrentSkipListMap<String, String>();

	static {
		String[] types = {
				"htm", "text/html", "html", "text/html", "css", "text/css", "js", "application/javascript",
				"json", "application/json", "xml", "text/xml", "txt", "text/plain",
				"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
				"bmp", "image/bmp", "svg", "image/svg+xml", "ico", "image/x-icon",
				"mp3", "audio/mpeg", "m4a", "audio/mp4", "ogg", "audio/ogg", "wav", "audio/wav",
				"mp4", "video/mp4", "3gp", "video/3gpp", "webm", "video/webm", "flv", "video/x-flv", "mpg", "video/mpeg",
				"pdf", "application/pdf", "rtf", "application/rtf", "doc", "application/msword",
				"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xls", "application/vnd.ms-excel", "zip", "application/zip",
				"apk", "application/vnd.android.package-archive", "sdp", "application/sdp" };
		for (int i = 0; i < types.length; i += 2)
			sMimeTypes.put(types[i], types[i + 1]);
	}

	private final Context mContext;

	public ModAssetServer(Context context) {
		mContext = context;
	}

	/** Extension to MIME type. */
	public static Map<String, String> getMimeTypes() {
		return sMimeTypes;
	}

	/** Adds a type that the server uses from then on. */
	public static void addMimes(String ext, String mime) {
		sMimeTypes.put(ext.trim().toLowerCase(Locale.ROOT), mime.trim());
	}

	public static String getMimeType(String fileName) {
		String mime = sMimeTypes.get(FileManager.getFileExtension(fileName).toLowerCase(Locale.ROOT));
		return mime == null ? "application/octet-stream" : mime;
	}

	/** The URL-decoded path of a request, without its query. */
	public static String getPath(HttpRequest request) {
		String uri = request.getRequestLine().getUri();
		int query = uri.indexOf('?');
		if (query >= 0)
			uri = uri.substring(0, query);
		try {
			return URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return uri;
		}
	}

	/** The file that a request path names, or null for a path that leaves home_dir. */
	private File getFile(String path) throws IOException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		File root = new File(prefs.getString("home_dir", ThirdEyeApplication.getInstance().ROOT_STORAGE_PATH)).getCanonicalFile();
		if (HOME_PATH.equals(path))
			path = prefs.getString("home_page", "index.html");
		File file = new File(root, path).getCanonicalFile();
		for (File parent = file; parent != null; parent = parent.getParentFile())
			if (parent.equals(root))
				return file;
		return null;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
		File file = getFile(getPath(request));
		if (file == null || !file.isFile()) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			response.setEntity(new StringEntity("<html><body><h1>404 Not Found</h1></body></html>", ContentType.TEXT_HTML));
			return;
		}
		FileEntity entity = new FileEntity(file);
		entity.setContentType(getMimeType(file.getName()));
		response.setStatusCode(HttpStatus.SC_OK);
		response.setEntity(entity);
	}
}

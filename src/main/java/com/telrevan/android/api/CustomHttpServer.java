package com.telrevan.android.api;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.telrevan.android.flings.FlingsManager;
import com.telrevan.android.http.BkssHttpServer;
import com.telrevan.android.http.ModAssetServer;
import com.telrevan.android.streaming.Session;
import com.telrevan.android.streaming.SessionBuilder;
import com.telrevan.android.thirdeye.ThirdEyeApplication;

import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpRequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's server: the web folder, the flings that other devices download, and the stream that
 * a client asks for at /stream.sdp and ends at /stop.
 */
public class CustomHttpServer extends BkssHttpServer {

	private ModAssetServer mAssetServer;

	@Override
	public void onCreate() {
		super.onCreate();
		mAssetServer = new ModAssetServer(this);
		addRequestHandler("/stream.sdp", mStreamHandler);
		addRequestHandler("/stop", mStopHandler);
		addRequestHandler("*", mFlingsHandler);
	}

	@Override
	public void onDestroy() {
		stopStream();
		super.onDestroy();
	}

	public boolean isStreaming() {
		Session session = SessionBuilder.session;
		return session != null && session.isStreaming();
	}

	public long getBitrate() {
		Session session = SessionBuilder.session;
		return session == null ? 0 : session.getBitrate();
	}

	public boolean hasVideoTrack() {
		Session session = SessionBuilder.session;
		return session != null && session.getVideoTrack() != null;
	}

	public boolean hasAudioTrack() {
		Session session = SessionBuilder.session;
		return session != null && session.getAudioTrack() != null;
	}

	/** Builds a session from the streaming settings for the client and starts it. */
	private synchronized Session startStream(String origin, String client) {
		if (isStreaming())
			SessionBuilder.session.stop();
		Session session = SessionBuilder.getInstance()
				.setAddresses(origin, client)
				.setAudioEncoder(mPrefs.getBoolean("stream_audio", true) ? mPrefs.getString("audio_encoder", "aac") : null)
				.setVideoEncoder(mPrefs.getBoolean("stream_video", true) ? mPrefs.getString("video_encoder", "h264") : null)
				.setVideoQuality(mPrefs.getInt("video_resX", 640), mPrefs.getInt("video_resY", 480),
						Integer.parseInt(mPrefs.getString("video_framerate", "15")),
						Integer.parseInt(mPrefs.getString("video_bitrate", "500")) * 1000)
				.build();
		session.start();
		ThirdEyeApplication app = ThirdEyeApplication.getInstance();
		if (app.applicationForeground && app.mMuteAudio)
			SessionBuilder.getInstance().muteAudio(true);
		postMessage(MESSAGE_STREAMING_STARTED);
		return session;
	}

	private synchronized void stopStream() {
		if (SessionBuilder.session != null)
			SessionBuilder.session.stop();
		postMessage(MESSAGE_STREAMING_STOPPED);
	}

	private final HttpRequestHandler mStreamHandler = new HttpRequestHandler() {
		@Override
		public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
			HttpInetConnection connection = (HttpInetConnection) context.getAttribute(HttpCoreContext.HTTP_CONNECTION);
			Session session = startStream(connection.getLocalAddress().getHostAddress(),
					connection.getRemoteAddress().getHostAddress());
			response.setEntity(new StringEntity(session.getSessionDescription(), ContentType.create("application/sdp", "UTF-8")));
		}
	};

	private final HttpRequestHandler mStopHandler = new HttpRequestHandler() {
		@Override
		public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
			stopStream();
			response.setEntity(new StringEntity("Stream stopped", ContentType.TEXT_PLAIN));
		}
	};

	/**
	 * A shared file's path downloads it and counts the download; / lists the shared files while
	 * the app is sharing. Every other path goes to the web folder.
	 */
	private final HttpRequestHandler mFlingsHandler = new HttpRequestHandler() {
		@Override
		public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
			String path = ModAssetServer.getPath(request);
			List<Bundle> flings = getFlings();
			for (Bundle fling : flings) {
				if (path.equals(fling.getString("filepath"))) {
					FileEntity entity = new FileEntity(new File(path));
					entity.setContentType(ModAssetServer.getMimeType(path));
					response.setEntity(entity);
					response.setHeader("Content-Disposition", "attachment; filename=\"" + fling.getString("filename") + "\"");
					FlingsManager.getInstance().updateDownloads(path, request);
					return;
				}
			}
			if ("/".equals(path) && ThirdEyeApplication.getInstance().mSharing) {
				StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Flings</title></head><body><ul>");
				for (Bundle fling : flings) {
					html.append("<li><a href=\"").append(Uri.fromFile(new File(fling.getString("filepath"))).getEncodedPath())
							.append("\">").append(TextUtils.htmlEncode(fling.getString("filename")))
							.append("</a> (").append(fling.getString("filesize")).append(")</li>");
				}
				response.setEntity(new StringEntity(html.append("</ul></body></html>").toString(), ContentType.create("text/html", "UTF-8")));
				return;
			}
			mAssetServer.handle(request, response, context);
		}
	};

	private static List<Bundle> getFlings() {
		FlingsManager manager = FlingsManager.getInstance();
		synchronized (manager) {
			return new ArrayList<Bundle>(manager.getFiles().values());
		}
	}
}

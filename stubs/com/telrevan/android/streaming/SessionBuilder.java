/*
 * Stand-in for the streaming library's session builder. The camera, microphone and encoders are a
 * device that is not rebuilt here: the builder makes a Session from the values it is given, and no
 * frames or samples are captured.
 */
package com.telrevan.android.streaming;

import com.telrevan.android.streaming.gl.SurfaceView;

public class SessionBuilder {

	/** The session built last. */
	public static Session session;

	private static SessionBuilder sInstance;

	private String mOrigin = "0.0.0.0", mDestination = "0.0.0.0";
	private String mAudioEncoder, mVideoEncoder;
	private int mWidth, mHeight, mFramerate, mVideoBitrate;

	public static synchronized SessionBuilder getInstance() {
		if (sInstance == null)
			sInstance = new SessionBuilder();
		return sInstance;
	}

	/** No camera is rebuilt here, so there is no preview to turn. */
	public SessionBuilder setPreviewOrientation(int orientation) {
		return this;
	}

	/** No camera is rebuilt here, so nothing is drawn into the surface. */
	public SessionBuilder setSurfaceView(SurfaceView surfaceView) {
		return this;
	}

	/** The address the stream comes from and the address of the client it goes to. */
	public SessionBuilder setAddresses(String origin, String destination) {
		mOrigin = origin;
		mDestination = destination;
		return this;
	}

	/** The audio encoder, or null for no audio track. */
	public SessionBuilder setAudioEncoder(String encoder) {
		mAudioEncoder = encoder;
		return this;
	}

	/** The video encoder, or null for no video track. */
	public SessionBuilder setVideoEncoder(String encoder) {
		mVideoEncoder = encoder;
		return this;
	}

	/** Frame size in pixels, frames per second and bits per second. */
	public SessionBuilder setVideoQuality(int width, int height, int framerate, int bitrate) {
		mWidth = width;
		mHeight = height;
		mFramerate = framerate;
		mVideoBitrate = bitrate;
		return this;
	}

	public synchronized Session build() {
		Session.Track audio = mAudioEncoder == null ? null : Session.Track.audio(mAudioEncoder);
		Session.Track video = mVideoEncoder == null ? null
				: Session.Track.video(mVideoEncoder, mWidth, mHeight, mFramerate, mVideoBitrate);
		session = new Session(mOrigin, mDestination, audio, video);
		return session;
	}

	/** Mutes or unmutes the audio track of the current session. */
	public synchronized void muteAudio(boolean mute) {
		if (session != null && session.getAudioTrack() != null)
			session.getAudioTrack().setMuted(mute);
	}
}

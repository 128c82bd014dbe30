/*
 * Stand-in for the streaming library's session: an audio and a video track described by their
 * encoder settings, started and stopped, and described in SDP for the client. The device that
 * would capture and send the media is not rebuilt here, so no RTP packets are sent.
 */
package com.telrevan.android.streaming;

import java.util.Locale;

public class Session {

	public static class Track {
		public final String encoder;
		public final int width, height, framerate, bitrate;
		private volatile boolean mMuted;

		private Track(String encoder, int width, int height, int framerate, int bitrate) {
			this.encoder = encoder;
			this.width = width;
			this.height = height;
			this.framerate = framerate;
			this.bitrate = bitrate;
		}

		/** AMR-NB runs at 12.2 kbit/s, AAC here at 32 kbit/s. */
		static Track audio(String encoder) {
			return new Track(encoder, 0, 0, 0, "amr".equalsIgnoreCase(encoder) ? 12200 : 32000);
		}

		static Track video(String encoder, int width, int height, int framerate, int bitrate) {
			return new Track(encoder, width, height, framerate, bitrate);
		}

		public boolean isMuted() {
			return mMuted;
		}

		public void setMuted(boolean muted) {
			mMuted = muted;
		}
	}

	private final String mOrigin, mDestination;
	private final Track mAudio, mVideo;
	private final long mId = System.currentTimeMillis();
	private volatile boolean mStreaming;

	Session(String origin, String destination, Track audio, Track video) {
		mOrigin = origin;
		mDestination = destination;
		mAudio = audio;
		mVideo = video;
	}

	public Track getAudioTrack() {
		return mAudio;
	}

	public Track getVideoTrack() {
		return mVideo;
	}

	public void start() {
		mStreaming = true;
	}

	public void stop() {
		mStreaming = false;
	}

	public boolean isStreaming() {
		return mStreaming;
	}

	/** The sum of the track bitrates, in bits per second. */
	public long getBitrate() {
		return (mAudio == null ? 0 : mAudio.bitrate) + (mVideo == null ? 0 : mVideo.bitrate);
	}

	public String getSessionDescription() {
		StringBuilder sdp = new StringBuilder();
		sdp.append("v=0\r\n")
				.append("o=- ").append(mId).append(' ').append(mId).append(" IN IP4 ").append(mOrigin).append("\r\n")
				.append("s=Third Eye\r\n")
				.append("c=IN IP4 ").append(mDestination).append("\r\n")
				.append("t=0 0\r\n");
		if (mAudio != null) {
			boolean amr = "amr".equalsIgnoreCase(mAudio.encoder);
			sdp.append("m=audio 5004 RTP/AVP 96\r\n")
					.append("b=AS:").append(mAudio.bitrate / 1000).append("\r\n")
					.append(amr ? "a=rtpmap:96 AMR/8000\r\n" : "a=rtpmap:96 mpeg4-generic/8000\r\n");
		}
		if (mVideo != null) {
			boolean h263 = "h263".equalsIgnoreCase(mVideo.encoder);
			sdp.append("m=video 5006 RTP/AVP 97\r\n")
					.append("b=AS:").append(mVideo.bitrate / 1000).append("\r\n")
					.append(h263 ? "a=rtpmap:97 H263-1998/90000\r\n" : "a=rtpmap:97 H264/90000\r\n")
					.append(String.format(Locale.ROOT, "a=framerate:%d\r\na=framesize:97 %d-%d\r\n",
							mVideo.framerate, mVideo.width, mVideo.height));
		}
		return sdp.toString();
	}
}

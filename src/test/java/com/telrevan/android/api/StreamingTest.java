package com.telrevan.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.telrevan.android.streaming.SessionBuilder;
import com.telrevan.android.thirdeye.Harness;
import com.telrevan.android.thirdeye.ThirdEyeActivity;
import com.telrevan.android.thirdeye.nl.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

	private static final String SERVER = "http://localhost:2520";

	@Rule
	public final Harness harness = new Harness();

	private ThirdEyeActivity activity() {
		return harness.activity.get();
	}

	private String text(int id) {
		return ((TextView) activity().findViewById(id)).getText().toString();
	}

	private static String request(String path) throws Exception {
		String answer = Harness.get(SERVER + path);
		Harness.idle();
		return answer;
	}

	@Test
	public void clientStartsAndStopsTheStreamAndTheScreensFollow() throws Exception {
		harness.launch();
		assertEquals("application/sdp; charset=UTF-8", new URL(SERVER + "/stream.sdp").openConnection().getContentType());
		Harness.idle();
		assertEquals("Streaming", text(R.id.advice));
		request("/stop");
		assertEquals("Connected.", text(R.id.advice));

		request("/stream.sdp");
		harness.open(R.id.nav_server);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_streaming_http), text(R.id.stream_info));
		assertEquals("532 kbps", text(R.id.bitrate));
		// Paused, the page stops rewriting the bitrate; resumed, it starts again.
		TextView bitrate = (TextView) activity().findViewById(R.id.bitrate);
		harness.activity.pause();
		bitrate.setText("");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("", bitrate.getText().toString());
		harness.activity.resume();
		Harness.idle();
		assertEquals("532 kbps", bitrate.getText().toString());

		harness.open(R.id.nav_streamer);
		assertEquals(View.GONE, activity().findViewById(R.id.info).getVisibility());

		assertEquals("Stream stopped", request("/stop"));
		assertFalse(SessionBuilder.session.isStreaming());
		assertEquals(View.VISIBLE, activity().findViewById(R.id.tooltip).getVisibility());
		harness.open(R.id.nav_server);
		assertEquals(View.GONE, activity().findViewById(R.id.bitrate_layout).getVisibility());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletScreenFollowsTheStream() throws Exception {
		harness.launch();
		request("/stream.sdp");
		assertEquals("Streaming", text(R.id.advice));
		request("/stop");
		assertEquals("Connected.", text(R.id.advice));
	}

	@Test
	public void sessionFollowsTheStreamingSettings() throws Exception {
		harness.launch();
		String sdp = request("/stream.sdp");
		assertTrue(sdp.contains("c=IN IP4 127.0.0.1\r\n"));
		assertTrue(sdp.contains("m=audio 5004 RTP/AVP 96\r\nb=AS:32\r\na=rtpmap:96 mpeg4-generic/8000\r\n"));
		assertTrue(sdp.contains("a=rtpmap:97 H264/90000\r\na=framerate:15\r\na=framesize:97 640-480\r\n"));

		Harness.prefs().edit().putBoolean("stream_audio", false).putString("video_encoder", "h263")
				.putInt("video_resX", 1280).putInt("video_resY", 720)
				.putString("video_framerate", "30").putString("video_bitrate", "1000").commit();
		sdp = request("/stream.sdp");
		assertFalse(sdp.contains("m=audio"));
		assertTrue(sdp.contains("m=video 5006 RTP/AVP 97\r\nb=AS:1000\r\na=rtpmap:97 H263-1998/90000\r\na=framerate:30\r\na=framesize:97 1280-720\r\n"));
		assertFalse(harness.service.get().hasAudioTrack());
		assertEquals(1000000, harness.service.get().getBitrate());

		// Audio alone: the preview shows its audio icon instead of the tip.
		harness.open(R.id.nav_streamer);
		Harness.prefs().edit().putBoolean("stream_audio", true).putString("audio_encoder", "amr")
				.putBoolean("stream_video", false).commit();
		sdp = request("/stream.sdp");
		assertFalse(sdp.contains("m=video"));
		assertTrue(sdp.contains("a=rtpmap:96 AMR/8000"));
		assertEquals(View.VISIBLE, activity().findViewById(R.id.preview_icon).getVisibility());
		assertEquals(View.GONE, activity().findViewById(R.id.tooltip).getVisibility());
	}

	@Test
	public void audioIsMutedOnlyWhileTheAppIsInTheForeground() throws Exception {
		Harness.prefs().edit().putBoolean("cam_sound_disable", true).commit();
		harness.launch();
		request("/stream.sdp");
		assertTrue(SessionBuilder.session.getAudioTrack().isMuted());
		harness.activity.pause();
		assertFalse(SessionBuilder.session.getAudioTrack().isMuted());
		harness.activity.resume();
		Harness.idle();
		assertTrue(SessionBuilder.session.getAudioTrack().isMuted());
	}

	@Test
	public void serviceEndStopsTheStream() throws Exception {
		harness.launch();
		request("/stream.sdp");
		assertTrue(harness.service.get().isStreaming());
		harness.service.destroy();
		assertFalse(SessionBuilder.session.isStreaming());
	}
}

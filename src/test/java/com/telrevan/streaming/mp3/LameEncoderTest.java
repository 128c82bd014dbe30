/*
 * Encodes one second of a 440 Hz mono tone at 128 kbps through LameEncoder's static calls, in the
 * order init, encode, flush, close. It then decodes the result with JLayer to check sample rate,
 * bitrate, length and loudness.
 */
package com.telrevan.streaming.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class LameEncoderTest {

	@Test
	public void encodesASecondOfToneThatDecodesBack() throws Exception {
		int rate = 44100;
		short[] tone = new short[rate];
		for (int i = 0; i < rate; i++)
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));

		LameEncoder.init(rate, 1, rate, 128, 5);
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		// Ten chunks of 4410 make exactly 44100 samples; the same chunk is passed as both channel
		// buffers.
		for (int start = 0; start < rate; start += 4410) {
			short[] chunk = Arrays.copyOfRange(tone, start, start + 4410);
			mp3.write(buffer, 0, LameEncoder.encode(chunk, chunk, chunk.length, buffer));
		}
		// Flush writes out the frames the encoder still holds.
		mp3.write(buffer, 0, LameEncoder.flush(buffer));
		LameEncoder.close();

		Bitstream stream = new Bitstream(new ByteArrayInputStream(mp3.toByteArray()));
		Decoder decoder = new Decoder();
		long samples = 0;
		int loudest = 0;
		for (Header header; (header = stream.readFrame()) != null; stream.closeFrame()) {
			assertEquals(rate, header.frequency());
			assertEquals(128000, header.bitrate());
			SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, stream);
			samples += pcm.getBufferLength() / pcm.getChannelCount();
			for (int i = 0; i < pcm.getBufferLength(); i++)
				loudest = Math.max(loudest, Math.abs(pcm.getBuffer()[i]));
		}
		// The 0.1 tolerance accepts 39690 to 48510 decoded samples per channel.
		assertEquals(1.0, samples / (double) rate, 0.1);
		assertTrue(loudest > 6000 && loudest < 10000);
	}
}

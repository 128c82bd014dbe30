package com.telrevan.streaming.mp3;

/**
 * All methods are static and init returns nothing, so the encoder settings are held on the native
 * side and shared by every caller. Call init before encode, and flush before close so the
 * remaining MP3 bytes are written out.
 */
public class LameEncoder {
	static { System.loadLibrary("lamejni"); }

	/* Encoding Quality */
	private int ENCODING_QUALITY;

	/**
	 * Encoder Init with the default quality 7.
	 * 
	 * @param inSamplerate
	 *            wav sample rate
	 * @param outChannel
	 *            output channel number
	 * @param outSamplerate
	 *            output mp3 sample rate
	 * @param outBitrate
	 *            output mp3 bit rate
	 */
	public static void init(int inSamplerate, int outChannel, int outSamplerate,
			int outBitrate) {
		// Passes quality 7 to the native five-argument init.
		init(inSamplerate, outChannel, outSamplerate, outBitrate, 7);
	}

	/**
	 * Native LAME initializer.
	 * 
	 * @param inSampleRate
	 *            Input stream Sample Rate
	 * @param outChannel
	 *            output channel number
	 * @param outSampleRate
	 *            output Sample Rate
	 * @param outBitrate
	 *            output mp3 bit rate
	 * @param qualities
	 *            MP3 quality
	 */
	public static native void init(int inSampleRate, int outChannel,
			int outSampleRate, int outBitrate, int qualities);

	/**
	 * Encode buffer to mp3.
	 * 
	 * @param buffer_l PCM left buffer
	 * @param buffer_r PCM right buffer
	 * @param samples number of samples in each channel
	 * @param mp3buf result encoded MP3 stream
	 * 
	 * @return number of bytes output in mp3buf.
	 */
	public static native int encode(short[] buffer_l, short[] buffer_r,
			int samples, byte[] mp3buf);

	/**
	 * LameEncoder Flush output mp3
	 * @param mp3buf buffer receiving the remaining encoded MP3 bytes
	 * @return Number of MP3 bytes in "mp3buf".
	 */
	public static native int flush(byte[] mp3buf);

	/**
	 * Use this native function to close lame mp3 encoder.
	 */
	public static native void close();
}

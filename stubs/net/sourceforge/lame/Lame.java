/*
 * Stand-in for the native LAME binding net.sourceforge.lame.Lame: the same static calls, encoded
 * by jump3r (de.sciss:jump3r), a pure-Java port of LAME. One encoder at a time, as in the native
 * binding.
 */
package net.sourceforge.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class Lame {
	private static LameEncoder encoder = null;
	private static int channels = 1;

	public static void initializeEncoder(int sampleRate, int numChannels) {
		channels = numChannels;
		encoder = new LameEncoder(new AudioFormat(sampleRate, 16, numChannels, true, false),
				LameEncoder.BITRATE_AUTO, numChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO
						: LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
	}

	/**
	 * Encodes samples of each channel (right is not read for mono) and returns the mp3 bytes
	 * written to mp3buf.
	 */
	public static int encode(short[] left, short[] right, int samples, byte[] mp3buf, int bufSize) {
		byte[] pcm = new byte[samples * channels * 2];
		for (int i = 0, p = 0; i < samples; i++) {
			for (int c = 0; c < channels; c++, p += 2) {
				short value = c == 0 ? left[i] : right[i];
				pcm[p] = (byte) value;
				pcm[p + 1] = (byte) (value >> 8);
			}
		}
		return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
	}

	public static int flushEncoder(byte[] mp3buf, int bufSize) {
		return encoder.encodeFinish(mp3buf);
	}

	public static void closeEncoder() {
		encoder.close();
	}
}

package com.my.ffmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MP2;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG1VIDEO;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_open2;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24;
import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Muxes a still picture and 16-bit PCM audio into one file: MPEG-1 video and MP2 audio. The
 * caller reads its own inputs and writes frames in the order getNextFrameType asks for, which
 * keeps the two streams' times together.
 */
public class ffmpeg {
	private static final String TAG = "ffmpeg";
	private FFmpegFrameRecorder recorder = null;
	private int audioChannels = 1;
	private long audioBitRate = 64000;
	private int sampleRate = 22050;
	private long videoBitRate = 400000;
	private int width = 320;
	private int height = 240;
	private int frameRate = 24;
	private int gopSize = 12;
	private long audioSamples = 0;
	private long videoFrames = 0;
	private ByteBuffer picture = null;

	public void setAudioFormat(int channels, long bitRate, int rate) {
		audioChannels = channels;
		audioBitRate = bitRate;
		sampleRate = rate;
	}

	/**
	 * The last value is not needed by this muxer: the bit rate sets the quality.
	 */
	public void setVideoFormat(long bitRate, int videoWidth, int videoHeight, int rate, int gop, int unused) {
		videoBitRate = bitRate;
		width = videoWidth;
		height = videoHeight;
		frameRate = rate;
		gopSize = gop;
	}

	/**
	 * Opens outputPath in the given container format. The audio and video inputs are read by the
	 * caller, so their paths are only logged.
	 */
	public synchronized void muxersEncodeStart(String audioPath, String videoPath, String outputPath, String format) {
		Log.i(TAG, "mux " + audioPath + " and " + videoPath + " into " + outputPath);
		audioSamples = 0;
		videoFrames = 0;
		recorder = new FFmpegFrameRecorder(outputPath, width, height, audioChannels);
		recorder.setFormat(format);
		recorder.setVideoCodec(AV_CODEC_ID_MPEG1VIDEO);
		recorder.setVideoBitrate((int) videoBitRate);
		recorder.setFrameRate(frameRate);
		recorder.setGopSize(gopSize);
		recorder.setAudioCodec(AV_CODEC_ID_MP2);
		recorder.setAudioBitrate((int) audioBitRate);
		recorder.setSampleRate(sampleRate);
		try {
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			Log.e(TAG, "start error: " + e);
			recorder = null;
		}
	}

	/**
	 * The bytes of one audio frame of the audio encoder, in 16-bit samples of every channel.
	 */
	public int getAudioFrameSize() {
		AVCodec codec = avcodec_find_encoder(AV_CODEC_ID_MP2);
		AVCodecContext context = avcodec_alloc_context3(codec);
		context.sample_rate(sampleRate);
		context.sample_fmt(AV_SAMPLE_FMT_S16);
		context.bit_rate(audioBitRate);
		av_channel_layout_default(context.ch_layout(), audioChannels);
		avcodec_open2(context, codec, (AVDictionary) null);
		int size = context.frame_size() * audioChannels * 2;
		avcodec_free_context(context);
		return size;
	}

	/**
	 * 0 when audio is behind the video, so an audio frame comes next; 1 for a video frame.
	 */
	public synchronized int getNextFrameType() {
		return audioSamples * frameRate < videoFrames * (long) sampleRate ? 0 : 1;
	}

	public synchronized void writeAudioFrame(byte[] data) {
		// counted also when the file could not be opened, so the caller's loop still ends
		audioSamples += data.length / 2 / audioChannels;
		if (recorder == null) {
			return;
		}
		short[] samples = new short[data.length / 2];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		try {
			recorder.recordSamples(sampleRate, audioChannels, ShortBuffer.wrap(samples));
		} catch (FrameRecorder.Exception e) {
			Log.e(TAG, "audio frame error: " + e);
		}
	}

	/**
	 * data is a BGR picture of videoWidth x videoHeight. same says it is the picture of the last
	 * call, which is then not copied again.
	 */
	public synchronized void writeVideoFrame(byte[] data, int videoWidth, int videoHeight, boolean same) {
		videoFrames++;
		if (recorder == null) {
			return;
		}
		if (!same || picture == null) {
			picture = ByteBuffer.allocateDirect(data.length);
			picture.put(data).flip();
		}
		try {
			recorder.recordImage(videoWidth, videoHeight, Frame.DEPTH_UBYTE, 3, videoWidth * 3, AV_PIX_FMT_BGR24, picture);
		} catch (FrameRecorder.Exception e) {
			Log.e(TAG, "video frame error: " + e);
		}
	}

	/**
	 * Writes what the encoders still hold and closes the file. Later writes do nothing.
	 */
	public synchronized void muxersEncodeStop() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
			recorder.release();
		} catch (FrameRecorder.Exception e) {
			Log.e(TAG, "stop error: " + e);
		}
		recorder = null;
	}
}

/*
 * Streams mp3 frames through the JLayer decoder and appends each frame's samples as little-endian
 * 16-bit PCM after a 44-byte placeholder. The last frame's rate and channel count, with the
 * running byte count, then fill the RIFF header written over that placeholder.
 */
package com.wechat.voice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes an mp3 file into a 16-bit PCM wav file with the 44-byte header that SoundMix reads.
 * initialize opens both files, decode writes the samples, and cleanup writes the header and
 * closes them.
 */
public class Decoder {
	private File mMp3File;
	private File mWavFile;
	private Bitstream mBitstream;
	private RandomAccessFile mOut;
	/**
	 * These defaults reach the header only when no frame decodes; the header then says 44100 Hz
	 * mono with 0 data bytes.
	 */
	private int mSampleRate = 44100;
	private int mChannels = 1;
	private long mDataLen = 0;

	public Decoder(File mp3File, File wavFile) {
		mMp3File = mp3File;
		mWavFile = wavFile;
	}

	public void initialize() throws IOException {
		mBitstream = new Bitstream(new BufferedInputStream(new FileInputStream(mMp3File)));
		mOut = new RandomAccessFile(mWavFile, "rw");
		// Truncating matters when the wav already exists: without it, a longer earlier file's tail
		// would stay after the new data.
		mOut.setLength(0);
		// room for the header, which is known only at the end
		mOut.write(new byte[44]);
	}

	public void decode() throws IOException {
		javazoom.jl.decoder.Decoder decoder = new javazoom.jl.decoder.Decoder();
		try {
			Header header;
			while ((header = mBitstream.readFrame()) != null) {
				SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, mBitstream);
				mSampleRate = output.getSampleFrequency();
				mChannels = output.getChannelCount();
				// getBufferLength counts shorts, so the byte buffer is twice as long.
				ByteBuffer pcm = ByteBuffer.allocate(output.getBufferLength() * 2).order(ByteOrder.LITTLE_ENDIAN);
				pcm.asShortBuffer().put(output.getBuffer(), 0, output.getBufferLength());
				mOut.write(pcm.array());
				mDataLen += pcm.capacity();
				// The bitstream reads no next frame until the current one is closed.
				mBitstream.closeFrame();
			}
		} catch (JavaLayerException e) {
			throw new IOException(e);
		}
	}

	public void cleanup() throws IOException {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus 8: 36 header bytes plus the data, so 1000 data
		// bytes give 1036.
		header.put("RIFF".getBytes()).putInt((int) (mDataLen + 36)).put("WAVEfmt ".getBytes());
		header.putInt(16).putShort((short) 1).putShort((short) mChannels).putInt(mSampleRate);
		// Byte rate is rate times channels times 2; for example 22050 Hz mono gives 44100 bytes a
		// second and a block align of 2.
		header.putInt(mSampleRate * mChannels * 2).putShort((short) (mChannels * 2)).putShort((short) 16);
		header.put("data".getBytes()).putInt((int) mDataLen);
		// The header goes back at offset 0, over the zero placeholder.
		mOut.seek(0);
		mOut.write(header.array());
		mOut.close();
		try {
			mBitstream.close();
		} catch (JavaLayerException e) {
			throw new IOException(e);
		}
	}
}

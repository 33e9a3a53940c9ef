/*
 * Checks the app's processing pieces without starting a screen: the background mixer, the chunk
 * buffer and its progress events, the SoundTouch bindings, the ffmpeg muxer's interleaving, the
 * Facebook response listener and the upload thread against StandInServer. Inputs are built by
 * hand, such as the 44-byte WAV written by wav(), so each expected byte can be traced. The upload
 * test stops the server and restarts it in a finally block, so later tests find it running.
 */
package com.wechat.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.android.FacebookError;
import com.my.ffmpeg.ffmpeg;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import standin.StandInServer;

/** The rules the jobs rest on: mixing, buffering, the SoundTouch glue, the muxer's order, uploads. */
public class RulesTest extends AppTestSupport {

	/**
	 * Writes a canonical little-endian WAV header: mono, 44100 Hz, byte rate 88200 (44100 × 2),
	 * block align 2, 16 bits, RIFF size 36 plus the data length. Every call overwrites the same
	 * bk.wav in APP_DIR and returns it.
	 */
	static File wav(byte[] data) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1);
		b.putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(data.length).put(data);
		File f = new File(APP_DIR, "bk.wav");
		Files.write(f.toPath(), b.array());
		return f;
	}

	@Test
	public void soundMixAddsEveryOtherBackgroundSampleHalvedAndWraps() throws Exception {
		// Built with null, so until init is called there is no background and process leaves
		// output untouched.
		SoundMix mix = new SoundMix(null);
		byte[] input = new byte[12];
		byte[] output = new byte[12];
		// without a background the output is left as it is
		mix.process(input, output, 12);
		assertArrayEquals(new byte[12], output);
		// samples 0, 2 and 4 of the background make its 22050 Hz copy: 3 samples, 6 bytes
		mix.init(wav(new byte[] { 20, 40, 1, 1, 60, 80, 1, 1, 100, 120, 1, 1 }).getPath(), 22050);
		// Only input sample 0 is nonzero, 120 + (-100 << 8) = -25480, so the other five output
		// samples are just the halved background.
		input[0] = 120;
		input[1] = -100;
		// For sample 0, A + B = -25480 + 5130 = -20350, and A * B = -130712400 shifted right 16
		// gives -1995, so -20350 + 1995 = -18355, bytes 77 and -72. The 3-sample background then
		// wraps, filling samples 3 to 5 from its start again.
		mix.process(input, output, 12);
		// 16-bit samples are mixed as A + B - (A * B >> 16): -25480 and 10260 / 2 give -18355
		assertArrayEquals(new byte[] { 77, -72, 30, 40, 50, 60, 10, 20, 30, 40, 50, 60 }, output);
		// the next buffer goes on where the background stopped
		mix.process(new byte[2], output, 2);
		// Six samples used two full passes of the background, so this buffer restarts at its first
		// halved sample, 10.
		assertEquals(10, output[0]);
		// of 5 background samples, 0 and 2 make the copy
		mix.init(wav(new byte[] { 20, 40, 1, 1, 60, 80, 1, 1, 100, 120 }).getPath(), 22050);
		// With 5 samples the copy holds 5 / 2 = 2, so the fifth is dropped; with zero input the
		// output equals the background, and the 4-sample buffer repeats 10, 20, 30, 40.
		mix.process(new byte[8], output, 8);
		assertArrayEquals(new byte[] { 10, 20, 30, 40, 10, 20, 30, 40 }, Arrays.copyOf(output, 8));
	}

	@Test
	public void bufferManagerHandsOutChunksInOrderAndReportsProgress() {
		BufferManager buffers = BufferManager.getInstance();
		List<String> progress = new ArrayList<>();
		buffers.registerProgressEvent((total, done) -> progress.add(done + "/" + total));
		// A requested size of 4095 is reported as a total of 4096 in the progress events.
		buffers.init(4095);
		byte[] out = new byte[8];
		// An empty queue answers -1, not 0.
		assertEquals(-1, buffers.getBuffer(out));
		buffers.setBuffer(new byte[] { 1, 2 });
		buffers.setBuffer(new byte[] { 3 });
		// Each getBuffer hands back one stored chunk whole, in the order set: first the 2-byte
		// chunk, then the 1-byte one, never merged.
		assertEquals(2, buffers.getBuffer(out));
		assertEquals(2, out[1]);
		assertEquals(1, buffers.getBuffer(out));
		assertEquals(3, out[0]);
		buffers.setProgressFinish();
		assertTrue(buffers.isProgressFinish());
		// The finish event reports done equal to the 4096 total.
		assertEquals(List.of("0/4096", "0/4096", "2048/4096", "4096/4096"), progress);
		// clear empties the queue and drops the finished flag.
		buffers.clear();
		assertEquals(-1, buffers.getBuffer(out));
		assertEquals(false, buffers.isProgressFinish());
	}

	@Test
	public void soundTouchTakesAndGivesSixteenBitSamples() {
		SoundTouch touch = new SoundTouch();
		touch.setSampleRate(SAMPLE_RATE);
		touch.setChannels(1);
		touch.setPitch(1.0f);
		touch.setTempo(1.0f);
		// Rate 2.0 plays twice as fast, so one second of input should come back as about
		// SAMPLE_RATE / 2 samples, checked within 600.
		touch.setRate(2.0f);
		touch.clear();
		byte[] in = new byte[2 * SAMPLE_RATE];
		for (int i = 0; i < SAMPLE_RATE; i++) {
			short s = voice(i);
			in[2 * i] = (byte) s;
			in[2 * i + 1] = (byte) (s >> 8);
		}
		// asked for more samples than the array holds, only those go in
		touch.putSamples(in, 4 * SAMPLE_RATE);
		byte[] out = new byte[4000];
		int received = 0;
		// out holds 4000 bytes, 2000 samples, so each receive is capped there though 5000 are
		// asked for; the loop ends when a receive yields 0.
		for (int n; (n = touch.receiveSamples(out, 5000)) > 0;) {
			assertTrue(n <= 2000);
			received += n;
		}
		assertEquals(SAMPLE_RATE / 2, received, 600);
		// a full-scale square wave is clamped, not wrapped, where the filter overshoots
		touch.clear();
		touch.setRate(0.7f);
		// Alternates every 50 samples between 0x7fff (+32767) and 0x8001 (-32767), stored low byte
		// first.
		byte[] square = new byte[8000];
		for (int i = 0; i < 4000; i++) {
			square[2 * i] = (byte) ((i / 50) % 2 == 0 ? 0xff : 0x01);
			square[2 * i + 1] = (byte) ((i / 50) % 2 == 0 ? 0x7f : 0x80);
		}
		touch.putSamples(square, 4000);
		byte[] shaped = new byte[8000];
		int n = touch.receiveSamples(shaped, 4000);
		assertTrue(n > 1000);
		short[] s = new short[n];
		ByteBuffer.wrap(shaped, 0, 2 * n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		int clamped = 0;
		// A wrap would show as a non-positive sample between two neighbours above 20000, so any
		// sample at or below 0 needs a neighbour under 20000.
		for (int i = 1; i < n - 1; i++) {
			clamped += s[i] == 32767 ? 1 : 0;
			assertTrue("wrapped at " + i, s[i] > 0 || s[i - 1] < 20000 || s[i + 1] < 20000);
		}
		// At least one sample must sit exactly at 32767, showing the overshoot reached the clamp.
		assertTrue(clamped > 0);
		// an effect set from the UI thread while ProcessThread puts and receives samples
		Thread process = new Thread(() -> {
			for (int i = 0; i < 20000; i++) {
				touch.putSamples(in, 256);
				touch.receiveSamples(out, 2000);
			}
		});
		process.start();
		for (int i = 0; process.isAlive(); i++) {
			touch.setRate(i % 2 == 0 ? 2.0f : 0.6f);
		}
		// Rate 1.0 and clear leave the shared instance idle.
		touch.setRate(1.0f);
		touch.clear();
	}

	@Test
	public void theMuxerKeepsAudioAndVideoTimesTogether() {
		ffmpeg muxer = new ffmpeg();
		muxer.setAudioFormat(1, 64000L, 22050);
		muxer.setVideoFormat(400000L, 16, 16, 24, 20, 120);
		muxer.muxersEncodeStart("love.raw", "video.raw", new File(APP_DIR, "rules.mpg").getPath(), "mpeg");
		// At 22050 Hz each audio frame is 1152 samples, 2304 bytes, about 0.0522 s.
		int frameSize = muxer.getAudioFrameSize();
		assertEquals(1152 * 2, frameSize);
		double audio = 0;
		double video = 0;
		// The first frame requested is video, type 1.
		assertEquals(1, muxer.getNextFrameType());
		// Each step writes the frame type the muxer asks for and advances that stream's clock,
		// audio by 1152 / 22050 s and video by 1 / 24 s; the clocks may never drift apart by more
		// than one audio frame.
		for (int i = 0; i < 200; i++) {
			if (muxer.getNextFrameType() == 0) {
				muxer.writeAudioFrame(new byte[frameSize]);
				audio += 1152 / 22050.0;
			} else {
				// video > 0 is false only for the first video frame.
				muxer.writeVideoFrame(new byte[16 * 16 * 3], 16, 16, video > 0);
				video += 1 / 24.0;
			}
			assertTrue(Math.abs(audio - video) <= 1152 / 22050.0);
		}
		muxer.muxersEncodeStop();
		// The length after stop is kept so the late write below can be compared with it.
		long written = new File(APP_DIR, "rules.mpg").length();
		assertTrue(written > 0);
		// after stop, frames are still counted but nothing is written
		muxer.writeAudioFrame(new byte[frameSize]);
		assertEquals(written, new File(APP_DIR, "rules.mpg").length());
	}

	@Test
	public void theFacebookAnswerBecomesJsonOrAnError() {
		List<String> seen = new ArrayList<>();
		AsyncRequestListener listener = new AsyncRequestListener() {
			public void onComplete(JSONObject json, Object state) {
				seen.add("json " + json.optString("id") + " " + state);
			}

			public void onFacebookError(FacebookError e) {
				seen.add("error " + e.getMessage());
			}
		};
		// The string form of onComplete parses the body: an object with an id reaches
		// onComplete(JSONObject) with its state passed through, an error object becomes a
		// FacebookError with its message, text that is not JSON is also an error, and an
		// IOException becomes an error carrying its message.
		listener.onComplete("{\"id\":\"42\"}", "s");
		listener.onComplete("{\"error\":{\"message\":\"expired\"}}", null);
		listener.onComplete("<html>", null);
		listener.onIOException(new java.io.IOException("offline"), null);
		assertEquals("json 42 s", seen.get(0));
		assertEquals("error expired", seen.get(1));
		// Only the prefix is checked for the unparsable body, since that message text is not fixed
		// here.
		assertTrue(seen.get(2).startsWith("error "));
		assertEquals("error offline", seen.get(3));
	}

	@Test
	public void anUploadReportsProgressThenTheMediaIdOrFails() throws Exception {
		File voice = new File(APP_DIR, "voice.mp3");
		// 10000 zero bytes, compared byte for byte with what the server stores.
		Files.write(voice.toPath(), new byte[10000]);
		List<Integer> percents = new ArrayList<>();
		// A one-element array lets the lambda hand the media id out.
		String[] id = new String[1];
		UploadFile upload = new UploadFile(voice.getPath());
		upload.registerUploadFileProgress((percent, mediaId) -> {
			percents.add(percent);
			id[0] = mediaId;
		});
		// join waits for the upload thread, so every callback has run before the checks.
		upload.start();
		upload.join();
		// Percents never fall and end at 100, and the one before is at most 99, so 100 is reported
		// only once the upload finishes with its media id.
		assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
		for (int i = 1; i < percents.size(); i++) {
			assertTrue(percents.get(i) >= percents.get(i - 1));
		}
		assertTrue(percents.get(percents.size() - 2) <= 99);
		assertArrayEquals(new byte[10000], StandInServer.MEDIA.get(id[0]));
		// offline, the upload ends in -1
		StandInServer.stop();
		try {
			percents.clear();
			UploadFile offline = new UploadFile(voice.getPath());
			offline.registerUploadFileProgress((percent, mediaId) -> percents.add(percent));
			offline.start();
			offline.join();
			assertEquals(Integer.valueOf(-1), percents.get(percents.size() - 1));
		} finally {
			// Restarted on port 80 even when an assert fails, so later tests find the server.
			StandInServer.start(80);
		}
	}
}

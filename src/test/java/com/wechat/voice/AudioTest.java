package com.wechat.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.wechat.voice.platform.ReportHelper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: recording and each effect, down to love.raw and new.mp3. */
public class AudioTest extends AppTestSupport {

	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(APP_DIR, name).toPath());
	}

	static short[] samples(byte[] pcm, int from) {
		short[] s = new short[(pcm.length - from) / 2];
		ByteBuffer.wrap(pcm, from, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	/** Sign changes a second: a pitch measure for the test voice. */
	static double crossings(short[] s) {
		int n = 0;
		for (int i = 1; i < s.length; i++) {
			if ((s[i - 1] < 0) != (s[i] < 0)) {
				n++;
			}
		}
		return n * (double) SAMPLE_RATE / s.length;
	}

	/** Plays an effect and gives the samples it wrote to love.raw. */
	static short[] effect(MyhellojniActivity activity, int buttonId) throws Exception {
		play(activity, buttonId);
		assertMp3(read("love.raw").length / 2);
		return samples(read("love.raw"), 0);
	}

	/** new.mp3 is MPEG audio at 22050 Hz whose frames last as long as the samples given. */
	static void assertMp3(int samples) throws Exception {
		Bitstream mp3 = new Bitstream(new FileInputStream(new File(APP_DIR, "new.mp3")));
		int frames = 0;
		float ms = 0;
		for (Header h; (h = mp3.readFrame()) != null; mp3.closeFrame()) {
			assertEquals(22050, h.frequency());
			ms += h.ms_per_frame();
			frames++;
		}
		assertTrue(frames > 0);
		assertEquals(samples * 1000.0 / SAMPLE_RATE, ms, 150);
	}

	@Test
	public void recordingWritesTheWavAndShowsItsTime() throws Exception {
		setNewUser(false);
		MyhellojniActivity activity = startMain();
		record(activity, 1.5);
		byte[] wav = read("record.wav");
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals(1, header.getShort(22));
		assertEquals(SAMPLE_RATE, header.getInt(24));
		assertEquals(SAMPLE_RATE * 2, header.getInt(28));
		assertEquals(16, header.getShort(34));
		assertEquals(wav.length - 44, header.getInt(40));
		short[] voice = samples(wav, 44);
		for (int i = 0; i < voice.length; i += 997) {
			assertEquals(voice(i), voice[i]);
		}
		assertTrue(((TextView) activity.findViewById(R.id.record_time)).getText().toString().matches("Recording 0:0[0-9]"));
		assertEquals(1, ReportHelper.recordTimes);
		// the last effect, cat, plays by itself after the recording
		assertEquals(1, ReportHelper.catTimes);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_playing_cat).getVisibility());
	}

	@Test
	public void withoutAnSdCardRecordingIsRefused() {
		setNewUser(false);
		MyhellojniActivity activity = startMain();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(activity, R.id.btn_record);
		assertEquals(activity.getString(R.string.sdcard_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(APP_DIR, "temp.raw").exists());
		assertEquals(0, ReportHelper.recordTimes);
	}

	@Test
	public void eachEffectChangesTheVoiceItsOwnWay() throws Exception {
		setNewUser(false);
		MyhellojniActivity activity = startMain();
		// 2.1 s is no whole number of echo delays, so the echo's tail starts mid-ring
		record(activity, 2.1);
		short[] voice = samples(read("record.wav"), 44);

		assertArrayEquals(voice, effect(activity, R.id.normal));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_playing_normal).getVisibility());
		double pitch = crossings(voice);

		assertEquals(0.5, effect(activity, R.id.fast).length / (double) voice.length, 0.05);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_playing_fast).getVisibility());
		assertEquals(1 / 0.6, effect(activity, R.id.slow).length / (double) voice.length, 0.1);

		short[] cow = effect(activity, R.id.pitch_high);
		assertEquals(1, cow.length / (double) voice.length, 0.1);
		assertEquals(0.7, crossings(cow) / pitch, 0.1);
		short[] cat = effect(activity, R.id.pitch_low);
		assertEquals(1, cat.length / (double) voice.length, 0.1);
		assertEquals(2.1, crossings(cat) / pitch, 0.3);

		// echo: the voice, then mixed with itself half a second (22050 bytes) earlier, then that tail
		short[] echo = effect(activity, R.id.echo);
		assertEquals(voice.length + 22050 / 2, echo.length);
		assertArrayEquals(Arrays.copyOf(voice, 11025), Arrays.copyOf(echo, 11025));
		int i = 11025 + 300;
		int mixed = voice[i] + (voice[i - 11025] >> 1) - (voice[i] * (voice[i - 11025] >> 1) >> 16);
		assertEquals(Math.max(-32768, Math.min(32767, mixed)), echo[i]);
		// the voice's last half second keeps its own voice too
		i = voice.length - 300;
		mixed = voice[i] + (voice[i - 11025] >> 1) - (voice[i] * (voice[i - 11025] >> 1) >> 16);
		assertEquals(Math.max(-32768, Math.min(32767, mixed)), echo[i]);
		assertEquals(voice[voice.length - 11025 + 7] >> 1, echo[voice.length + 7]);

		click(activity, R.id.scene);
		short[] horrible = effect(activity, R.id.horrible);
		short[] storm = effect(activity, R.id.storm);
		assertEquals(voice.length, horrible.length);
		assertFalse(Arrays.equals(voice, horrible));
		assertFalse(Arrays.equals(horrible, storm));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_playing_normal).getVisibility());
		assertEquals(1, ReportHelper.stormTimes);

		// an echo shorter than its delay: silence, then the echo, and nothing of the earlier voice
		if ((boolean) field(activity, "isPlaying")) {
			click(activity, R.id.btn_record); // a first press stops the storm's playback
		}
		record(activity, 0.4);
		short[] shortVoice = samples(read("record.wav"), 44);
		short[] shortEcho = effect(activity, R.id.echo);
		int silence = 11025 - shortVoice.length;
		assertArrayEquals(new short[silence], Arrays.copyOfRange(shortEcho, shortVoice.length, shortVoice.length + silence));
		assertEquals(shortVoice[7] >> 1, shortEcho[shortVoice.length + silence + 7]);
	}
}

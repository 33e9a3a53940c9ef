package com.wechat.voice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.wechat.voice.platform.ReportHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * What the tests share: the device laid out as stubs/device-storage.sh makes it, the stand-in
 * server, a microphone that speaks, and waiting for the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	static final File APP_DIR = new File("/sdcard/Wechat Voice");
	static final int SAMPLE_RATE = 22050;

	@BeforeClass
	public static void startServer() throws IOException {
		StandInServer.start(80);
	}

	@Before
	public void resetDevice() throws Exception {
		deleteInside(APP_DIR);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Constants.EXIT = false;
		Field report = ReportHelper.class.getDeclaredField("instance");
		report.setAccessible(true);
		report.set(null, null);
		for (Field f : ReportHelper.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
				f.setInt(null, 0);
			}
		}
		// the share screens of earlier tests are gone, as after their onDestroy
		BufferManager.getInstance().unRegisterProgressEvent(null);
		BufferManager.getInstance().clear();
		StandInServer.MEDIA.clear();
		StandInServer.FEEDBACK.clear();
		StandInServer.REPORTS.clear();
	}

	static void deleteInside(File dir) {
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				deleteInside(f);
			}
			f.delete();
		}
	}

	static void setNewUser(boolean newUser) {
		RuntimeEnvironment.getApplication().getSharedPreferences("voice.wechat.com", Context.MODE_PRIVATE)
				.edit().putBoolean("bNewUser", newUser).commit();
	}

	/** Starts the main screen and waits for the background sounds to be decoded. */
	static MyhellojniActivity startMain() {
		MyhellojniActivity activity = Robolectric.buildActivity(MyhellojniActivity.class).setup().get();
		waitFor("background wavs", () -> isWav(new File(APP_DIR, "horrible.wav")) && isWav(new File(APP_DIR, "storm.wav")));
		return activity;
	}

	static boolean isWav(File f) {
		try {
			return f.length() > 44 && new String(Files.readAllBytes(f.toPath()), 0, 4).equals("RIFF");
		} catch (IOException e) {
			return false;
		}
	}

	/** A voice-like signal: a 200 Hz tone with harmonics, its loudness rising and falling. */
	static short voice(int i) {
		double t = (double) i / SAMPLE_RATE;
		double tone = Math.sin(2 * Math.PI * 200 * t) + 0.5 * Math.sin(2 * Math.PI * 400 * t) + 0.25 * Math.sin(2 * Math.PI * 600 * t);
		return (short) (9000 * tone * (0.6 + 0.4 * Math.sin(2 * Math.PI * 3 * t)));
	}

	/** The microphone gives seconds of voice, then silence (nothing read). */
	static void speak(double seconds) {
		final int total = (int) (seconds * SAMPLE_RATE) * 2;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int given = 0;

			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int n = Math.min(size, total - given) & ~1;
				if (n <= 0) {
					sleep(5);
					return 0;
				}
				for (int i = 0; i < n; i += 2) {
					short s = voice((given + i) / 2);
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				given += n;
				return n;
			}
		});
	}

	/** Records seconds of voice with two presses of the record button; the last effect then plays. */
	static void record(MyhellojniActivity activity, double seconds) {
		speak(seconds);
		long bytes = (long) (seconds * SAMPLE_RATE) * 2;
		click(activity, R.id.btn_record);
		waitFor("recording", () -> new File(APP_DIR, "temp.raw").length() == bytes);
		click(activity, R.id.btn_record);
		waitFor("record.wav", () -> new File(APP_DIR, "record.wav").length() == bytes + 44);
		waitForEncoder();
	}

	/** Plays an effect and waits until love.raw and new.mp3 are written. */
	static void play(MyhellojniActivity activity, int buttonId) {
		click(activity, buttonId);
		waitForEncoder();
	}

	static void waitForEncoder() {
		waitFor("encoder", () -> BufferManager.getInstance().isProgressFinish());
	}

	static void click(android.app.Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			idle();
			sleep(10);
		}
		idle();
	}

	/** A private field of the app's, as the tests look into its threads' state. */
	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}

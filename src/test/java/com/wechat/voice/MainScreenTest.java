/*
 * Drives the main activity under Robolectric through the helpers inherited from AppTestSupport
 * (startMain, click, record, play, waitFor, idle, field) and checks what it leaves on screen, on
 * disk and in ReportHelper's counters. Each test first stores whether the user is new, since that
 * decides whether the guide overlay takes over the buttons. Work the activity hands to other
 * threads is awaited with waitFor rather than asserted at once. The last test compares resource
 * constants parsed from generated and committed source files.
 */
package com.wechat.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import com.wechat.voice.platform.ReportHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 1, 2, 5 and 8: start, new-user guide, tabs, quit; and the resource ids. */
public class MainScreenTest extends AppTestSupport {

	/**
	 * Looks the view up on each call, so the result is its visibility at the moment of the assert.
	 */
	private static int visibility(MyhellojniActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * Robolectric's drawable shadow records the resource a drawable was inflated from; comparing
	 * that id tells which tab or guide image is currently set.
	 */
	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startLaysOutItsFilesAndShowsTheChangeTab() throws Exception {
		setNewUser(false);
		MyhellojniActivity activity = startMain();
		assertTrue(new File(APP_DIR, "temp").isDirectory());
		// One frame of 320 by 240 at three bytes a pixel, 230400 bytes.
		assertEquals(320 * 240 * 3, new File(APP_DIR, "video.raw").length());
		byte[] wav = Files.readAllBytes(new File(APP_DIR, "storm.wav").toPath());
		// 16-bit mono at 44100 Hz, the data length in the header
		assertEquals(44100, (wav[24] & 0xff) | (wav[25] & 0xff) << 8);
		// Byte 22 is the low byte of the channel count, so 1 means mono.
		assertEquals(1, wav[22]);
		// Only the low three bytes of the data-size field at offset 40 are read, enough for files
		// under 16 MiB; the expected value is every byte after the 44-byte header.
		assertEquals(wav.length - 44, (wav[40] & 0xff) | (wav[41] & 0xff) << 8 | (wav[42] & 0xff) << 16);
		// All eleven listed buttons must be visible on start, while the scene frame and the guide
		// stay hidden.
		for (int id : new int[] { R.id.btn_record, R.id.change, R.id.scene, R.id.normal, R.id.fast, R.id.slow,
				R.id.pitch_high, R.id.pitch_low, R.id.echo, R.id.send, R.id.about }) {
			assertEquals(View.VISIBLE, visibility(activity, id));
		}
		assertEquals(View.GONE, visibility(activity, R.id.frame_horrible));
		assertEquals(View.GONE, visibility(activity, R.id.img_new_user));
	}

	@Test
	public void tabsSwitchTheEffectButtons() {
		setNewUser(false);
		MyhellojniActivity activity = startMain();
		// Pressing the scene tab shows the scene frames, hides frame_fast and gives the pressed
		// tab its down background.
		click(activity, R.id.scene);
		assertEquals(View.VISIBLE, visibility(activity, R.id.frame_horrible));
		assertEquals(View.VISIBLE, visibility(activity, R.id.frame_storm));
		assertEquals(View.GONE, visibility(activity, R.id.frame_fast));
		assertEquals(R.drawable.image_tab_scenedown, background(activity.findViewById(R.id.scene)));
		// Clicking frame_change, not the change button itself, switches back, and the two groups
		// swap visibility again.
		click(activity, R.id.frame_change);
		assertEquals(View.VISIBLE, visibility(activity, R.id.frame_fast));
		assertEquals(View.GONE, visibility(activity, R.id.frame_storm));
		assertEquals(R.drawable.image_tab_tunesdown, background(activity.findViewById(R.id.change)));
	}

	@Test
	public void guideWalksItsStepsThenIsStoredAsDone() {
		setNewUser(true);
		MyhellojniActivity activity = startMain();
		View guide = activity.findViewById(R.id.img_new_user);
		assertEquals(View.VISIBLE, guide.getVisibility());
		// during the guide the other effects and the tabs do nothing
		click(activity, R.id.fast);
		click(activity, R.id.scene);
		// fastTimes staying 0 shows the fast click was swallowed, and the hidden scene frame shows
		// the tab click was too.
		assertEquals(0, ReportHelper.fastTimes);
		assertEquals(View.GONE, visibility(activity, R.id.frame_horrible));
		// record and stop: cat plays by itself, and its end shows the second tip
		record(activity, 0.1);
		// The cat effect is counted as soon as recording stops, while the tip changes only when
		// that playback ends, hence the wait.
		assertEquals(1, ReportHelper.catTimes);
		waitFor("second tip", () -> guide.getVisibility() == View.VISIBLE && background(guide) == R.drawable.image_new2);
		play(activity, R.id.echo);
		waitFor("third tip", () -> guide.getVisibility() == View.VISIBLE && background(guide) == R.drawable.image_new3);
		// Sending starts ShareActivity with style 10 and ends the guide: the overlay hides and,
		// once UserInfo is initialised again, the stored state no longer marks a new user.
		click(activity, R.id.send);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(10, share.getIntExtra("style", -1));
		assertEquals(View.GONE, guide.getVisibility());
		UserInfo.getInstance().Init(activity);
		assertFalse(UserInfo.getInstance().IsNewUser());
	}

	@Test
	public void sixtySecondsOfRecordingEndWithTheDialog() throws Exception {
		setNewUser(false);
		MyhellojniActivity activity = startMain();
		// speak(1) supplies the input that fills temp.raw to SAMPLE_RATE * 2 bytes, one second of
		// 16-bit mono samples.
		speak(1);
		click(activity, R.id.btn_record);
		waitFor("recording", () -> new File(APP_DIR, "temp.raw").length() == SAMPLE_RATE * 2);
		// the clock of the recording is moved a minute back, and the next time update stops it
		Field start = MyhellojniActivity.class.getDeclaredField("startRecordTime");
		// The field is private, so reflection opens it; moving the start 60000 ms back makes the
		// next handleRecordTime message see a full minute.
		start.setAccessible(true);
		start.setLong(activity, System.currentTimeMillis() - 60000);
		((Handler) field(activity, "handleRecordTime")).sendEmptyMessage(0);
		// Runs the handler's message on the main looper so the timeout dialog exists before it is
		// read.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.record_timeout_tital), shadowOf(dialog).getTitle().toString());
		assertEquals(View.INVISIBLE, visibility(activity, R.id.layout_recording_tips));
		// record.wav is written off the main thread; its size is the one second of samples plus
		// the 44-byte header.
		waitFor("record.wav", () -> new File(APP_DIR, "record.wav").length() == SAMPLE_RATE * 2 + 44);
		// Confirming the dialog plays the recording with the cat effect, counted once.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, ReportHelper.catTimes);
		waitForEncoder();
	}

	@Test
	public void quitSavesTheCountersAndEndsTheProcess() {
		setNewUser(false);
		MyhellojniActivity activity = startMain();
		// Clearing earlier kills makes wasKilled reflect only this back press.
		ShadowProcess.clearKilledProcesses();
		// A nonzero counter is set before quitting; the back press must then kill the app's own
		// process and write exactly one report file into APP_DIR.
		ReportHelper.echoTimes = 3;
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		File[] reports = APP_DIR.listFiles((dir, name) -> name.startsWith("report"));
		assertEquals(1, reports.length);
	}

	/** aapt's R.java and Manifest.java give every name the committed ones give, with the same value. */
	@Test
	public void resourceIdsEqualTheCommittedOnes() throws Exception {
		Map<String, String> built = constants("target/aapt-gen/R.java");
		Map<String, String> committed = constants("src/main/java/com/wechat/voice/R.java");
		// Requiring more than 150 entries keeps an empty or unparsed file from passing the loop
		// below with nothing checked.
		assertTrue(built.size() > 150);
		// Only built names are looped, so the committed file may hold extra names, but every built
		// name must appear there with the same literal; the key serves as the failure message.
		for (Map.Entry<String, String> e : built.entrySet()) {
			assertEquals(e.getKey(), committed.get(e.getKey()), e.getValue());
		}
		// The manifest constants must match exactly, in both directions.
		assertEquals(constants("src/main/java/com/wechat/voice/Manifest.java"), constants("target/aapt-gen/Manifest.java"));
	}

	/**
	 * Scans the source text with one regex: a "class X" match sets the current type, and each
	 * later "name = 0x...;" or "name = \"...\";" is stored as "X.name" mapped to the literal as
	 * written, so inside class layout a constant main gives key "layout.main". Nesting is not
	 * tracked, so a constant takes the last class seen, and one before any class gets a key
	 * starting with a dot. The TreeMap keeps keys sorted, so failure output lists them in order.
	 */
	private static Map<String, String> constants(String path) throws Exception {
		Map<String, String> values = new TreeMap<>();
		String type = "";
		Matcher m = Pattern.compile("class (\\w+)|(\\w+)\\s*=\\s*(0x\\w+|\"[^\"]*\");").matcher(new String(Files.readAllBytes(Paths.get(path))));
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
			} else {
				values.put(type + "." + m.group(2), m.group(3));
			}
		}
		return values;
	}
}

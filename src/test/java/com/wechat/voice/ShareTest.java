/*
 * Opens the share screen as the main screen does, by recording, playing the slow effect and
 * pressing send, then building ShareActivity from the started intent, and checks each way out of
 * it. Saving and mailing copy the encoded new.mp3; the Facebook path muxes temp.mpg, logs in and
 * uploads, and the file is read back with JavaCV's FFmpegFrameGrabber. The close and back tests
 * press during a 10-second encode and check the upload step is never reached. Progress and the
 * status tip are read from the screen, and background work is awaited with waitFor.
 */
package com.wechat.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 6, 10, 11 and 12: the share screen's local, mail and Facebook shares, and closing it. */
public class ShareTest extends AppTestSupport {

	/** Records, plays slow and presses send: the share screen as the main screen opens it. */
	static ShareActivity openShare(double seconds) {
		// Robolectric does not launch the next activity, so the intent the main screen started is
		// built into a ShareActivity; style 2 is what the slow effect sends.
		setNewUser(false);
		MyhellojniActivity main = startMain();
		record(main, seconds);
		play(main, R.id.slow);
		click(main, R.id.send);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("style", -1));
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	static String tip(ShareActivity share) {
		return ((TextView) share.findViewById(R.id.tx_share_tips)).getText().toString();
	}

	@Test
	public void saveToLocalCopiesTheMp3WithProgressThenCloses() throws Exception {
		ShareActivity share = openShare(1);
		click(share, R.id.btn_local);
		// The save runs off the main thread; the tip turning to save_audio_finish marks its end.
		waitFor("saved", () -> tip(share).equals(share.getString(R.string.save_audio_finish)));
		byte[] mp3 = Files.readAllBytes(new File(APP_DIR, "new.mp3").toPath());
		// Saved names are a four-digit year and five two-digit fields, so exactly one dated mp3
		// must exist and equal new.mp3 byte for byte.
		File[] saved = new File("/sdcard/WeChat Voice").listFiles((d, n) -> n.matches("\\d{4}(-\\d\\d){5}\\.mp3"));
		assertEquals(1, saved.length);
		assertArrayEquals(mp3, Files.readAllBytes(saved[0].toPath()));
		ProgressBar bar = (ProgressBar) share.findViewById(R.id.progress);
		// The progress bar counts bytes: its maximum and final value both equal the mp3 length.
		assertEquals(mp3.length, bar.getMax());
		assertEquals(mp3.length, bar.getProgress());
		// Advancing the main looper 1500 ms lets the delayed close run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(share.isFinishing());
	}

	@Test
	public void aShareChosenBeforeTheMp3IsReadyGoesOnWhenItIs() {
		ShareActivity share = openShare(0.5);
		// Clearing the buffer drops the finished flag, so the mp3 counts as not ready and the
		// press has to wait.
		BufferManager.getInstance().clear();
		click(share, R.id.btn_local);
		assertEquals(share.getString(R.string.converting_audio), tip(share));
		assertEquals(0, new File("/sdcard/WeChat Voice").listFiles((d, n) -> n.matches("\\d{4}.*\\.mp3")).length);
		// Marking the buffer finished resumes the pending save without another press.
		BufferManager.getInstance().setProgressFinish();
		waitFor("saved", () -> tip(share).equals(share.getString(R.string.save_audio_finish)));
	}

	@Test
	public void mailAttachesADatedCopyAndClearsOlderOnes() throws Exception {
		ShareActivity share = openShare(1);
		// An older dated copy placed in temp must be deleted by the mail share, while the new copy
		// stays.
		File old = new File(APP_DIR, "temp/2000-01-01-00-00-00.mp3");
		Files.write(old.toPath(), new byte[] { 1 });
		click(share, R.id.btn_mail);
		Intent mail = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("audio/mp3", mail.getType());
		// The stream extra points at a fresh copy under the temp folder whose bytes equal new.mp3.
		Uri copy = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(copy.getPath().startsWith("/sdcard/WeChat Voice/temp/"));
		assertArrayEquals(Files.readAllBytes(new File(APP_DIR, "new.mp3").toPath()), Files.readAllBytes(new File(copy.getPath()).toPath()));
		// Old copies are removed asynchronously, so their removal is awaited.
		waitFor("old copy removed", () -> !old.exists());
		assertTrue(new File(copy.getPath()).exists());
	}

	@Test
	public void facebookMuxesTheVideoLogsInAndUploads() throws Exception {
		ShareActivity share = openShare(1);
		click(share, R.id.btn_facebook);
		waitFor("shared", () -> tip(share).equals(share.getString(R.string.share_to_fb_finish)));
		// The login leaves a token and an expiry later than now in UserInfo.
		assertNotNull(UserInfo.getInstance().getToken());
		assertTrue(UserInfo.getInstance().getAccessExpires() > System.currentTimeMillis());
		int mpg = (int) new File(APP_DIR, "temp.mpg").length();
		ProgressBar bar = (ProgressBar) share.findViewById(R.id.progress);
		// Progress here counts temp.mpg bytes.
		assertEquals(mpg, bar.getMax());
		assertEquals(mpg, bar.getProgress());

		// Reads the muxed file back: MPEG container, MPEG-1 video, MP2 audio, 320 pixels wide,
		// 22050 Hz.
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(APP_DIR, "temp.mpg"));
		grabber.start();
		assertEquals("mpeg", grabber.getFormat());
		assertEquals("mpeg1video", grabber.getVideoCodecName());
		assertEquals("mp2", grabber.getAudioCodecName());
		assertEquals(320, grabber.getImageWidth());
		assertEquals(22050, grabber.getSampleRate());
		long samples = 0;
		// grabSamples yields only audio frames; each one's sample count is the limit of its first
		// buffer.
		for (Frame frame; (frame = grabber.grabSamples()) != null;) {
			samples += frame.samples[0].limit();
		}
		grabber.stop();
		// whole audio frames of 1152 samples are muxed, a shorter tail is dropped
		long voice = new File(APP_DIR, "love.raw").length() / 2;
		assertEquals(voice - voice % 1152, samples);
	}

	@Test
	public void closeStopsTheEncodeAndNothingIsUploaded() throws Exception {
		// Ten seconds of audio keeps the encode running long enough for close to land during it.
		ShareActivity share = openShare(10);
		click(share, R.id.btn_facebook);
		click(share, R.id.btn_close);
		assertTrue(share.isFinishing());
		// The encode counts as stopped once the muxer exists and its recorder field is null.
		waitFor("encode stopped", () -> {
			Object muxer = field(share, "mffmpeg");
			return muxer != null && field(muxer, "recorder") == null;
		});
		// The pause and idle give any late post from the encode thread time to change the tip
		// before it is checked.
		sleep(100);
		idle();
		assertNotEquals(share.getString(R.string.upload_video), tip(share));
		assertFalse(share.getString(R.string.share_to_fb_finish).equals(tip(share)));
	}

	@Test
	public void backStopsTheEncodeAndNothingIsUploaded() {
		ShareActivity share = openShare(10);
		click(share, R.id.btn_facebook);
		share.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waits until no thread of type ShareActivity.videoEncode remains.
		waitFor("encode thread ended", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ShareActivity.videoEncode));
		idle();
		assertNotEquals(share.getString(R.string.upload_video), tip(share));
	}
}

package com.wechat.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.wechat.voice.platform.ReportHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 7, 13 and 14: the about screen, feedback, and the usage report. */
public class AboutFeedbackReportTest extends AppTestSupport {

	static File reportOf(String date) {
		return new File(APP_DIR, "report" + date + ".xml");
	}

	/**
	 * Calendar months start at 0, hence the +1; nothing is zero-padded, so names look like the
	 * 2000-1-3 files below.
	 */
	static String today() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE);
	}

	@Test
	public void aboutShowsTheVersionOpensFeedbackAndCloses() {
		setNewUser(false);
		MyhellojniActivity main = startMain();
		click(main, R.id.about);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// The main screen's about button must be disabled once the about screen is opened.
		assertFalse(main.findViewById(R.id.about).isEnabled());
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.version_name)).getText().toString());
		click(screen, R.id.btn_feedback);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(screen, R.id.btn_close);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void feedbackRefusesEmptyTextAndPostsTheForm() {
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		click(screen, R.id.btn_submit);
		assertEquals(screen.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
		// Empty text gives only a toast; no dialog is built and nothing is posted.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		((EditText) screen.findViewById(R.id.content)).setText("Lovely voices");
		click(screen, R.id.btn_submit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.feedback_dialog_tital), shadowOf(dialog).getTitle().toString());
		waitFor("feedback", () -> StandInServer.FEEDBACK.size() == 1);
		Map<String, String> form = StandInServer.FEEDBACK.get(0);
		assertEquals("Lovely voices", form.get("content"));
		assertEquals("WeChat Voice Feedback", form.get("subject"));
		// Comparing the keySet's string checks both the field names and their order.
		assertEquals("[subject, content, f, question, ask, Q, mailbox]", form.keySet().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theCountersComeBackAfterQuitAndStart() {
		setNewUser(false);
		MyhellojniActivity main = startMain();
		record(main, 0.5);
		play(main, R.id.normal);
		play(main, R.id.normal);
		// Selecting the menu item with id 1 has to write today's report file.
		main.onMenuItemSelected(0, new RoboMenuItem(1));
		assertTrue(reportOf(today()).exists());
		// Zeroing the counters means the next startMain can only get them back by reading today's
		// report: one recording, two normal plays and the cat effect that plays by itself after
		// recording.
		ReportHelper.recordTimes = 0;
		ReportHelper.normalTimes = 0;
		ReportHelper.catTimes = 0;
		startMain();
		assertEquals(1, ReportHelper.recordTimes);
		assertEquals(2, ReportHelper.normalTimes);
		assertEquals(1, ReportHelper.catTimes);
		assertTrue(reportOf(today()).exists());
	}

	@Test
	public void reportsOfEarlierDaysAreUploadedAndDeleted() throws Exception {
		// Two earlier days' reports and one for today; only the earlier ones are to be uploaded
		// and removed.
		Files.write(reportOf("2000-1-1").toPath(), "<root><catButtonClickTimes>4</catButtonClickTimes></root>".getBytes());
		Files.write(reportOf("2000-1-3").toPath(), new byte[0]);
		Files.write(reportOf(today()).toPath(), "<root><catButtonClickTimes>2</catButtonClickTimes></root>".getBytes());
		startMain();
		waitFor("report upload", () -> !reportOf("2000-1-1").exists() && !reportOf("2000-1-3").exists());
		assertTrue(StandInServer.REPORTS.get("report2000-1-1.xml").contains("<catButtonClickTimes>4<"));
		// each file is sent with its own content, an empty one empty
		assertEquals("", StandInServer.REPORTS.get("report2000-1-3.xml").trim());
		// Exactly two uploads arrive, so today's report is never sent, and its count of 2 is read
		// back into catTimes.
		assertEquals(2, StandInServer.REPORTS.size());
		assertTrue(reportOf(today()).exists());
		assertEquals(2, ReportHelper.catTimes);
	}

	@Test
	public void aReportStaysWhenItCannotBeSent() throws Exception {
		Files.write(reportOf("2000-1-2").toPath(), "<root/>".getBytes());
		// With the server down the upload fails; the pause gives the app's thread time to try
		// before the file is checked.
		StandInServer.stop();
		try {
			startMain();
			sleep(500);
			assertTrue(reportOf("2000-1-2").exists());
		} finally {
			// Restarting on port 80 keeps a server up for the later tests in this class.
			StandInServer.start(80);
		}
	}
}

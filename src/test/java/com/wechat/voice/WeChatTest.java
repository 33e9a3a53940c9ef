/*
 * Plays WeChat's side with broadcasts and a package installed into Robolectric's package manager,
 * and checks the app's side: the share button's install and version checks, the upload and the
 * music message sent back, the answer to a content request, send-result callbacks, registration,
 * and the show screen opened by a message or a share link. Messages the app sends are read from
 * the shadow application's broadcast list, filtered by type. The show screen plays through
 * ShadowMediaPlayer with set durations and preparation delays, so tests advance the main looper's
 * clock to reach each stage. The last test covers MMBaseActivity's settings, title bar and late
 * body.
 */
package com.wechat.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.sdk.MMAppMgr;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.uikit.MMBaseActivity;
import com.tencent.mm.sdk.uikit.MMImageButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** Jobs 9, 15, 16 and 17: sharing to WeChat, WeChat's broadcasts, the show screen, the base activity. */
public class WeChatTest extends AppTestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Registers the WeChat package with the given versionCode so the app's install and
	 * minimum-version checks see it; without this call WeChat counts as absent.
	 */
	static void installWeChat(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = WXAPIFactory.WECHAT_PACKAGE;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = WXAPIFactory.WECHAT_PACKAGE;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** WeChat's part: a broadcast to the app. */
	static void fromWeChat(String action, Bundle extras) {
		// The broadcast is limited to the app's package, and idle delivers it before returning.
		app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()).putExtras(extras));
		idle();
	}

	/** What the app sent to WeChat, of one message type, oldest first. */
	static List<Bundle> toWeChat(int type) {
		List<Bundle> sent = new ArrayList<>();
		// the app sends from its upload thread, so the list is read by index while it may grow
		List<Intent> all = shadowOf(app()).getBroadcastIntents();
		for (int n = 0; n < all.size(); n++) {
			Intent i = all.get(n);
			// Only app messages of the given type count, and each must be addressed to the WeChat
			// package.
			if (i != null && WXAPIFactory.ACTION_APP_MESSAGE.equals(i.getAction()) && i.getIntExtra(WXAPIFactory.KEY_TYPE, -1) == type) {
				assertEquals(WXAPIFactory.WECHAT_PACKAGE, i.getPackage());
				sent.add(i.getExtras());
			}
		}
		return sent;
	}

	static Bundle extras(int type, String transaction) {
		Bundle b = new Bundle();
		b.putInt(WXAPIFactory.KEY_TYPE, type);
		b.putString(WXAPIFactory.KEY_TRANSACTION, transaction);
		return b;
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * Turns each pair of hex digits into one byte and builds a String in the platform's default
	 * charset; an odd trailing digit is ignored.
	 */
	static String hexDecode(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes);
	}

	@Test
	public void withoutWeChatTheMarketIsOffered() {
		ShareActivity share = ShareTest.openShare(0.5);
		// With no WeChat package, sharing offers an install dialog; confirming opens the market
		// page, nothing is uploaded and the share buttons stay shown.
		click(share, R.id.btn_wechat);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(share.getString(R.string.wechat_uninstall_tital), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse("market://details?id=com.tencent.mm"), shadowOf(share).getNextStartedActivity().getData());
		idle();
		assertTrue(StandInServer.MEDIA.isEmpty());
		assertEquals(View.VISIBLE, share.findViewById(R.id.share_button_layout).getVisibility());
	}

	@Test
	public void anOldWeChatIsOfferedTheUpdate() {
		// One below MIN_SUPPORTED_VERSION brings the unsupported-version dialog instead.
		installWeChat(WXAPIFactory.MIN_SUPPORTED_VERSION - 1);
		ShareActivity share = ShareTest.openShare(0.5);
		click(share, R.id.btn_wechat);
		assertEquals(share.getString(R.string.wechat_unsuport_tital), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void shareUploadsTheVoiceAndSendsItsMusicUrl() throws Exception {
		installWeChat(WXAPIFactory.MIN_SUPPORTED_VERSION);
		ShareActivity share = ShareTest.openShare(1);
		click(share, R.id.btn_wechat);
		// The type 2 message is sent from the upload thread, so its arrival is awaited.
		waitFor("message to WeChat", () -> toWeChat(2).size() == 1);
		Bundle sent = toWeChat(2).get(0);
		assertTrue(sent.getString(WXAPIFactory.KEY_TRANSACTION).startsWith("appdata"));
		assertEquals("Voice to You", sent.getString("wx_title"));
		// The description is the text of the effect used, slow here.
		assertEquals(share.getString(R.string.description_slow), sent.getString("wx_description"));
		assertNotNull(sent.getByteArray("wx_thumb_data"));
		String url = sent.getString("wx_music_url");
		// The link's audioid is the key under which the server stored the upload, and its type
		// names the effect.
		String id = Uri.parse(url).getQueryParameter("audioid");
		assertEquals("Slow", Uri.parse(url).getQueryParameter("type"));
		assertTrue(url.startsWith("http://share.example/play/index.html?audioid=" + id));
		byte[] mp3 = Files.readAllBytes(new File(APP_DIR, "new.mp3").toPath());
		assertArrayEquals(mp3, StandInServer.MEDIA.get(id));
		// the fragment is the hex of a JSON object that names the mp3 on the share host
		JSONObject json = new JSONObject(hexDecode(url.substring(url.indexOf("#wechat_music_url=") + 18)));
		String source = "http://share.example/wechatvoice-media/" + id + ".mp3";
		assertEquals(source, json.getString("song_WifiURL"));
		assertEquals(source, json.getString("song_WapLiveURL"));
		// Fetching the source address returns the uploaded mp3 itself.
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		new URL(source).openStream().transferTo(served);
		assertArrayEquals(mp3, served.toByteArray());
		// Here the bar ends at 100, a percent, unlike the byte counts of the local save.
		assertEquals(100, ((android.widget.ProgressBar) share.findViewById(R.id.progress)).getProgress());
		assertEquals(share.getString(R.string.upload_audio_finish), ((TextView) share.findViewById(R.id.tx_share_tips)).getText().toString());
	}

	@Test
	public void aContentRequestIsAnsweredWithItsTransactionAndTheAppEnds() {
		installWeChat(WXAPIFactory.MIN_SUPPORTED_VERSION);
		setNewUser(false);
		// A type 3 request carries transaction request-7; the app answers by launching the main
		// screen with FromWX set.
		fromWeChat(WXAPIFactory.ACTION_GET_MESSAGE, extras(3, "request-7"));
		Intent launch = nextStarted();
		assertEquals(MyhellojniActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.getBooleanExtra("FromWX", false));
		MyhellojniActivity main = Robolectric.buildActivity(MyhellojniActivity.class, launch).setup().get();
		// The activity is built by hand, so the test waits until storm.wav is complete before
		// recording.
		waitFor("background wavs", () -> isWav(new File(APP_DIR, "storm.wav")));
		record(main, 0.5);
		click(main, R.id.send);
		Intent toShare = shadowOf(main).getNextStartedActivity();
		// The transaction travels from the main screen to the share screen and into the answer.
		assertEquals("request-7", toShare.getStringExtra(WXAPIFactory.KEY_TRANSACTION));
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
		click(share, R.id.btn_wechat);
		waitFor("answer to WeChat", () -> toWeChat(3).size() == 1);
		Bundle answer = toWeChat(3).get(0);
		assertEquals("request-7", answer.getString(WXAPIFactory.KEY_TRANSACTION));
		// The answer's link names the Cat type, no type 2 message goes out, and afterwards
		// Constants.EXIT is set and the share screen finishes.
		assertTrue(answer.getString("wx_music_url").contains("&type=Cat&"));
		assertTrue(toWeChat(2).isEmpty());
		waitFor("exit", () -> Constants.EXIT && share.isFinishing());
	}

	@Test
	public void aSendResultCallsBackOncePerTransactionThenOpensTheMainScreen() {
		installWeChat(WXAPIFactory.MIN_SUPPORTED_VERSION);
		IWXAPI api = WXAPIFactory.createWXAPI(app(), Constants.APP_ID);
		List<String> calls = new ArrayList<>();
		WXMediaMessage message = new WXMediaMessage();
		message.mediaObject = new WXMusicObject();
		WXAPIHelper.getInstance().sendMediaMessage(api, message, "tx-1", errCode -> calls.add("first " + errCode));
		// a second send under the same transaction keeps the first callback
		WXAPIHelper.getInstance().sendMediaMessage(api, message, "tx-1", errCode -> calls.add("second " + errCode));
		// Three results arrive, two for tx-1 and one for an unknown transaction; only the first
		// tx-1 result reaches a callback, the one registered first.
		Bundle result = extras(2, "tx-1");
		result.putInt(WXAPIFactory.KEY_ERR_CODE, WXAPIHelper.ERR_CODE_SUCCESS);
		fromWeChat(WXAPIFactory.ACTION_SEND_RESULT, result);
		fromWeChat(WXAPIFactory.ACTION_SEND_RESULT, result);
		fromWeChat(WXAPIFactory.ACTION_SEND_RESULT, extras(2, "unknown"));
		assertEquals(List.of("first -1"), calls);
		// Every result broadcast, the unknown one included, starts the main screen.
		for (int i = 0; i < 3; i++) {
			assertEquals(MyhellojniActivity.class.getName(), nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void aRegisterBroadcastRegistersTheAppWithWeChat() {
		installWeChat(WXAPIFactory.MIN_SUPPORTED_VERSION);
		// A register broadcast makes the app send one type 0 message carrying its APP_ID.
		fromWeChat(WXAPIFactory.ACTION_REGISTER, new Bundle());
		List<Bundle> registrations = toWeChat(0);
		assertEquals(1, registrations.size());
		assertEquals(Constants.APP_ID, registrations.get(0).getString(WXAPIFactory.KEY_APP_ID));
	}

	@Test
	public void aShowRequestOpensTheShowScreen() {
		// A type 4 show request passes its ext info and file path on as the show screen's title
		// and message extras.
		Bundle request = extras(4, "show-1");
		request.putString("wx_ext_info", "Cat");
		request.putString("wx_file_path", "/voice.mp3");
		fromWeChat(WXAPIFactory.ACTION_SHOW_MESSAGE, request);
		Intent show = nextStarted();
		assertEquals(ShowFromWXActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("Cat", show.getStringExtra("title"));
		assertEquals("/voice.mp3", show.getStringExtra("message"));
		// opened without a link, the screen keeps its defaults
		ShowFromWXActivity screen = Robolectric.buildActivity(ShowFromWXActivity.class, show).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.img_flash).getVisibility());
	}

	static ShowFromWXActivity openLink(String query, long preparationMs) {
		// Registers the voice for audioid abc123 with a 1000 ms duration and the given preparation
		// delay, then opens the share page link as an ACTION_VIEW intent.
		String media = "http://media.example/voice-media/abc123.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(1000, (int) preparationMs));
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/play/index.html?" + query));
		return Robolectric.buildActivity(ShowFromWXActivity.class, link).setup().get();
	}

	@Test
	public void theShareLinkPlaysTheVoiceWithItsBubbleThenReturns() {
		ShowFromWXActivity screen = openLink("audioid=abc123&type=Cat&system=android", 1000);
		// Resolving the intent proves the manifest routes the share link to this screen.
		assertEquals(ShowFromWXActivity.class.getName(), app().getPackageManager().resolveActivity(screen.getIntent(), 0).activityInfo.name);
		waitFor("prepared", () -> {
			// Each check advances the main looper 100 ms, so preparation completes within the
			// loop.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return screen.findViewById(R.id.img_flash).getVisibility() == View.GONE
					&& screen.findViewById(R.id.frame_playing_cat).getVisibility() == View.VISIBLE;
		});
		// 1100 ms covers the 1000 ms voice; when it ends the screen finishes and starts the main
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(screen.isFinishing());
		assertEquals(MyhellojniActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLinkWithoutATypePlaysWithTheNormalBubble() {
		// A zero preparation delay lets playback begin at once.
		ShowFromWXActivity screen = openLink("audioid=abc123", 0);
		waitFor("playing", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return screen.findViewById(R.id.frame_playing_normal).getVisibility() == View.VISIBLE;
		});
	}

	@Test
	public void backDuringTheSplashStopsThePlayThatWasDue() {
		ShowFromWXActivity screen = openLink("audioid=abc123&type=Cat", 1000);
		// The player exists before the splash ends; back is pressed after 1100 ms, and the cat
		// bubble must never appear.
		waitFor("player", () -> field(screen, "mediaPlayer") != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(screen.isFinishing());
		assertEquals(View.GONE, screen.findViewById(R.id.frame_playing_cat).getVisibility());
	}

	@Test
	public void aVoiceThatCannotLoadGoesOnToTheMainScreen() {
		// The first link's voice fails with an IOException and the second has no audioid; both
		// must finish, reach the main screen after another 2100 ms and leave no dialog showing.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/voice-media/gone.mp3"), new IOException("offline"));
		for (String query : new String[] { "audioid=gone&type=Cat", "type=Cat" }) {
			ShowFromWXActivity screen = openLink(query, 0);
			waitFor("main screen", () -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return screen.isFinishing();
			});
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			assertEquals(MyhellojniActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** A screen that sets its body only after the base activity's onCreate. */
	public static class BodyLaterActivity extends MMBaseActivity {
		@Override
		protected int getLayoutId() {
			// -1 means the base activity inflates no layout of its own; the body is set only after
			// super.onCreate.
			return -1;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setBodyView(R.layout.show_from_wx);
		}
	}

	@Test
	public void theBaseActivityAppliesItsSettingsAndTitleBar() {
		// A stored language_key of zh_CN must switch the screen's locale to simplified Chinese.
		MMAppMgr.getSharedPreferences(app(), 0).edit().putString("language_key", "zh_CN").commit();
		AudioManager audio = (AudioManager) app().getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		ShowFromWXActivity screen = Robolectric.buildActivity(ShowFromWXActivity.class, new Intent()).setup().get();
		assertEquals(Locale.SIMPLIFIED_CHINESE, screen.getResources().getConfiguration().locale);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		// Volume up raises the music stream by a seventh of its maximum, at least 1; with a
		// maximum of 15 that step is 2, so 5 becomes 7.
		int step = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 7);
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(5 + step, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		screen.setMMTitle("Voice");
		assertEquals("Voice", ((TextView) screen.getTitleView().findViewById(R.id.title)).getText().toString());
		// setBackBtn returns a visible button labelled with app_back.
		MMImageButton back = screen.setBackBtn(v -> { });
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(screen.getString(R.string.app_back), ((TextView) back.findViewById(R.id.title_btn_tv)).getText().toString());
		// a screen without a layout of its own still shows the base's root, and its later body
		assertNotNull(Robolectric.buildActivity(BodyLaterActivity.class).setup().get().findViewById(R.id.img_flash));
	}
}

/*
 * Records microphone audio into a WAV file, plays it back through one of several voice effects
 * while encoding the processed audio to MP3, and drives the screen's buttons, bubble animations
 * and a step-by-step guide for new users. A recording runs in AudioRecordThread: raw 16-bit mono
 * PCM goes to temp.raw, and then a 44-byte header turns it into record.wav. An effect button sets
 * up mSound and mStyle and calls Play, which starts a ProcessThread and a MyEncoder. ProcessThread
 * reads record.wav, applies the effect, writes each block to audioTrack and hands a copy to
 * BufferManager; MyEncoder drains those blocks into new.mp3 and the raw file. The UI thread and
 * the workers share the flags mProcessFinish, mEncodeFinish, mStartProcess and mStartEncode, and
 * Play uses them to stop a running pair and have mProcessHandle start a new one. Handlers carry
 * bubble, arrow, timer and guide updates from worker threads onto the UI thread.
 */
package com.wechat.voice;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.uikit.MMBaseActivity;
import com.wechat.voice.platform.PlatformHelper;
import com.wechat.voice.platform.ReportHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.sourceforge.lame.Lame;

/**
 * The activity uses the main layout (getLayoutId and onCreate both set it) and keeps all state in
 * fields shared by the UI thread and the worker threads declared below.
 */
public class MyhellojniActivity extends MMBaseActivity {

	/**
	 * decodeVideoRawData writes the splash bitmap to this file as reversed 3-byte pixels, and only
	 * when the file does not exist yet.
	 */
	private static final String VideoName = "/sdcard/Wechat Voice/video.raw";

	public static final String RECORD_FILE_PATH = "record_file_path";
	protected static final String TAG = "AudioRecrd";
	/**
	 * Keys passed straight to SoundTouch.setSetting, so these integer values are what the effect
	 * engine receives; initSound uses the AA-filter, quickseek, sequence, seek-window and overlap
	 * keys.
	 */
	static final int SETTING_USE_AA_FILTER = 0;
	static final int SETTING_AA_FILTER_LENGTH = 1;
	static final int SETTING_USE_QUICKSEEK = 2;
	static final int SETTING_SEQUENCE_MS = 3;
	static final int SETTING_SEEKWINDOW_MS = 4;
	static final int SETTING_OVERLAP_MS = 5;
	static final int SETTING_NOMINAL_INPUT_SEQUENCE = 6;

	/**
	 * 0x2000 is 8192 bytes, the buffer size of the MP3 output streams in encodeFile and MyEncoder.
	 */
	private static final int OUTPUT_STREAM_BUFFER = 0x2000;
	private static final int WAVE_CHUNK_SIZE = 8192;

	private AudioRecord mAudioRecord = null;
	// buttons defines
	private Button btnChangeTab, btnSceneTab, btnSend, btnAbout, btnFast,
			btnSlow, btnPitchHigh, btnPitchLow, btnNormal, btnEcho, btnStorm,
			btnHorrible, btnCustom, btnRecord, btnTemp, btnPlay;
	private TextView txRecordTime;
	private MyScrollView scroll;
	/**
	 * Toggles btnRecord between starting and stopping a recording; recordTimeOut also clears it
	 * when the 60-second cap ends a recording.
	 */
	private boolean inRecordMode = false;
	private long totalAudioLen = 0;
	private long totalAudioFrame = 0;
	private LinearLayout drawer, mFillLayout, mTabsLayout, mTabBarLayout;
	private ListView content;
	private File file;
	// record
	private static int sampleRateInHz = 22050;
	/**
	 * The 22050 Hz rate above is shared by the recorder, the track, SoundTouch, the WAV header,
	 * LAME and the mixer. With mono 16-bit samples it gives 22050 * 2 = 44100 bytes per second;
	 * channel further down must stay 1 to match this mono setting.
	 */
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	/**
	 * 16-bit samples, which the 2-byte sampleLen below depends on.
	 */
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	// For AudioRecord buffer
	private int mAudioBufferSize, mAudioBufferSampleSize;
	private int audioSource = MediaRecorder.AudioSource.MIC;
	private int bufferSizeInBytes = 0;
	/**
	 * The recorder actually in use: close() stops, releases and nulls it, and startRecord builds a
	 * new one when it finds null.
	 */
	private AudioRecord audioRecord = null; // 声音记录
	/**
	 * Set true by startRecord and false by close(); it ends the loop in writeDataToFile, blocks
	 * the "normal" and "playing" bubble states, and stops the hint arrow from showing.
	 */
	private boolean isRecord = false;// 设置正在录制的状态
	/**
	 * True while the effect tab is showing; the tab click listeners only act when the clicked tab
	 * is not already the shown one.
	 */
	private boolean isChangeTab = true;
	private LinearLayout mRecordingLayout;

	// play
	private boolean isPlaying = false;
	private AudioTrack audioPlay;

	// buttons resource id
	private FrameLayout fSceneTab, fChangeTab, fPlay, fSend, fFast, fSlow,
			fPitchHigh, fPitchLow, fNormal, fEcho, fHorrible, fReversion,
			fStorm;
	private ImageView imgSend, imgFast, imgSlow, imgPitchHigh, imgPitchLow,
			imgNormal, imgEcho, imgHorrible, imgStorm, imgReversion, handle,
			imgPlay;
	private ImageView imgBubbleNormal, imgBubbleRecording, imgBubbleWaitting;
	private ImageView imgNarrow;
	// animation
	private AnimationDrawable frameAnimation;
	private TranslateAnimation alphaAnimation2;
	private TranslateAnimation NarrowAnimation;
	private TranslateAnimation alphaAnimationRecordText;
	private ImageView imgBubblePlayingCat, imgBubblePlayingCow,
			imgBubblePlayingFast, imgBubblePlayingSlow, imgBubblePlayingEcho,
			imgBubblePlayingNormal, imgBubblePlayingAlian,
			imgBubblePlayingRobot, imgNewUser;
	private FrameLayout fBubbleNormal, fBubblePlayingCat, fBubblePlayingCow,
			fBubblePlayingFast, fBubblePlayingSlow, fBubblePlayingEcho,
			fBubblePlayingNormal, fBubblePlayingAlian, fBubblePlayingRobot;
	/**
	 * Runs the hint arrow's show and dismiss messages on the UI thread.
	 */
	private Handler Narrowhandle;
	/**
	 * Turns the state strings sent by sendMsgToSetBk into SetBtnStartBackGround calls on the UI
	 * thread, so worker threads never touch views directly.
	 */
	private Handler hRecordBackGround;
	private final String strMixFilePath = "/sdcard/Wechat Voice/mix.wav";
	private final String strMixMp3FilePath = "/sdcard/Wechat Voice/mix.mp3";
	/**
	 * Keeps a second "show" message from restarting the arrow while one show-dismiss cycle is
	 * still under way.
	 */
	private boolean isShowNarrow;
	// w/ SoundTouch
	private SoundTouch mSound = null;
	/**
	 * Streaming track that plays the processed audio. isPlaying (above) is true only between a
	 * play() call and stop(), quit() or the end marker; ProcessThread writes blocks to the track
	 * only while it is true.
	 */
	private AudioTrack audioTrack;
	private Echo mEcho;// 回声对象
	private SoundMix mSoundMix;// 混音对象
	/**
	 * Number of PCM bytes in record.wav, that is, the file size minus the 44-byte header;
	 * ProcessThread sets it on each run.
	 */
	private long mTotalAudioLen = 0;// 录制长度
	private boolean mbMix = false;
	/**
	 * The chosen effect. It selects the processing branch, the playing bubble and the button
	 * AutoClick presses, and it goes to ShareActivity as "style"; it starts as CAT, so the first
	 * recording is replayed with the cat effect.
	 */
	private int mStyle = Constants.CAT;
	private SoundTouch.FinishCallback finishCallback;
	private Handler mDecodeHandle;
	/**
	 * startRecord clears this, so that the "waitting" message queued for 3 s after start changes
	 * nothing once a recording has begun.
	 */
	private boolean mIsShowWaitting = true;
	int mRecordingTxCount = 0;
	private boolean mPlaying = false;
	private DisplayMetrics dm;
	private WXAPIHelper apiHelper;
	private IWXAPI api;

	private int minbuffersize;// 需要分配的缓存大小
	private int mBkFileId;              //背景音对应raw文件
	/**
	 * Path of the decoded background WAV that ProcessThread passes to mSoundMix.init for HORRIBLE
	 * and STORM.
	 */
	private String mstrBkFilePath;      //背景音wav文件路径
	/**
	 * Must equal the length of the three arrays in Mp3ToWav, which hold one entry per background
	 * sound.
	 */
	private final int MAX_FILE_NUM = 2;
	private final String HORRIBLE_WAV_FILE_NAME = "/sdcard/Wechat Voice/horrible.wav";
	private final String STORM_WAV_FILE_NAME = "/sdcard/Wechat Voice/storm.wav";
	private final String HORRIBLE_MP3_FILE_NAME = "/sdcard/Wechat Voice/horrible.mp3";
	private final String STORM_MP3_FILE_NAME = "/sdcard/Wechat Voice/storm.mp3";
	private MediaPlayer mediaPlayer;
	private final String INPUT_FILE_PATH = "input file path";
	private final String OUTPUT_FILE_PATH = "output file path";
	private final String APP_DIR = "/sdcard/Wechat Voice";
	private final String SHARE_DIR = "/sdcard/Wechat Voice/temp";
	private static final String RecordAudioName = "/sdcard/Wechat Voice/record.wav";
	private static final String AudioName = "/sdcard/Wechat Voice/love.raw";
	private static final String AudioTempName = "/sdcard/Wechat Voice/temp.raw";
	private static final String NewAudioName = "/sdcard/Wechat Voice/new.wav";
	private static final String NewAudioMp3Name = "/sdcard/Wechat Voice/new.mp3";
	/**
	 * Set when the share screen opens; while true the arrow stays hidden, and startRecord clears
	 * it.
	 */
	private boolean mShare = false;
	/**
	 * These strings must match the literals tested in SetBtnStartBackGround, since the handler
	 * compares by text.
	 */
	private final String BTN_NORMAL = "normal";
	private final String BTN_WAITTING = "waitting";
	private final String BTN_PLAYING = "playing";
	private final String BTN_RECORDING = "recording";
	private String mBtnStartBkType = BTN_NORMAL;
	private AnimationDrawable recordingAnimation = null;
	private boolean mShowNarrow = false;

	/**
	 * Guide mode for a first run: most buttons ignore clicks, and each step allows only one
	 * button.
	 */
	private boolean mNewUser = false;
	private Handler handleNewUser, handleRecordTime;
	/**
	 * Guide step. Trace: record starts at 0 and moves to 1, stop moves to 2, the cat effect
	 * (pressed by AutoClick) moves to 3, its end marker shows hint 2 and moves to 4, echo moves to
	 * 5, its end shows hint 3 and moves to 6, and send is allowed only at 6.
	 */
	private int mStep = 0;// 引导进行到第几步

	/**
	 * Extras from the launching intent, handed on to ShareActivity.
	 */
	private Bundle input;

	public MyhellojniActivity() {

	}

	/**
	 * Send and About disable themselves when they open another screen, so they are enabled again
	 * on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (null != btnSend)
			btnSend.setEnabled(true);
		if (null != btnAbout)
			btnAbout.setEnabled(true);

		// Once Constants.EXIT is set, coming back to this screen ends the whole process.
		if (Constants.EXIT) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	@Override
	protected void onRestart() {
		if (Constants.EXIT) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		super.onRestart();
	}

	// standard
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps below depend on their order: the directories must exist before any file in
		// them is written, views before handlers touch them, and the recorder and track before the
		// first button press.
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
		setContentView(R.layout.main);
		Log.e(TAG, "onCreate");
		input = this.getIntent().getExtras();
		CreateDir(APP_DIR);
		CreateDir(SHARE_DIR);
		// finish() only schedules the close, so the setup below still runs.
		boolean finish = this.getIntent().getBooleanExtra("finish", false);
		if (finish)
			finish();
		// Creates the SDK's API object and registers the app id with it.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		// Writes the splash raw file only if it is missing.
		decodeVideoRawData();
		UserInfo.getInstance().Init(this);
		mNewUser = UserInfo.getInstance().IsNewUser();// 是否是新用户
		mSoundMix = new SoundMix(this);
		InitView();
		ReportHelper.getInstance().init(this);
		PlatformHelper.getInstance().init(this, "{android.wechat.voice}");
		// Gives mSound its default parameters before any effect button changes one.
		initSound();
		createAudioRecord();
		createAudioTrack();
		mEcho = new Echo();
		// Decodes the background sounds to WAV on a worker thread, since the HORRIBLE and STORM
		// mixes read those WAV files.
		new Mp3ToWav().start();
		hRecordBackGround = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				SetBtnStartBackGround((String) msg.obj);
			}
		};
		// The "normal" bubble comes after 50 ms; 3 s after start "waitting" takes over, but only
		// if no recording has cleared mIsShowWaitting by then.
		Message msg_waitting = new Message();
		msg_waitting.obj = "waitting";
		hRecordBackGround.sendMessageDelayed(msg_waitting, 3000L);// 进入app
																	// 等待

		Message msg_normal = new Message();
		msg_normal.obj = "normal";
		hRecordBackGround.sendMessageDelayed(msg_normal, 50L);
		Narrowhandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// "show" acts only when not sharing, not recording and not already shown. It
				// queues "dismiss" 4 s later, and dismiss calls NarrowShow, which queues the next
				// "show" 4 s on, so the arrow blinks until a recording or share starts.
				if (msg.obj.equals("show")) {
					if (!mShare && !isRecord && !isShowNarrow) {
						imgNarrow.clearAnimation();
						imgNarrow.setAnimation(NarrowAnimation);
						imgNarrow.setVisibility(View.VISIBLE);
						Message msgDismiss = new Message();
						msgDismiss.obj = "dismiss";
						Narrowhandle.sendMessageDelayed(msgDismiss, 4000L);
						isShowNarrow = true;
					}
				} else if (msg.obj.equals("dismiss")) {
					imgNarrow.clearAnimation();
					imgNarrow.setVisibility(View.INVISIBLE);
					if (!mShare && !isRecord) {
						NarrowShow();
					}
					isShowNarrow = false;
				}
			}
		};

		// Restarts playback once every worker that Play is waiting for has reported. "encode" and
		// "process" each clear one flag; any other text clears neither, but both flags are still
		// tested.
		if (null == mProcessHandle)
			mProcessHandle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Each message clears the flag of the worker that sent it; both must be false
					// before the restart below runs.
					if (msg.obj.equals("encode"))
						mStartEncode = false;
					else if (msg.obj.equals("process"))
						mStartProcess = false;
					if (!mStartProcess && !mStartEncode) {
						// send to encode here, if both ok
						setPosition = 0;
						// setPosition is reset so that a marker listener from the run being
						// replaced cannot match it.
						stop();
						sendMsgToSetBk(BTN_PLAYING);
						// Drops blocks left over from the stopped run before the new ProcessThread
						// fills the buffer.
						BufferManager.getInstance().clear();
						if (null != audioTrack) {
							audioTrack.play();
							isPlaying = true;
						}
						// Both flags say "running" before either thread starts.
						mProcessFinish = false;
						mEncodeFinish = false;
						new ProcessThread().start();
						new MyEncoder().start();
					}
				}
			};

		handleRecordTime = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Whole seconds since writeDataToFile set startRecordTime. For example, 75 s gives
				// "Recording 1:15" and 7 s gives "Recording 0:07" through the zero-padding branch.
				long time = (System.currentTimeMillis() - startRecordTime) / 1000;
				String strText;
				int nSeconds = (int) (time % 60);
				if (nSeconds < 10) {
					strText = "Recording " + time / 60 + ":0" + time % 60;
				} else {
					strText = "Recording " + time / 60 + ":" + time % 60;
				}
				txRecordTime.setText(strText);
				// Recordings are capped at one minute; recordTimeOut stops the recorder and shows
				// a dialog.
				if (time >= 60) {
					recordTimeOut();
				}

			}
		};

		handleNewUser = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// arg1 1, 2 and 3 select the guide image; -1 hides it. Other values change
				// nothing.
				if (msg.arg1 == 1) {
					imgNewUser.setVisibility(View.VISIBLE);
					imgNewUser.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.image_new1));
				} else if (msg.arg1 == 2) {
					imgNewUser.setVisibility(View.VISIBLE);
					imgNewUser.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.image_new2));
				} else if (msg.arg1 == 3) {
					imgNewUser.setVisibility(View.VISIBLE);
					imgNewUser.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.image_new3));
				} else if (msg.arg1 == -1)
					imgNewUser.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * mkdir creates one level only, so APP_DIR has to be created before SHARE_DIR inside it, as
	 * onCreate does.
	 */
	private void CreateDir(String strDirPath) {
		File file = new File(strDirPath);
		if (!file.exists())
			file.mkdir();
	}

	private void InitView() {
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mFillLayout = (LinearLayout) this.findViewById(R.id.fill);
		RelativeLayout.LayoutParams parm = (RelativeLayout.LayoutParams) mFillLayout
				.getLayoutParams();
		// Scales the layout's top margin by screen height against an 800-pixel base; for example,
		// 100 px on a 1280-pixel-high screen becomes 100 * 1280 / 800 = 160.
		parm.topMargin = parm.topMargin * dm.heightPixels / 800;
		mFillLayout.setLayoutParams(parm);
		drawer = (LinearLayout) findViewById(R.id.drawer);
		mTabsLayout = (LinearLayout) findViewById(R.id.tab);
		imgBubbleNormal = (ImageView) findViewById(R.id.img_bubble_normal);
		imgBubbleRecording = (ImageView) findViewById(R.id.img_bubble_recording);
		imgBubbleWaitting = (ImageView) findViewById(R.id.img_bubble_waitting);
		imgBubblePlayingCat = (ImageView) findViewById(R.id.img_bubble_playing_cat);
		imgBubblePlayingCow = (ImageView) findViewById(R.id.img_bubble_playing_cow);
		imgBubblePlayingFast = (ImageView) findViewById(R.id.img_bubble_playing_fast);
		imgBubblePlayingSlow = (ImageView) findViewById(R.id.img_bubble_playing_slow);
		imgBubblePlayingEcho = (ImageView) findViewById(R.id.img_bubble_playing_echo);
		imgBubblePlayingNormal = (ImageView) findViewById(R.id.img_bubble_playing_normal);
		imgBubblePlayingAlian = (ImageView) findViewById(R.id.img_bubble_playing_alian);
		imgBubblePlayingRobot = (ImageView) findViewById(R.id.img_bubble_playing_robot);
		fBubbleNormal = (FrameLayout) findViewById(R.id.frame_bubble_normal);
		fBubblePlayingCat = (FrameLayout) findViewById(R.id.frame_playing_cat);
		fBubblePlayingCow = (FrameLayout) findViewById(R.id.frame_playing_cow);
		fBubblePlayingFast = (FrameLayout) findViewById(R.id.frame_playing_fast);
		fBubblePlayingSlow = (FrameLayout) findViewById(R.id.frame_playing_slow);
		fBubblePlayingEcho = (FrameLayout) findViewById(R.id.frame_playing_echo);
		fBubblePlayingNormal = (FrameLayout) findViewById(R.id.frame_playing_normal);
		fBubblePlayingAlian = (FrameLayout) findViewById(R.id.frame_playing_alian);
		fBubblePlayingRobot = (FrameLayout) findViewById(R.id.frame_playing_robot);

		btnChangeTab = (Button) findViewById(R.id.change);
		btnChangeTab.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Locked in guide mode. Otherwise it switches only when the scene tab is the one
				// showing, and swaps both tab images and both frame backgrounds.
				if (!mNewUser&&!isChangeTab) {
					// show changeTab, hide sceneTab
					isChangeTab = true;
					showChangeTab(View.VISIBLE);
					showSceneTab(View.GONE);
					btnSceneTab.setBackgroundDrawable(getDrawable(R.drawable.image_tab_scene));
					btnChangeTab.setBackgroundDrawable(getDrawable(R.drawable.image_tab_tunesdown));
					fSceneTab
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_normal));
					fChangeTab
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_down));
				}
			}
		});
		btnSceneTab = (Button) findViewById(R.id.scene);
		btnSceneTab.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser&&isChangeTab) {
					// show sceneTab, hide changeTab
					isChangeTab = false;
					showSceneTab(View.VISIBLE);
					showChangeTab(View.GONE);
					btnSceneTab.setBackgroundDrawable(getDrawable(R.drawable.image_tab_scenedown));
					btnChangeTab.setBackgroundDrawable(getDrawable(R.drawable.image_tab_tunes));
					fChangeTab
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_normal));
					fSceneTab
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_down));
				}
			}
		});
		fChangeTab = (FrameLayout) findViewById(R.id.frame_change);
		fChangeTab.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser&&!isChangeTab) {
					// show changeTab, hide sceneTab
					isChangeTab = true;
					showChangeTab(View.VISIBLE);
					showSceneTab(View.GONE);
					btnSceneTab.setBackgroundDrawable(getDrawable(R.drawable.image_tab_scene));
					btnChangeTab.setBackgroundDrawable(getDrawable(R.drawable.image_tab_tunesdown));
					fSceneTab
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_normal));
					fChangeTab
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_down));
				}
			}
		});
		fSceneTab = (FrameLayout) findViewById(R.id.frame_scene);
		fSceneTab.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser&&isChangeTab) {
					// show sceneTab, hide changeTab
					isChangeTab = false;
					showSceneTab(View.VISIBLE);
					showChangeTab(View.GONE);
					btnSceneTab.setBackgroundDrawable(getDrawable(R.drawable.image_tab_scenedown));
					btnChangeTab.setBackgroundDrawable(getDrawable(R.drawable.image_tab_tunes));
					fChangeTab
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_normal));
					fSceneTab
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_down));
				}
			}
		});
		btnSend = (Button) findViewById(R.id.send);
		btnSend.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// In the guide, send is allowed only at step 6; it ends the guide, saves that the
				// user is no longer new, hides the hint and lets the tab bar scroll.
				if (mNewUser){
					if(mStep != 6)
						return ;
					UserInfo.getInstance().SaveUserInfo(false);
					setNewUser(-1);
					mNewUser = false;
					scroll.setIsScrollable(true);
				}
				// Stops playback and hides the arrow before leaving; send stays disabled until
				// onResume enables it again.
				stop();
				mShare = true;
				NarrowDismiss();
				btnSend.setEnabled(false);
				Intent i = new Intent(MyhellojniActivity.this, ShareActivity.class);
				if (null != input)
					i.putExtras(input);
				// ShareActivity gets the launch extras plus the current effect.
				i.putExtra("style", mStyle);
				startActivity(i);
			}
		});

		btnFast = (Button) findViewById(R.id.fast);
		btnFast.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser){
					// Every effect button does the same: reset all eight button images, highlight
					// its own, reset SoundTouch and set one parameter, record mStyle, then Play.
					SetBtnBackGround();
					btnFast.setBackgroundDrawable(getDrawable(R.drawable.image_tab_fast_hover));
					imgFast.setVisibility(View.VISIBLE);
					// Rate 2.0 with pitch and tempo left at 1.0 by initSound.
					float nRate = 2.0f;
					initSound();
					mSound.setRate(nRate);
					mbMix = false;
					mStyle = Constants.FAST;
					Play();
					ReportHelper.fastTimes++;
				}
			}
		});
		btnSlow = (Button) findViewById(R.id.slow);
		btnSlow.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser){
					SetBtnBackGround();
					btnSlow.setBackgroundDrawable(getDrawable(R.drawable.image_tab_slow_hover));
					imgSlow.setVisibility(View.VISIBLE);
					initSound();
					// Rate 0.6 with pitch and tempo left at 1.0 by initSound.
					mSound.setRate(0.6f);
					mbMix = false;
					mStyle = Constants.SLOW;
					Play();
					ReportHelper.slowTimes++;
				}
			}
		});
		btnPitchHigh = (Button) findViewById(R.id.pitch_high);
		btnPitchHigh.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser){
					SetBtnBackGround();
					btnPitchHigh
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_cow_hover));
					imgPitchHigh.setVisibility(View.VISIBLE);
					initSound();
					// Pitch factor 0.7 with rate and tempo left at 1.0.
					mSound.setPitch(0.7f);
					mbMix = false;
					mStyle = Constants.BUFFALO;
					Play();
					ReportHelper.cowTimes++;
				}
			}
		});

		btnPitchLow = (Button) findViewById(R.id.pitch_low);
		btnPitchLow.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Apart from normal use, this is also allowed at guide step 2, the step reached
				// when a recording stops and AutoClick presses this button.
				if (!mNewUser||mStep == 2){
					mStep++;
					SetBtnBackGround();
					btnPitchLow
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_cat_hover));
					imgPitchLow.setVisibility(View.VISIBLE);
					float Pitch = 2.1f;
					initSound();
					mSound.setPitch(Pitch);
					mbMix = false;
					mStyle = Constants.CAT;
					Play();
					ReportHelper.catTimes++;
				}
			}
		});
		btnNormal = (Button) findViewById(R.id.normal);
		btnNormal.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser){
					SetBtnBackGround();
					btnNormal.setBackgroundDrawable(getDrawable(R.drawable.image_tab_yuansheng_hover));
					imgNormal.setVisibility(View.VISIBLE);
					// initSound clears any earlier pitch or rate, although ProcessThread copies
					// NORMAL audio unchanged without using mSound.
					initSound();
					mbMix = false;
					mStyle = Constants.NORMAL;
					Play();
					ReportHelper.normalTimes++;
				}
			}
		});

		btnEcho = (Button) findViewById(R.id.echo);
		btnEcho.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// In the guide, echo is allowed only at step 4. initSound is not called because
				// the echo branch of ProcessThread uses mEcho, not mSound.
				if (mNewUser) {
					if (mStep != 4)
						return;
					setNewUser(-1);
				}
				mStep++;
				SetBtnBackGround();
				btnEcho.setBackgroundDrawable(getDrawable(R.drawable.image_tab_echo_hover));
				imgEcho.setVisibility(View.VISIBLE);
				mbMix = false;
				mStyle = Constants.ECHO;
				Play();
				ReportHelper.echoTimes++;
			}
		});
		btnHorrible = (Button) findViewById(R.id.horrible);
		btnHorrible.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser){
					// The background file for the mixer. HORRIBLE and STORM make ProcessThread mix
					// it in.
					mBkFileId = R.raw.horrible;
					mstrBkFilePath = HORRIBLE_WAV_FILE_NAME;
					SetBtnBackGround();
					btnHorrible
							.setBackgroundDrawable(getDrawable(R.drawable.image_tab_horrible_hover));
					imgHorrible.setVisibility(View.VISIBLE);
					mbMix = true;
					mStyle = Constants.HORRIBLE;
					Play();
					ReportHelper.horribleTimes++;
				}
			}
		});
		btnStorm = (Button) findViewById(R.id.storm);
		btnStorm.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser){
					mBkFileId = R.raw.storm;
					mstrBkFilePath = STORM_WAV_FILE_NAME;
					SetBtnBackGround();
					btnStorm.setBackgroundDrawable(getDrawable(R.drawable.image_tab_storm_hover));
					imgStorm.setVisibility(View.VISIBLE);
					mbMix = true;
					mStyle = Constants.STORM;
					Play();
					ReportHelper.stormTimes++;
				}
			}
		});
		// CUSTOM has no case in Play, so this button resets the effect buttons and sets the style,
		// but starts no playback; it is not gated by the guide.
		btnCustom = (Button) findViewById(R.id.custom);
		btnCustom.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				SetBtnBackGround();
				mbMix = true;
				mStyle = Constants.CUSTOM;
				Play();
			}
		});
		btnAbout = (Button) findViewById(R.id.about);
		btnAbout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mNewUser){
					stop();
					btnAbout.setEnabled(false);
					Intent i = new Intent(MyhellojniActivity.this,
							AboutActivity.class);
					startActivity(i);
				}
			}
		});

		// 设置触摸特效
		btnAbout.setOnTouchListener(new OnTouchListener() {
			// Dims About to alpha 180 of 255 while pressed and restores it on release.
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					btnAbout.getBackground().setAlpha(180);// 半透明
					btnAbout.invalidate();

					break;

				case MotionEvent.ACTION_UP:

					btnAbout.getBackground().setAlpha(255);// 不透明
					btnAbout.invalidate();

					break;

				}
				return false;// 此处必须返回false，否则OnClickListener获取不到监听
			}
		});

		btnRecord = (Button) findViewById(R.id.btn_record);
		btnRecord.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// In the guide, only presses at steps 0 and 1 act: the first starts recording and
				// the second stops it.
				if (mNewUser&&mStep>1){
					if(mStep > 1)
						return ;
					setNewUser(-1);
				}
				mStep++;
				if (!isSDCardAvail()) {
					Toast toast = Toast.makeText(MyhellojniActivity.this,
							getResources().getString(R.string.sdcard_invalid),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// The same button has three roles, tested in this order: stop playback, stop a
					// recording, or start one.
					if (isPlaying) {
						stop();
					} else if (inRecordMode) {
						// start import
						inRecordMode = false;
						stopRecord();
					} else {
						// start recording
						inRecordMode = true;
						startRecord();
						ReportHelper.recordTimes++;
					}
				}
			}
		});
		btnTemp = (Button) findViewById(R.id.btn_record_temp);
		mRecordingLayout = (LinearLayout) findViewById(R.id.layout_recording_tips);
		fFast = (FrameLayout) findViewById(R.id.frame_fast);
		fSlow = (FrameLayout) findViewById(R.id.frame_slow);
		fPitchHigh = (FrameLayout) findViewById(R.id.frame_pitch_high);
		fPitchLow = (FrameLayout) findViewById(R.id.frame_pitch_low);
		fNormal = (FrameLayout) findViewById(R.id.frame_normal);

		fEcho = (FrameLayout) findViewById(R.id.frame_echo);
		fStorm = (FrameLayout) findViewById(R.id.frame_storm);
		fHorrible = (FrameLayout) findViewById(R.id.frame_horrible);

		imgFast = (ImageView) findViewById(R.id.img_fast);
		imgSlow = (ImageView) findViewById(R.id.img_slow);
		imgPitchHigh = (ImageView) findViewById(R.id.img_pitch_high);
		imgPitchLow = (ImageView) findViewById(R.id.img_pitch_low);
		imgNormal = (ImageView) findViewById(R.id.img_normal);
		imgEcho = (ImageView) findViewById(R.id.img_echo);
		imgStorm = (ImageView) findViewById(R.id.img_storm);
		imgHorrible = (ImageView) findViewById(R.id.img_horrible);
		imgNarrow = (ImageView) findViewById(R.id.img_narrow);
		// The effect tab is shown first and the scene tab stays hidden until its tab is clicked.
		showSceneTab(View.GONE);

		// animation params
		int dip = dip2px(this, 10);
		// 10 dp up-and-down bounce, used by the waiting bubble (1 s each way) and by the arrow
		// (0.8 s), repeating without end.
		alphaAnimation2 = new TranslateAnimation(0, 0, -1 * dip, dip);
		alphaAnimation2.setDuration(1000);
		alphaAnimation2.setRepeatCount(-1);
		alphaAnimation2.setRepeatMode(Animation.REVERSE);
		NarrowAnimation = new TranslateAnimation(0, 0, -1 * dip, dip);
		NarrowAnimation.setDuration(800);
		NarrowAnimation.setRepeatCount(-1);
		NarrowAnimation.setRepeatMode(Animation.REVERSE);

		// The recording hint scrolls 200 dp from right to left every 3 s, starting again from the
		// right each time.
		dip = dip2px(this, 200);
		alphaAnimationRecordText = new TranslateAnimation(dip, -1 * dip, 0, 0);
		alphaAnimationRecordText.setDuration(3000);
		alphaAnimationRecordText.setRepeatCount(-1);
		alphaAnimationRecordText.setRepeatMode(Animation.RESTART);

		imgNewUser = (ImageView) findViewById(R.id.img_new_user);
		if (mNewUser)
			imgNewUser.setVisibility(View.VISIBLE);
		mTabBarLayout = (LinearLayout) findViewById(R.id.tab_bar_layout);
		txRecordTime = (TextView) findViewById(R.id.record_time);
		scroll = (MyScrollView) findViewById(R.id.scroll_tab);
		// In guide mode the tab bar cannot scroll; send at step 6 enables scrolling again.
		if (mNewUser){
			scroll.setIsScrollable(false);
		}

	}

	/**
	 * Puts all eight effect buttons back to their normal image and hides their selection markers,
	 * so only the clicked button is highlighted afterwards.
	 */
	private void SetBtnBackGround() {
		btnEcho.setBackgroundDrawable(getDrawable(R.drawable.image_tab_echo_normal));
		btnFast.setBackgroundDrawable(getDrawable(R.drawable.image_tab_fast_normal));
		btnPitchHigh
				.setBackgroundDrawable(getDrawable(R.drawable.image_tab_cow_normal));
		btnPitchLow
				.setBackgroundDrawable(getDrawable(R.drawable.image_tab_cat_normal));
		btnSlow.setBackgroundDrawable(getDrawable(R.drawable.image_tab_slow_normal));
		btnNormal
				.setBackgroundDrawable(getDrawable(R.drawable.image_tab_yuansheng_normal));
		btnStorm.setBackgroundDrawable(getDrawable(R.drawable.image_tab_storm_normal));
		btnHorrible
				.setBackgroundDrawable(getDrawable(R.drawable.image_tab_horrible_normal));

		imgFast.setVisibility(View.GONE);
		imgSlow.setVisibility(View.GONE);
		imgPitchHigh.setVisibility(View.GONE);
		imgPitchLow.setVisibility(View.GONE);
		imgNormal.setVisibility(View.GONE);
		imgEcho.setVisibility(View.GONE);
		imgHorrible.setVisibility(View.GONE);
		imgStorm.setVisibility(View.GONE);
	}

	private void showChangeTab(int nShow) {
		fFast.setVisibility(nShow);
		fSlow.setVisibility(nShow);
		fPitchHigh.setVisibility(nShow);
		fPitchLow.setVisibility(nShow);
		fNormal.setVisibility(nShow);
		fEcho.setVisibility(nShow);
		// Padding is read before the background is swapped and put back after it, since a new
		// background can bring its own padding; left and right padding become 0.
		if (nShow == View.VISIBLE) {
			int nTop = mTabBarLayout.getPaddingTop();
			int nBottom = mTabBarLayout.getPaddingBottom();
			mTabBarLayout
					.setBackgroundDrawable(getDrawable(R.drawable.image_bottom_font));
			mTabBarLayout.setPadding(0, nTop, 0, nBottom);
		}
	}

	private void showSceneTab(int nShow) {
		fHorrible.setVisibility(nShow);
		fStorm.setVisibility(nShow);
		if (nShow == View.VISIBLE) {
			int nTop = mTabBarLayout.getPaddingTop();
			int nBottom = mTabBarLayout.getPaddingBottom();
			mTabBarLayout
					.setBackgroundDrawable(getDrawable(R.drawable.image_bottom_font2));
			mTabBarLayout.setPadding(0, nTop, 0, nBottom);
		}
	}

	/**
	 * INVISIBLE hides the drawer and keeps the btnTemp placeholder's space; VISIBLE does the
	 * reverse. Any other value only reaches send and about.
	 */
	private void showTabs(int nShow) {
		if (nShow == View.INVISIBLE) {
			drawer.setVisibility(View.GONE);
			btnTemp.setVisibility(View.INVISIBLE);
		} else if (nShow == View.VISIBLE) {
			drawer.setVisibility(View.VISIBLE);
			btnTemp.setVisibility(View.GONE);
		}
		btnSend.setVisibility(nShow);
		btnAbout.setVisibility(nShow);
	}


	/**
	 * Builds the recorder with the minimum buffer size. bufferSizeInBytes also sets the chunk size
	 * of each read in writeDataToFile and the copy buffer in copyWaveFile.
	 */
	private void createAudioRecord() {
		// 获得缓冲区字节大小
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		// The minimum size from getMinBufferSize is used as the recorder's internal buffer size.
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSizeInBytes);
	}

	private long startRecordTime = 0;

	/**
	 * Order: stop playback, hide the arrow, clear the share and waiting flags, switch the UI,
	 * start the recorder, then raise volume and start the writer thread.
	 */
	private void startRecord() {
		if(mNewUser)
			setNewUser(-1);
		stop();
		NarrowDismiss();
		mShare = false;// 强制不在分享界面时, 在去录制
		mIsShowWaitting = false;// 强制不在等待界面, 在去录制
		showTabs(View.INVISIBLE);
		mRecordingLayout.setVisibility(View.VISIBLE);
		alphaAnimationRecordText.start();
		sendMsgToSetBk(BTN_RECORDING);
		// close() releases and nulls the recorder after each recording, so every recording after
		// the first builds a new one here.
		if (null == audioRecord) {
			Log.e(TAG, "audiarecord is null");
			createAudioRecord();
		}
		audioRecord.startRecording();
		isRecord = true;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 获取系统最大音量
		int MaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		// 获取当前音量
		int CurVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

		// Raises the voice-call volume to its maximum, never lowers it, and shows the system
		// volume UI.
		if (MaxVolume > CurVolume)
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, /* 音量数值大小，0为静音~最大值 */
					MaxVolume, /* flag标记，一般用 AudioManager.FLAG_SHOW_UI */
					AudioManager.FLAG_SHOW_UI);

		// The thread writes the raw file and then the WAV, and it runs until close() clears
		// isRecord.
		new Thread(new AudioRecordThread()).start();
	}

	/**
	 * After a recording, AutoClick replays the last chosen effect on it, once AudioRecordThread
	 * has written record.wav.
	 */
	private void stopRecord() {
		mReplayAfterRecord = true;
		sendMsgToSetBk(BTN_NORMAL); // normal
		// close() clears isRecord, which ends the writer loop; AudioRecordThread then builds
		// record.wav and runs the replay.
		close();
		showTabs(View.VISIBLE);
		drawer.setVisibility(View.VISIBLE);
		mRecordingLayout.setVisibility(View.INVISIBLE);
		alphaAnimationRecordText.cancel();
	}

	/**
	 * volatile because stopRecord sets it on the UI thread and AudioRecordThread reads and clears
	 * it.
	 */
	private volatile boolean mReplayAfterRecord = false;

	/**
	 * Replays the effect in mStyle by clicking its button. Values without a case here, such as
	 * CUSTOM, do nothing.
	 */
	private void AutoClick() {
		switch (mStyle) {
		case Constants.NORMAL:
			btnNormal.performClick();
			break;
		case Constants.FAST:
			btnFast.performClick();
			break;
		case Constants.SLOW:
			btnSlow.performClick();
			break;
		case Constants.BUFFALO:
			btnPitchHigh.performClick();
			break;
		case Constants.CAT:
			btnPitchLow.performClick();
			break;
		case Constants.ECHO:
			btnEcho.performClick();
			break;
		case Constants.HORRIBLE:
			btnHorrible.performClick();
			break;
		case Constants.STORM:
			btnStorm.performClick();
			break;
		}
	}

	// 关闭录音
	private void close() {
		// isRecord is cleared before stop() so the writer loop exits; the field is nulled so the
		// next startRecord builds a new recorder.
		if (audioRecord != null) {
			isRecord = false;// 停止文件写入
			audioRecord.stop();
			audioRecord.release();// 释放资源
			audioRecord = null;
		}
	}

	/**
	 * Posts one message per chunk written; the handler ignores arg1 and reads the clock itself.
	 */
	private void showRecordTime() {

		Message msg = new Message();
		msg.arg1 = 0;
		handleRecordTime.sendMessage(msg);
	}

	// 将缓冲区字节写入文件
	// 这里将数据写入文件，但是并不能播放，因为AudioRecord获得的音频是原始的裸音频，
	// 如果需要播放就必须加入一些格式或者编码的头信息。
	private void writeDataToFile() {
		// new一个byte数组用来存一些字节数据，大小为缓冲区大小
		byte[] audiodata = new byte[bufferSizeInBytes];
		// Each pass reads at most one buffer of bufferSizeInBytes, the recorder's minimum buffer
		// size.
		FileOutputStream fos = null;
		try {
			File file = new File(AudioTempName);

			// Each recording replaces temp.raw.
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);// 建立一个可存取字节的文件
			if (null == fos) {
				Log.e(TAG, "record file is null");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "FileOutputStream" + "  is null");
			return;
		}
		int readsize = 0;
		// close() nulls the field on the UI thread at any time, so this thread reads through its
		// own reference. Once released, the recorder gives an error code, and isRecord ends the loop.
		AudioRecord recorder = audioRecord;
		// Set on this thread and read by handleRecordTime for the displayed time and the 60 s cap.
		startRecordTime = System.currentTimeMillis();
		while (isRecord == true) {

			readsize = recorder.read(audiodata, 0, bufferSizeInBytes);
			// Negative return codes and empty reads are skipped; the loop only stops when isRecord
			// turns false.
			if (readsize > 0 && AudioRecord.ERROR_INVALID_OPERATION != readsize) {
				try {
					fos.write(audiodata, 0, readsize);
					showRecordTime();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "writeDataToFile error!");
				}
			}
		}

		// Adds the length in ms to the running statistics; for example, a 4500 ms recording adds
		// 4500 to the total and replaces the max if the max was lower.
		long recordTime = System.currentTimeMillis() - startRecordTime;
		if (recordTime > 0) {
			ReportHelper.totalRecordTime += recordTime;
			if (recordTime > ReportHelper.maxRecordTime) {
				ReportHelper.maxRecordTime = (int) recordTime;
			}
			if (recordTime < ReportHelper.minRecordTime) {
				ReportHelper.minRecordTime = (int) recordTime;
			}
		}
		try {
			fos.close();// 关闭写入流
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "writeDataToFile error!");
		}
	}

	// 这里得到可播放的音频文件
	private void copyWaveFile(String inFilename, String outFilename) {
		// Wraps raw PCM in a 44-byte WAV header. Local totalAudioLen hides the field of the same
		// name.
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRateInHz;
		int channels = channel;
		// 16 bits * 22050 Hz * 1 channel / 8 = 44100 bytes per second.
		long byteRate = 16 * sampleRateInHz * channels / 8;

		byte[] data = new byte[bufferSizeInBytes];
		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			// The header needs the data size up front, so it comes from the raw file's length. For
			// 44100 raw bytes the data size is 44100 and the RIFF size is 44100 + 36 = 44136, that
			// is, the 44-byte header minus the 8 bytes of "RIFF" and the size field.
			totalAudioLen = in.getChannel().size();
			totalDataLen = totalAudioLen + 36;
			WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate,
					channels, byteRate);
			
			// Copies 512 bytes per read into the buffer until read returns -1 at end of file.
			int nlen = 512;
			int readsize = 0;
			while ((readsize = in.read(data, 0, nlen)) > -1) {
				out.write(data, 0, readsize);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * 这里提供一个头信息。插入这些信息就可以得到可以播放的文件。
	 */
	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		// All multi-byte fields are little-endian. Sample rate 22050 = 0x5622 is stored as 0x22,
		// 0x56, 0, 0; byteRate 44100 is the rate times 2 bytes; block align is channels * 2 = 2;
		// and bits per sample is 16.
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W';// WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';// 过渡字节
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		// 通道数
		header[22] = (byte) channels;
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数
		header[32] = (byte) (channels * 16 / 8);
		header[33] = 0;
		// 每个样本的数据位数
		header[34] = 16;
		header[35] = 0;
		// Data chunk
		header[36] = 'd'; // data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}

	/**
	 * Menu item id 1 is the "quit" entry added in onCreateOptionsMenu.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {

		case 1:
			quit();
			break;

		}
		return super.onMenuItemSelected(featureId, item);

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, 1, "quit");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Saves the usage statistics before the activity goes.
	 */
	public void onDestroy() {
		ReportHelper.getInstance().save();
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.main;
	}

	/**
	 * If a restart is already pending, it returns. If both workers have finished, it starts a
	 * fresh pair right away; otherwise it raises both finish flags so the running pair stops, and
	 * mProcessHandle starts the new pair when their messages arrive.
	 */
	private void Play() {
		if(mStartEncode||mStartProcess)
			return;
		switch (mStyle) {
		case Constants.NORMAL:
		case Constants.FAST:
		case Constants.SLOW:
		case Constants.BUFFALO:
		case Constants.CAT:
		case Constants.ECHO:
		case Constants.HORRIBLE:
		case Constants.STORM:
			// mStartProcess is raised only when a ProcessThread is still running, so only then is
			// a "process" message awaited. mStartEncode is always raised. The lock keeps a
			// ProcessThread from ending between this check and its own check of mStartProcess.
			synchronized (this) {
				if (!mProcessFinish)
					mStartProcess = true;
			}
			mStartEncode = true;
			setPosition = 0;
			// First press: both finish flags are true from the start, mStartProcess stays false,
			// and this branch starts at once. Press during playback: mProcessFinish is false, so
			// mStartProcess and mStartEncode wait for "process" and "encode".
			if(mProcessFinish&&mEncodeFinish){
				mStartProcess = false;
				mStartEncode = false;
				// send to encode here, if both ok
				BufferManager.getInstance().clear();
				stop();
				sendMsgToSetBk(BTN_PLAYING);
				if (null != audioTrack) {
					audioTrack.play();
					isPlaying = true;
				}
				// Both flags say "running" before either thread starts, so that MyEncoder cannot
				// see ProcessThread as ended before it has run.
				mProcessFinish = false;
				mEncodeFinish = false;
				new ProcessThread().start();
				new MyEncoder().start();
			}else{
				// Asks the running ProcessThread and MyEncoder to leave their loops; each reports
				// to mProcessHandle on the way out.
				mProcessFinish = true;
				mEncodeFinish = true;
			}
			break;
		}
	}

	/**
	 * Only pauses output and resets the bubble; ProcessThread keeps processing and the encoder
	 * still gets every block.
	 */
	private void stop() {
		if (null != audioTrack && isPlaying) {
			audioTrack.stop();
			sendMsgToSetBk(BTN_NORMAL);
			isPlaying = false;
		}
	}
	
	/**
	 * Called before each SoundTouch effect so that pitch or rate from the previous effect does not
	 * carry over.
	 */
	public void initSound() {
		if (mSound == null)
			mSound = new SoundTouch();

		mSound.setSampleRate(sampleRateInHz);
		mSound.setChannels(channel);

		mSound.setPitch(1.0f);
		mSound.setRate(1.0f);
		mSound.setTempo(1.0f);
		mSound.setTempoChange(0);
		mSound.setRateChange(0);

		// A 40 ms sequence, 15 ms seek window and 8 ms overlap, with quickseek off and the
		// anti-alias filter on.
		mSound.setSetting(SETTING_SEQUENCE_MS, 40);
		mSound.setSetting(SETTING_SEEKWINDOW_MS, 15);
		mSound.setSetting(SETTING_OVERLAP_MS, 8);
		mSound.setSetting(SETTING_USE_QUICKSEEK, 0);
		mSound.setSetting(SETTING_USE_AA_FILTER, 1);
		// Drops samples still held from an earlier run.
		mSound.clear();
	}
	// 设置水波纹消失
	private void NarrowDismiss() {

		// Goes through the handler at once, so it also cancels a running show; the handler's
		// dismiss branch queues the next show unless sharing or recording.
		Message msg = new Message();
		msg.obj = "dismiss";
		Narrowhandle.sendMessage(msg);
	}

	// 设置水波纹出现
	private void NarrowShow() {
		// A show is queued 4 s out, not shown at once.
		Message msg = new Message();
		msg.obj = "show";
		Narrowhandle.sendMessageDelayed(msg, 4000L);
	}

	class AudioRecordThread implements Runnable {
		public void run() {
			// Order matters: copyWaveFile reads the raw file only after writeDataToFile has closed
			// it.
			writeDataToFile();// 往文件中写入裸数据
			copyWaveFile(AudioTempName, RecordAudioName);// 给裸数据加上头文件
			// stopRecord's replay is handed to the UI thread only now that record.wav is whole.
			if (mReplayAfterRecord) {
				mReplayAfterRecord = false;
				runOnUiThread(new Runnable() {
					public void run() {
						AutoClick();
					}
				});
			}
		}
	}

	/**
	 * Lets worker threads, such as the end of ProcessThread and the marker listener, change the
	 * bubble on the UI thread.
	 */
	private void sendMsgToSetBk(String strType) {
		Message msg = new Message();
		msg.obj = strType;
		hRecordBackGround.sendMessage(msg);
	}

	/**
	 * Four states: "waitting" applies only while mIsShowWaitting is true, "normal" and "playing"
	 * are ignored while recording, and "recording" always applies. Unknown strings and null do
	 * nothing.
	 */
	private void SetBtnStartBackGround(String strType) {
		if (null != strType) {
			if (strType.equals("waitting")) {// 波纹效果
				if (mIsShowWaitting) {
					setBubbleGone();
					imgBubbleWaitting.setAnimation(alphaAnimation2);
					alphaAnimation2.start();
					mBtnStartBkType = "waitting";
					imgBubbleWaitting.setVisibility(View.VISIBLE);
				}
			} else if (strType.equals("normal")) {// 波纹效果
				if (!isRecord) {
					setBubbleGone();
					frameAnimation = (AnimationDrawable) imgBubbleNormal
							.getBackground();
					frameAnimation.stop();
					// stop() before start() makes the frame animation run again from its first
					// frame even if it was already running.
					frameAnimation.start();
					fBubbleNormal.setAnimation(alphaAnimation2);
					alphaAnimation2.start();
					mBtnStartBkType = "normal";

					// Ends the blinking record button from a recording and puts back the plain
					// record image.
					if (recordingAnimation != null)
						recordingAnimation.stop();
					btnRecord.setBackgroundDrawable(getDrawable(R.drawable.btn_record));

					fBubbleNormal.setVisibility(View.VISIBLE);
				}
			} else if (strType.equals("recording")) {// 方块闪动效果
				setBubbleGone();
				alphaAnimation2.cancel();
				mBtnStartBkType = "recording";
				btnRecord.setBackgroundDrawable(getDrawable(R.drawable.animation_recording));
				recordingAnimation = (AnimationDrawable) btnRecord
						.getBackground();
				if (recordingAnimation != null) {
					recordingAnimation.stop();
					recordingAnimation.start();
				}
				imgBubbleRecording.setVisibility(View.VISIBLE);
			} else if (strType.equals("playing")&&!isRecord) {// 方块闪动效果
				// The idle bubble's frame animation is stopped before frameAnimation is pointed at
				// the playing bubble's.
				setBubbleGone();
				if (frameAnimation != null)
					frameAnimation.stop();
				// The playing bubble follows mStyle; HORRIBLE, STORM and any other style without a
				// branch get the normal bubble.
				if (mStyle == Constants.FAST) {
					imgBubblePlayingFast.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_fast));
					frameAnimation = (AnimationDrawable) imgBubblePlayingFast
								.getBackground();
					fBubblePlayingFast.setVisibility(View.VISIBLE);
				} else if (mStyle == Constants.SLOW) {
					imgBubblePlayingSlow.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_slow));
					frameAnimation = (AnimationDrawable) imgBubblePlayingSlow
					.getBackground();
					fBubblePlayingSlow.setVisibility(View.VISIBLE);
				} else if (mStyle == Constants.BUFFALO) {
					imgBubblePlayingCow.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_cow));
					frameAnimation = (AnimationDrawable) imgBubblePlayingCow
					.getBackground();
					fBubblePlayingCow.setVisibility(View.VISIBLE);
				} else if (mStyle == Constants.CAT) {
					imgBubblePlayingCat.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_cat));
					frameAnimation = (AnimationDrawable) imgBubblePlayingCat
					.getBackground();
					fBubblePlayingCat.setVisibility(View.VISIBLE);
				} else if (mStyle == Constants.ECHO) {
					imgBubblePlayingEcho.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_echo));
					frameAnimation = (AnimationDrawable) imgBubblePlayingEcho
					.getBackground();
					fBubblePlayingEcho.setVisibility(View.VISIBLE);
				} else if (mStyle == Constants.ALIAN) {
					imgBubblePlayingAlian.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_alian));
					frameAnimation = (AnimationDrawable) imgBubblePlayingAlian
						.getBackground();
					fBubblePlayingAlian.setVisibility(View.VISIBLE);
				} else if (mStyle == Constants.ROBOT) {
					imgBubblePlayingRobot.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_robot));
					frameAnimation = (AnimationDrawable) imgBubblePlayingRobot
						.getBackground();
					fBubblePlayingRobot.setVisibility(View.VISIBLE);
				} else {
					imgBubblePlayingNormal.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_normal));
					frameAnimation = (AnimationDrawable) imgBubblePlayingNormal
					.getBackground();
					fBubblePlayingNormal.setVisibility(View.VISIBLE);
				}
				
				// Starts whichever animation the branch above chose; the record button shows the
				// pause image while playing.
				frameAnimation.start();
				alphaAnimation2.cancel();
				mBtnStartBkType = "playing";

				if (recordingAnimation != null)
					recordingAnimation.stop();
				btnRecord.setBackgroundDrawable(getDrawable(R.drawable.btn_pause));
			}
		}
	}

	/**
	 * Hides every bubble and clears its view animation, so each state change shows exactly one
	 * bubble.
	 */
	private void setBubbleGone() {
		if (null != alphaAnimation2)
			alphaAnimation2.cancel();
		imgBubbleWaitting.clearAnimation();
		imgBubbleRecording.setVisibility(View.GONE);
		imgBubbleWaitting.setVisibility(View.GONE);
		fBubbleNormal.clearAnimation();
		fBubbleNormal.setVisibility(View.GONE);
		fBubblePlayingCat.clearAnimation();
		fBubblePlayingCat.setVisibility(View.GONE);
		fBubblePlayingCow.clearAnimation();
		fBubblePlayingCow.setVisibility(View.GONE);
		fBubblePlayingEcho.clearAnimation();
		fBubblePlayingEcho.setVisibility(View.GONE);
		fBubblePlayingFast.clearAnimation();
		fBubblePlayingFast.setVisibility(View.GONE);
		fBubblePlayingNormal.clearAnimation();
		fBubblePlayingNormal.setVisibility(View.GONE);
		fBubblePlayingSlow.clearAnimation();
		fBubblePlayingSlow.setVisibility(View.GONE);
		fBubblePlayingAlian.clearAnimation();
		fBubblePlayingAlian.setVisibility(View.GONE);
		fBubblePlayingRobot.clearAnimation();
		fBubblePlayingRobot.setVisibility(View.GONE);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds half up. For example, 10 dp at density 1.5 is 15.5 and becomes 15; at density 2.0
		// it is 20.5 and becomes 20.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Streaming music-stream track with the minimum buffer, so ProcessThread feeds it block by
	 * block as it processes.
	 */
	private void createAudioTrack() {
		// 获得构建对象的最小缓冲区大小
		minbuffersize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig,
				audioFormat);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
				channelConfig, audioFormat, minbuffersize, AudioTrack.MODE_STREAM);
	}

	// 从字节数组获得两个声道的short数据。
	// data,数据源 left、right 左右声道 nsamples 需要取得的数据长度
	private void GetData(byte[] data, short[] left, short[] right, int nsamples) {
		// Reads nsamples * sampleLen bytes and puts them alternately in left and right; nsamples =
		// 4 reads 8 bytes into left[0], right[0], left[1], right[1].
		int index = 0;
		for (int i = 0; i < sampleLen * nsamples; i += 2) {
			short val = byteToShortLE(data[i], data[i + 1]);
			if ((i % 4) == 0) {
				left[index] = val;
			} else {
				right[index] = val;
				index++;
			}
		}
	}

	private static short byteToShortLE(byte b1, byte b2) {

		// The & 0xFF keeps each byte unsigned before combining; 0x34, 0x12 gives 0x1234, and 0xFF,
		// 0xFF gives -1.
		return (short) ((b1 & 0xFF) | ((b2 & 0xFF) << 8));
	}

	/**
	 * Bytes per 16-bit sample, used to turn byte counts into sample counts across the processing
	 * and encoding code.
	 */
	private static int sampleLen = 2;
	/**
	 * Mono, matching channelConfig; it feeds SoundTouch, LAME and the WAV header.
	 */
	private static int channel = 1;// 单声道

	/**
	 * Reads only the first line of /proc/cpuinfo; true only if that line contains "ARMv7", and
	 * false after any read error.
	 */
	private boolean cpuIsARMv7() {

		FileReader fr = null;
		BufferedReader reader = null;
		int bufferSize = 8192;
		String fname = "/proc/cpuinfo";
		try {
			fr = new FileReader(fname);
			reader = new BufferedReader(fr,bufferSize);

			if ((reader.readLine()).contains("ARMv7")) {

				return true;
			}
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			Log.e(TAG, "read cpu info error");
		} catch (IOException e) {

			e.printStackTrace();
			Log.e(TAG, "read cpu info error");
		}

		return false;

	}

	public int getData(byte[] data, short[] dst, int numSamples) {

		int index = 0;
		// Mono version: numSamples samples take numSamples * 2 bytes, for example 1024 samples
		// from 2048 bytes. The return value is the number of samples written to dst.
		int len = numSamples * sampleLen;

		for (int i = 0; i < len; i += 2) {
			dst[index] = byteToShortLE(data[i], data[i + 1]);
			index++;
		}
		return index;
	}

	public void decodeVideoRawData() {

		File file = new File(VideoName);
		if (!file.exists()) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.flashscreen);

			// Buffer size in bytes is rows times bytes per row; the loop below reads every 4 bytes
			// as one pixel.
			int size = bmp.getHeight() * bmp.getRowBytes();
			ByteBuffer buffer = ByteBuffer.allocate(size);
			bmp.copyPixelsToBuffer(buffer);
			// Output keeps 3 of every 4 bytes and runs back to front. With two pixels (size 8),
			// pixel 0's bytes 0, 1 and 2 land in data[5], data[4] and data[3], and pixel 1's in
			// data[2], data[1] and data[0].
			byte[] data = new byte[size * 3 / 4];
			byte[] temp = buffer.array();
			for (int i = 0; i < size / 4; i++) {
				data[size * 3 / 4 - i * 3 - 1] = temp[i * 4];
				data[size * 3 / 4 - i * 3 - 2] = temp[i * 4 + 1];
				data[size * 3 / 4 - i * 3 - 3] = temp[i * 4 + 2];
			}

			FileOutputStream bmpFile;
			try {
				bmpFile = new FileOutputStream(VideoName);
				if (buffer != null) {
					bmpFile.write(data);
					bmpFile.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "create bmp file error!");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "write bmp file error!");
			}

		}
	}

	/**
	 * The back key always leads to quit(), which ends the process.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* 捕捉返回键的按键被按下事件 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void quit(){
		// Raising both finish flags makes any running worker loops stop before the recorder and
		// track are released.
		mProcessFinish = true;
		mEncodeFinish = true;
		close();
		if (null != audioTrack) {
			audioTrack.release(); // 释放音频实例资源
			audioTrack = null;
			isPlaying  = false;
		}
		ReportHelper.getInstance().save();
		// The process is killed after the statistics are saved, so nothing after this line runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * arg1 1 to 3 shows that guide image and -1 hides it; see handleNewUser.
	 */
	private void setNewUser(int nType){
		Message msg = new Message();
		msg.arg1 = nType;
		handleNewUser.sendMessage(msg);
	}
	
	private void recordTimeOut() {
		// Like stopRecord, but inRecordMode is also cleared here, no replay flag is set, and the
		// replay waits for the dialog's OK button.
		inRecordMode = false;
		sendMsgToSetBk(BTN_NORMAL); // normal
		Log.e(TAG, "stop record");
		close();
		showTabs(View.VISIBLE);
		drawer.setVisibility(View.VISIBLE);
		mRecordingLayout.setVisibility(View.INVISIBLE);
		alphaAnimationRecordText.cancel();
		AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setTitle(R.string.record_timeout_tital)
				.setMessage(R.string.record_timeout_tips);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					AutoClick();
					}}).show();
	}
	
	/**
	 * True only when external storage is mounted and its root can be written; any exception gives
	 * false.
	 */
	public static boolean isSDCardAvail() {
		boolean isAvailable = false;
		try {
			File sdPath;
					if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
					sdPath = Environment.getExternalStorageDirectory()
						 .getAbsoluteFile();
					if (sdPath.canWrite()) {
						 isAvailable = true;
						 }
					}
			 } catch (Exception e) {
			 }
		 return isAvailable;
		 }
	
	private Handler mRecordHandle;

	/**
	 * Opens this activity from a broadcast, carrying its extras plus "FromWX"; NEW_TASK is needed
	 * because a receiver's context is not an activity.
	 */
	public static class Launcher extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "launcher");
			Intent i = new Intent(context, MyhellojniActivity.class);
			i.putExtras(intent);
			i.putExtra("FromWX", true);
			// Without this flag, startActivity from a non-activity context fails.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	/**
	 * Encodes a file of interleaved stereo 16-bit PCM to MP3 in 8192-byte reads; raising
	 * mEncodeFileFinish from another thread ends it early.
	 */
	class encodeFile extends Thread {
		private BufferedOutputStream out;
		String mInputName;
		String moutputName;

		public encodeFile(String inputName, String outputName) {
			mInputName = inputName;
			moutputName = outputName;
		}

		private void Init(String strMp3File) {
			try {
				out = new BufferedOutputStream(new FileOutputStream(strMp3File),
						OUTPUT_STREAM_BUFFER);
			} catch (FileNotFoundException e) {

			}
			Lame.initializeEncoder(sampleRateInHz, channel);
		}

		// 这是开子线程编码时用的
		public void run() {

			// Opens the MP3 output stream and sets up LAME with the shared rate and channel count.
			Init(moutputName);

			short[] left = new short[8192];
			short[] right = new short[8192];
			byte[] mp3Buf = new byte[8192];
			byte[] data = new byte[8192];
			mEncodeFileFinish = false;
			FileInputStream input = null;
			try {
				input = new FileInputStream(mInputName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("AudioRecrd", "mix.wav file is not found");
			}
			try {
				int nlen = input.read(data, 0, 8192);
				while (nlen > 0) {
					if (!mEncodeFileFinish) {
						// 4 bytes per stereo frame, so 8192 bytes give 2048 frames.
						int nSample = nlen / 4;
						GetData(data, left, right, nSample);
						int bytesEncoded = Lame.encode(left, right, nSample,
								mp3Buf, 8192);
						if (bytesEncoded > 0) {
							try {
								out.write(mp3Buf, 0, bytesEncoded);
							} catch (IOException e) {
								e.printStackTrace();
								Log.e("AudioRecrd", "out buffer write error");
							}
						}
					} else
						break;
					nlen = input.read(data, 0, 8192);
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				input.close();

				// Writes the frames LAME still holds after the last encode, then flushes and
				// closes the file.
				int bytesEncoded = Lame.flushEncoder(mp3Buf, mp3Buf.length);
				try {
					if (bytesEncoded > 0)
						out.write(mp3Buf, 0, bytesEncoded);
					out.flush();
					if (out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("AudioRecrd", "out buffer write error");
				}
				mEncodeFileFinish = true;
				// Reports only while Play is waiting on a process run.
				if (mStartProcess) {
					Message msg = new Message();
					msg.obj = "encode file";
					mProcessHandle.sendMessage(msg);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * True when no ProcessThread is running; setting it true also tells a running one to stop.
	 * MyEncoder uses it to know that an empty buffer means the end.
	 */
	private boolean mProcessFinish = true;
	/**
	 * True when no MyEncoder is running; setting it true also asks a running one to stop.
	 */
	private boolean mEncodeFinish = true;
	private boolean mEncodeFileFinish = true;
	private Handler mProcessHandle = null;
	/**
	 * Raised by Play while it waits for that worker's end message; cleared in mProcessHandle.
	 */
	private boolean mStartProcess = false;
	private boolean mStartEncode = false;

	/**
	 * One playback run: reads record.wav block by block, applies mStyle's effect, writes to
	 * audioTrack, and queues a copy of each block for MyEncoder.
	 */
	class ProcessThread extends Thread {
		int nTotalSample = 0;

		public void run() {
			FileOutputStream out = null;
			if (null != audioTrack) {
				// Starts from the track's current head, so the end marker set below is the head
				// plus the samples written in this run.
				nTotalSample = audioTrack.getPlaybackHeadPosition();
			}
			try {
				out = new FileOutputStream(AudioName);
			} catch (Exception e) {

			}

			try {

				FileInputStream in = new FileInputStream(RecordAudioName);
				// Subtracts the header. For example, a 44144-byte record.wav gives 44100 PCM bytes
				// and 22050 frames, one second at 22050 Hz.
				mTotalAudioLen = in.available() - 44;
				totalAudioFrame = mTotalAudioLen / sampleLen;
				if (mTotalAudioLen < 1)
					Log.e(TAG, "record file len is inavailable");

				Log.i(TAG, "mTotalAudioLen" + mTotalAudioLen);

				// 2048-byte input blocks, 1024 samples or about 46 ms at 22050 Hz.
				int SampleLen = 2048;
				int nlen = SampleLen;
				byte[] data = new byte[SampleLen];
				byte[] outdata = new byte[8192];
				int nSampleRate = 0;
				// Skips the WAV header so only PCM reaches the effects.
				in.skip(44);
				int len = in.read(data, 0, nlen);
				if (len <= 0) {
					mProcessFinish = true;
					Log.e(TAG, "len <= 0");
				}
				int totalLen = len;
				if (null != audioTrack) {
					audioTrack.play();
					isPlaying = true;
				}
				
				// Effects that need setup get it before the first block: the mixer loads the
				// background WAV at the shared rate, and echo gets the total length.
				if (mStyle == Constants.STORM || mStyle == Constants.HORRIBLE) {
					mSoundMix.init(mstrBkFilePath, sampleRateInHz);
				} else if (mStyle == Constants.ECHO) {
					mEcho.init((int) mTotalAudioLen);
				}
				mPlaying = true;
				BufferManager.getInstance().clear();
				// Sized from the PCM byte count of this recording.
				BufferManager.getInstance().init(mTotalAudioLen);

				// Runs until the input ends or Play, quit or another caller raises mProcessFinish.
				while (!mProcessFinish) {
					// data length to process
					if (mStyle == Constants.STORM || mStyle == Constants.HORRIBLE) {
						mSoundMix.process(data, outdata, len);
						nSampleRate = len / sampleLen;
					} else if (mStyle == Constants.ECHO) {
						mEcho.Process(data, outdata, len);
						nSampleRate = len / sampleLen;
					} else {
						if (mStyle == Constants.NORMAL) {
							System.arraycopy(data, 0, outdata, 0, len);
							nSampleRate = len / sampleLen;
						} else {
							// SoundTouch may return a different number of samples than it was
							// given, since rate changes length; the count is in samples and is
							// converted to bytes below.
							mSound.putSamples(data, len / sampleLen);
							nSampleRate = mSound.receiveSamples(outdata, len);
						}
					}

					// A new array per block because outdata is reused on the next pass while the
					// buffer manager still holds this copy.
					byte[] datatemp = new byte[nSampleRate * sampleLen];

					nTotalSample += nSampleRate;
					System.arraycopy(outdata, 0, datatemp, 0, nSampleRate
							* sampleLen);
					BufferManager.getInstance().setBuffer(datatemp);
					// if play, then write to audio track
					if (null != audioTrack) {
						// Writes to the track only while playing; after stop() the blocks still
						// reach the encoder.
						if (isPlaying)
							audioTrack.write(outdata, 0, nSampleRate * sampleLen);
					}

					len = in.read(data, 0, nlen);
					if (len <= 0) {
						// At end of input, echo keeps draining its tail through getLastData, pass
						// by pass, until it returns nothing; other effects end at once.
						if (mStyle == Constants.ECHO) {
							// getLastData counts bytes, and the encoder gets its own copy of them.
							nSampleRate = mEcho.getLastData(outdata, nlen) / sampleLen;
							if (nSampleRate > 0) {
								BufferManager.getInstance().setBuffer(Arrays.copyOf(outdata, nSampleRate * sampleLen));
								if (null != audioTrack) {
									if (isPlaying) {
										audioTrack.write(outdata, 0, nSampleRate
												* sampleLen);
										nTotalSample += nSampleRate;
									}
								}
							} else {
								mProcessFinish = true;
							}

						} else
							mProcessFinish = true;
					}
					totalLen += len;
					try {
						sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				in.close();
				out.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "file not found");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "proecss IOException");
			}
			// Also after an error, so that MyEncoder and the next Play() see this thread as ended.
			mProcessFinish = true;
			if (null != audioTrack) {
				// Puts the end marker at the last written sample. The setPosition test in the
				// listener makes a run that has been replaced ignore the marker; on a match it
				// resets the bubble, restarts the arrow and moves the guide on.
				audioTrack.setPositionNotificationPeriod(nTotalSample);
				audioTrack.setNotificationMarkerPosition(nTotalSample);
				setPosition = nTotalSample;
				audioTrack
						.setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener() {
							public void onPeriodicNotification(AudioTrack track) {
								Log.e(TAG, "complete");
							}

							public void onMarkerReached(AudioTrack track) {
								if(audioTrack.getPlaybackHeadPosition()>=setPosition&&nTotalSample == setPosition){
								sendMsgToSetBk(BTN_NORMAL);// stop playing
								isPlaying = false;
								NarrowShow();
								if(mNewUser){
									if(mStep == 3)
										setNewUser(2);
									else if(mStep == 5)
										setNewUser(3);
								}
								mStep++;
								}
							}
						});
			}
			// With under 10240 bytes of audio (about 0.23 s at 44100 bytes per second), the
			// end-of-playback steps run here directly.
			if (mTotalAudioLen < 1024 * 10) {
				Log.i(TAG, "mTotalAudioLen < 1024*10");
				sendMsgToSetBk(BTN_NORMAL);
				NarrowShow();
				if(mNewUser){
					if(mStep == 3)
						setNewUser(2);
					else if(mStep == 5)
						setNewUser(3);
					mStep++;
				}
			}
			// Drops samples SoundTouch still holds, so the next run starts empty.
			mSound.clear();

			// Posts only if Play raised mStartProcess, read under the same lock Play takes.
			synchronized (MyhellojniActivity.this) {
				if (mStartProcess) {
					Message msg = new Message();
					msg.obj = "process";
					mProcessHandle.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Marker position of the latest run; 0 between runs, so no old listener can match it.
	 */
	private int setPosition = 0;

	/**
	 * Drains the blocks ProcessThread queues, writing each one raw to AudioName and encoded to
	 * new.mp3.
	 */
	class MyEncoder extends Thread {
		private BufferedOutputStream outbuffer;

		/**
		 * Deletes the old MP3, opens a buffered stream and sets up LAME for the shared rate and
		 * channel count.
		 */
		private void EncodeInit(String strMp3File) {
			File file = new File(strMp3File);

			if (file.exists()) {
				file.delete();
				Log.i(TAG, "delete file");
			}
			try {
				outbuffer = new BufferedOutputStream(new FileOutputStream(
						strMp3File), OUTPUT_STREAM_BUFFER);
			} catch (FileNotFoundException e) {

			}
			Lame.initializeEncoder(sampleRateInHz, channel);
		}

		// 这是开子线程编码时用的
		public void run() {
			// The loop polls every 1 ms. It ends when asked to finish, or when no block is
			// available (a negative count) and ProcessThread has finished.
			Log.i(TAG, "encode thread run in");
			EncodeInit(NewAudioMp3Name);

			FileOutputStream rawout = null;
			try {
				rawout = new FileOutputStream(AudioName);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
				Log.e(TAG, "raw data open file error");
			}
			short[] left = new short[8192];
			byte[] mp3Buf = new byte[8192];
			byte[] data = new byte[8192];
			int nSample = 0;

			Log.i(TAG, "start encode");
			int nlen = 0;
			int totalLen = 0;
			while (!mEncodeFinish) {
				nlen = BufferManager.getInstance().getBuffer(data);
				if (nlen < 0 && mProcessFinish)
					break;

				if (nlen > 0) {
					totalLen += 2048;
					try {
						rawout.write(data, 0, nlen);
					} catch (IOException e1) {
						e1.printStackTrace();
						Log.e(TAG, "raw file write error");
					}

					nSample = nlen / sampleLen;
					// Mono: the same samples are passed as both channel arguments.
					getData(data, left, nSample);
					int bytesEncoded = Lame.encode(left, left, nSample, mp3Buf,
							mp3Buf.length);
					if (bytesEncoded > 0) {
						try {
							outbuffer.write(mp3Buf, 0, bytesEncoded);
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(TAG, "out buffer write error");
						}
					}
				}
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG, "sleep error");
				}
			}
			// Flushes the frames LAME still holds before the file is closed.
			int bytesEncoded = Lame.flushEncoder(mp3Buf, mp3Buf.length);
			try {
				if (bytesEncoded > 0 && null != outbuffer)
					outbuffer.write(mp3Buf, 0, bytesEncoded);
				if (outbuffer != null) {
					outbuffer.flush();
					outbuffer.close();
					outbuffer = null;
				}

			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e(TAG, "out buffer write error");
			}

			// Marks the encoder as finished for Play before the raw file is closed and LAME is
			// shut down.
			mEncodeFinish = true;
			if (null != rawout)
				try {
					rawout.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "close raw file error");
				}

			Lame.closeEncoder();
			BufferManager.getInstance().setProgressFinish();
			// Reports only while Play is waiting for the encoder.
			if (mStartEncode) {
				Message msg = new Message();
				msg.obj = "encode";
				mProcessHandle.sendMessage(msg);
				Log.i(TAG, "encode msg");
			}
			Log.i(TAG, "encode thread run out");
		}
	}

	/**
	 * For each background sound whose WAV is missing, copies the raw MP3 resource to external
	 * storage and decodes it into the WAV that the mixer reads.
	 */
	private class Mp3ToWav extends Thread {

		@Override
		public void run() {

			String[] strMp3FileName = { HORRIBLE_MP3_FILE_NAME,
					STORM_MP3_FILE_NAME };
			String[] strWavFileName = { HORRIBLE_WAV_FILE_NAME,
					STORM_WAV_FILE_NAME };
			int[] nRawFileId = { R.raw.horrible, R.raw.storm };
			for (int i = 0; i < MAX_FILE_NUM; i++) {
				if (!IsFileExist(strWavFileName[i])) {
					try {
						FileOutputStream out = new FileOutputStream(
								strMp3FileName[i]);
						InputStream in = getResources().openRawResource(
								nRawFileId[i]);
						// The buffer is sized from available() on the resource stream.
						int len = in.available();
						byte[] data = new byte[len];
						while (in.read(data) != -1) {
							out.write(data);
						}
						in.close();
						out.close();
						File input = new File(strMp3FileName[i]); // mp3 to decode
						File output = new File(strWavFileName[i]); // decoded wav
						// Decoding needs initialize, decode and cleanup in that order; an
						// IOException logs and moves on to the next file.
						Decoder lame = new Decoder(input, output);

						try {
							lame.initialize();
							lame.decode();
							lame.cleanup();
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(TAG, "decoder initialize error");
						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Log.e(TAG, strMp3FileName[i] + "FileOutputStream is null");
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, nRawFileId[i] + "InputStream is null");
					}
				}
			}
			return;
			
		}

		/**
		 * Only the WAV is checked, so a missing WAV causes the MP3 to be copied and decoded again.
		 */
		private boolean IsFileExist(String strFilePath) {
			File f = new File(strFilePath);
			return f.exists();
		}

	}

}

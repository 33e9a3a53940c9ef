/*
 * Shows a full-screen voice message with an animated bubble, then hands off to MyhellojniActivity.
 * It is opened in one of two ways: through the Shower receiver, which turns a show-message request
 * from the WeChat SDK into an intent with extras, or through an intent whose URI query gives the
 * effect type and audio id. onCreate schedules a splash end two seconds ahead and starts
 * playThread, which prepares a MediaPlayer from a URL asynchronously. Whichever of splash end and
 * preparation happens second starts playback and the bubble animation. Completion, a load failure
 * or a missing audio id all go through mHandle, which releases the player and moves on.
 */
package com.wechat.voice;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.uikit.MMBaseActivity;

import java.io.IOException;

/**
 * 接受并且处理来自微信的请求信息 
 *
 */

public class ShowFromWXActivity extends MMBaseActivity {

	private LinearLayout mBarLayout;


	protected static final String TAG = "ShowFromWXActivity";
	private MediaPlayer mediaPlayer;
	private FrameLayout  fBubblePlayingCat;
	private FrameLayout  fBubblePlayingCow;
	private FrameLayout  fBubblePlayingFast;
	private FrameLayout  fBubblePlayingSlow;
	private FrameLayout  fBubblePlayingEcho;
	private FrameLayout  fBubblePlayingNormal;
	private FrameLayout  fBubblePlayingAlian;
	private FrameLayout  fBubblePlayingRobot;
	private ImageView imgBubblePlayingCat;
	private ImageView imgBubblePlayingCow;
	private ImageView imgBubblePlayingFast;
	private ImageView imgBubblePlayingSlow;
	private ImageView imgBubblePlayingEcho;
	private ImageView imgBubblePlayingNormal;
	private ImageView imgBubblePlayingAlian;
	private ImageView imgBubblePlayingRobot;
	private ImageView imgFlash;
	private AnimationDrawable frameAnimation;
	private boolean setAnimation=false;
	/**
	 * Set once preparation finishes; the splash-end message reads it to choose between playing at
	 * once and showing the loading dialog.
	 */
	private boolean mediaReady=false;
	/**
	 * True until the delayed splash message runs; while it is true, a finished preparation waits
	 * instead of playing.
	 */
	private boolean isFlashScreen=true;
	/**
	 * Both handlers are created in onCreate, so their messages run on the main thread even when
	 * posted from playThread or the player listeners.
	 */
	private Handler mHandle;
	/**
	 * Gets either the splash-end message, whose obj is "flash", or the effect type string posted
	 * by play(), which selects the bubble animation.
	 */
	private Handler hBackGround;
	private ProgressDialog downloadPro=null;
	/**
	 * Compared in setAnimation against the tital_* strings; a value that matches none of them
	 * shows the normal bubble.
	 */
	private String strType="cat";
	private String media_id="201207030938406779910370";
  	private String strMediaFilePath = "http://media.example/voice-media/";
	/**
	 * Set by Shower to the last broadcast intent it received; it is static because the receiver
	 * has no activity instance to write to.
	 */
	private static Intent input;

	/**
	 * Static nested receiver, so it holds no reference to an activity instance.
	 */
	public static class Shower extends BroadcastReceiver implements IWXAPIEventHandler {

		/**
		 * Kept from onReceive so that onReq can start the activity with it.
		 */
		private Context context;

		@Override
		public void onReceive(Context context, Intent intent) {
			
			this.context = context;
			
			IWXAPI api = WXAPIFactory.createWXAPI(context, null);
			ShowFromWXActivity.input = intent;
			// Passes the intent to the SDK, which reports it back through onReq or onResp on this
			// receiver.
			api.handleIntent(intent, this);
		}
		
		@Override
		public void onReq(BaseReq req) {
			switch (req.getType()) {
			case ShowMessageFromWX.TYPE: // 来自微信的显示消息请求
				ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
				WXMediaMessage wxMsg = showReq.message;		
				// Requires the message's media object to be a WXAppExtendObject, as the cast
				// shows.
				WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
				
				StringBuffer msg = new StringBuffer(); // 组织一个待显示的消息内容
				msg.append(obj.filePath);
				Log.i(TAG, "file path : " + obj.filePath);
				
				Intent intent = new Intent(context, ShowFromWXActivity.class);
				// These extras reach MyhellojniActivity later, because mHandle copies this
				// activity's intent extras into the next intent.
				intent.putExtra("title", obj.extInfo);
				intent.putExtra("message", msg.toString());
				intent.putExtra("thumb_data",wxMsg.thumbData);
				// Needed because the context belongs to a receiver, not an activity, so the
				// started activity must run in a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;

			default:
				break;
			}
		}
		
		/**
		 * Responses are ignored; only show-message requests lead to any action.
		 */
		@Override
		public void onResp(BaseResp resp) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.show_from_wx);
		// Both fields are overwritten from the launching URI's query. A missing audioid leaves
		// media_id null, and playThread then goes on as after playback. A missing type keeps the
		// default, which shows the normal bubble. Opened by Shower, there is no URI, and both keep
		// their defaults.
		Uri uri = getIntent().getData();
		if (uri != null) {
			if (uri.getQueryParameter("type") != null)
				strType = uri.getQueryParameter("type");
			media_id=uri.getQueryParameter("audioid");
		}
		// Must run before the handlers and playThread below, because they show bubbles and the
		// progress dialog that initView creates.
		initView();	
		// Gets the playback completion message, or the one for a voice that cannot load. The
		// message content is ignored: it releases the player, drops a splash end still due,
		// forwards this intent's extras to MyhellojniActivity and closes this screen.
		mHandle = new Handler() {
			public void handleMessage(Message msg) { 
				super.handleMessage(msg); 
				killMediaPlayer();
				hBackGround.removeCallbacksAndMessages(null);
				Intent intent = new Intent(ShowFromWXActivity.this,MyhellojniActivity.class);
				intent.putExtras(getIntent());
				startActivity(intent);
				finish();
			} 
		};
		hBackGround = new Handler() {
			public void handleMessage(Message msg) { 
				super.handleMessage(msg);
				if((msg.obj).equals("flash"))
				{
				imgFlash.setVisibility(View.GONE);
				isFlashScreen=false;
				// Preparation is still running, so the loading dialog shows over the fast bubble;
				// onPrepared later dismisses it and calls play, since isFlashScreen is now false.
				if(!mediaReady)
				{
					fBubblePlayingFast.setVisibility(View.VISIBLE);
					downloadPro.show();
				}else 
					play();
				}else
					setAnimation((String)msg.obj); 
			} 
		};
		// The splash stays up for 2000 ms; mHandle and the back key remove this message if the
		// screen closes earlier.
		Message msg = new Message();
		msg.obj="flash";
		hBackGround.sendMessageDelayed(msg, 2000);
		// Started last because it may post to mHandle at once, and its player listeners use both
		// handlers.
		new playThread().start();
	}
	/**
	 * Finds all eight bubble frames and their image views, and builds the non-cancelable loading
	 * dialog that stays up while the voice is still preparing.
	 */
	private void initView() {
		fBubblePlayingCat = (FrameLayout) findViewById(R.id.frame_playing_cat);
		fBubblePlayingCow = (FrameLayout) findViewById(R.id.frame_playing_cow);
		fBubblePlayingFast = (FrameLayout) findViewById(R.id.frame_playing_fast);
		fBubblePlayingSlow = (FrameLayout) findViewById(R.id.frame_playing_slow);
		fBubblePlayingEcho = (FrameLayout) findViewById(R.id.frame_playing_echo);
		fBubblePlayingNormal = (FrameLayout) findViewById(R.id.frame_playing_normal);
		fBubblePlayingAlian = (FrameLayout) findViewById(R.id.frame_playing_alian);
		fBubblePlayingRobot = (FrameLayout) findViewById(R.id.frame_playing_robot);
		imgBubblePlayingCat = (ImageView) findViewById(R.id.img_bubble_playing_cat);
		imgBubblePlayingCow = (ImageView) findViewById(R.id.img_bubble_playing_cow);
		imgBubblePlayingFast = (ImageView) findViewById(R.id.img_bubble_playing_fast);
		imgBubblePlayingSlow = (ImageView) findViewById(R.id.img_bubble_playing_slow);
		imgBubblePlayingEcho = (ImageView) findViewById(R.id.img_bubble_playing_echo);
		imgBubblePlayingNormal = (ImageView) findViewById(R.id.img_bubble_playing_normal);
		imgBubblePlayingAlian = (ImageView) findViewById(R.id.img_bubble_playing_alian);
		imgBubblePlayingRobot = (ImageView) findViewById(R.id.img_bubble_playing_robot);
		imgFlash = (ImageView) findViewById(R.id.img_flash);
		downloadPro=new ProgressDialog(this);
		downloadPro.requestWindowFeature(Window.FEATURE_NO_TITLE);
		downloadPro.setMessage("Loading...");
		downloadPro.setCancelable(false);
		
	}
	@Override
	protected int getLayoutId() {
		return R.layout.show_from_wx;
	}

	/**
	 * 
	 * 停止播放放音器的声音
	 * 
	 */
	private void killMediaPlayer() {
		// The player is still null when the screen closes before playRecording runs, for example
		// when there is no media id.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "kill mediaplayer error");
			}
		}
	}

	/**
	 * 初始化需要播放的文件
	 * 
	 */
	private void playRecording(String strFilePath) {
		// Releases any earlier player before a new one replaces the field.
		killMediaPlayer();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(strFilePath);
			// Returns at once; onPrepared reports when the stream is ready, so the worker thread
			// does not wait for the download.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Each failure ends the screen through mHandle, the same way a finished playback does.
			mHandle.sendEmptyMessage(0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "play error");
			downloadPro.dismiss();
			mHandle.sendEmptyMessage(0);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "play error");
			downloadPro.dismiss();
			mHandle.sendEmptyMessage(0);
		}
		// mHandle does not read the "show" obj; any message it gets ends the screen.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Message msg = new Message();
				msg.obj = "show";
				mHandle.sendMessage(msg);
			}
		});
		setAnimation=false;
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Once the splash is over, nothing else will start playback, so play now.
				// Otherwise the splash-end handler sees mediaReady and plays.
				if(!isFlashScreen)
					play();
				mediaReady=true;
				downloadPro.dismiss();
			}
		});
	}
	/**
	 * Posts the effect type so that hBackGround swaps in its animation on the main thread, then
	 * starts the sound. It needs a prepared mediaPlayer.
	 */
	private void play(){
		Message msg = new Message();
		msg.obj=strType;
		hBackGround.sendMessage(msg);
		mediaPlayer.start();
	}
	/**
	 * 设置显示动画
	 * @param strType
	 */
	private void setAnimation(String strType){
		// Hides every bubble first, including the fast one shown while loading, so that only the
		// chosen bubble stays visible.
		setBubbleGone();
		// Stops the previous frame animation before frameAnimation is replaced.
		if(frameAnimation!=null)
		frameAnimation.stop();
		Log.i(TAG, "BTN_PLAYING");
		// For example, a type equal to the tital_slow string shows the slow bubble; a type that
		// matches none of the seven strings falls through to the normal bubble.
		if(strType.equals(getString(R.string.tital_fast)))
		{
			imgBubblePlayingFast.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_fast));
		    frameAnimation=(AnimationDrawable) imgBubblePlayingFast.getBackground();
		    fBubblePlayingFast.setVisibility(View.VISIBLE);
		}else if(strType.equals(getString(R.string.tital_slow)))
		{
			imgBubblePlayingSlow.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_slow));
		    frameAnimation=(AnimationDrawable) imgBubblePlayingSlow.getBackground();
		    fBubblePlayingSlow.setVisibility(View.VISIBLE);
		}else if(strType.equals(getString(R.string.tital_buffalo))){
			imgBubblePlayingCow.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_cow));
		    frameAnimation=(AnimationDrawable) imgBubblePlayingCow.getBackground();
		    fBubblePlayingCow.setVisibility(View.VISIBLE);
		}else if(strType.equals(getString(R.string.tital_cat))){
			imgBubblePlayingCat.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_cat));
		    frameAnimation=(AnimationDrawable) imgBubblePlayingCat.getBackground();
		    fBubblePlayingCat.setVisibility(View.VISIBLE);
		}else if(strType.equals(getString(R.string.tital_echo))){
			imgBubblePlayingEcho.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_echo));
		    frameAnimation=(AnimationDrawable) imgBubblePlayingEcho.getBackground();
		    fBubblePlayingEcho.setVisibility(View.VISIBLE);
		}else if(strType.equals(getString(R.string.tital_alian))){
			imgBubblePlayingAlian.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_alian));
		    frameAnimation=(AnimationDrawable) imgBubblePlayingAlian.getBackground();
		    fBubblePlayingAlian.setVisibility(View.VISIBLE);
		}else if(strType.equals(getString(R.string.tital_robot))){
			imgBubblePlayingRobot.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_robot));
		    frameAnimation=(AnimationDrawable) imgBubblePlayingRobot.getBackground();
		    fBubblePlayingRobot.setVisibility(View.VISIBLE);
		}else {
			imgBubblePlayingNormal.setBackgroundDrawable(getDrawable(R.drawable.bk_playing_normal));
		    frameAnimation=(AnimationDrawable) imgBubblePlayingNormal.getBackground();
		    fBubblePlayingNormal.setVisibility(View.VISIBLE);
		}
	    // Every branch above assigns frameAnimation from the chosen bubble's background, so this
	    // starts the animation that was just picked.
	    frameAnimation.start();
	}

	/**
	 * Hides the eight bubble frames and clears any view animation on them. setAnimation stops the
	 * frame animations on the image views separately.
	 */
	private void setBubbleGone() {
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Releases the player and drops the splash end still due before finishing. The key event
		// still goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
	        killMediaPlayer();
	        hBackGround.removeCallbacksAndMessages(null);
	        finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the media URL from the base path, media_id and ".mp3". For example, media_id "abc"
	 * gives strMediaFilePath + "abc.mp3". Without a media_id there is nothing to load, and the
	 * screen goes on as after playback.
	 */
	class playThread extends Thread {
		public void run() {
			if (media_id != null) {
				String filepath = strMediaFilePath + media_id + ".mp3";
				playRecording(filepath);
			} else
				mHandle.sendEmptyMessage(0);
		}
	}
}

/*
 * Lets the user share a converted voice recording to WeChat, Facebook or e-mail, or save a copy on
 * the SD card. Each share button records its target in shareType, swaps the buttons for a progress
 * panel, and starts the target at once if BufferManager reports the MP3 encode finished; otherwise
 * the registered progress callback starts it when the processed length reaches the total. The
 * WeChat path uploads the MP3 and sends a music message; the Facebook path runs a thread that
 * muxes the raw audio with one still frame into an MPEG file, then logs in if needed and uploads
 * it. Worker threads and SDK callbacks report through setTips, setProgress, showProgress and
 * dismissProgress, which post Messages to Handlers created in onCreate, and dismissProgress
 * finishes the activity 1.5 seconds later.
 */
package com.wechat.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.my.ffmpeg.ffmpeg;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.wechat.voice.platform.ReportHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends Activity {
	
	
	/**
	 * WeChat API handle created and registered in onCreate; checkWeChat queries it and both WeChat
	 * send paths pass it to WXAPIHelper.
	 */
	private IWXAPI api;
	private WXAPIHelper apiHelper;
	private Button btnWechat;
	private Button btnFacebook;
	private Button btnMail;
	private Button btnLocal;
	private LinearLayout shareBtnLayout;
	private LinearLayout progressLayout;
	/**
	 * Extras of the launching intent; getTransaction rebuilds the WeChat request from them when
	 * this activity answers a request that came from WeChat.
	 */
	private Bundle input;
	/**
	 * Voice style from the intent, defaulting to Constants.NORMAL; it picks the title string,
	 * description and thumbnail of the WeChat message.
	 */
	private int mStyle;
	private String weChatURL="market://details?id=com.tencent.mm";
	/**
	 * Raw video and audio inputs handed to the muxer in videoEncode; AudioName is also read there
	 * frame by frame to feed the audio stream.
	 */
	private static final String VideoName="/sdcard/Wechat Voice/video.raw";
	private static final String AudioName="/sdcard/Wechat Voice/love.raw";
	/**
	 * MP3 produced by the BufferManager encode; this is the file that is uploaded to WeChat,
	 * copied for local save and copied again for e-mail.
	 */
	private static final String NewAudioName="/sdcard/Wechat Voice/new.mp3";
	private ffmpeg mffmpeg=null;
	/**
	 * Loop flag of the videoEncode thread: true while no encode runs, set false right after the
	 * muxer starts, and set true by the end of the audio, the close button or the back key to end
	 * the loop.
	 */
	private boolean videoEncodeFinish=true;
	private Facebook fb=null;
	private String FB_APP_ID="YOUR_FACEBOOK_APP_ID";
	private String TAG="share";
	/**
	 * Cached BGR frame from decodeVideoRawData; null until the first Facebook encode, then reused
	 * for every video frame of later encodes.
	 */
	private byte[] videoData=null;
	private int videoWidth=0;
	private int videoHeight=0;
	/**
	 * Set by the close button and the back key; when true the encode thread stops the muxer but
	 * does not go on to the Facebook upload.
	 */
	private boolean mClose=false;
	/**
	 * Result of checkWeChat; static so the dialog listeners inside checkWeChat can assign it.
	 */
	private static boolean checkResult=true;
	private ProgressDialog mProgress;
	/**
	 * True when WeChat launched this activity; the send methods then answer WeChat's request and
	 * finish instead of starting a new send.
	 */
	private static boolean bFromWX=false;
	private final int SHOW=1;
	private final int DISMISS=0;
	/**
	 * Tip codes carried in msg.arg1 to handleTips; each selects one string, and SAVE_AUDIO also
	 * starts the saveLocal thread.
	 */
	private final int CONVERT_VIDEO=0;
	private final int UPLOADING_VIDEO=1;
	private final int UPLOAD_VIDEO_FAILED=2;
	private final int UPLOAD_VIDEO_SUCCEED=3;
	private final int CONVERT_AUDIO=4;
	private final int CONVERT_AUDIO_FINISH=5;
	private final int SAVE_FINISH=6;
	private final int UPLOADING_AUDIO=7;
	private final int UPLOAD_AUDIO_SUCCEED=8;
	private final int UPLOAD_AUDIO_FAILED=9;
	private final int SAVE_AUDIO=10;
	private BufferManager.ProcessProgressEvent mp3EncodeProgress=null;
	private TextView txShareTips;
	private ProgressBar proBar;
	/**
	 * Targets stored in shareType, which stays -1 until a share button is pressed; the MP3
	 * progress callback reads it to decide what to start once encoding is done.
	 */
	private final int WECHAT=0;
	private final int FACEBOOK=1;
	private final int SMS=2;
	private final int MAIL=3;
	private final int LOCAL=4;
	private int shareType=-1;
	private String shareURL="http://share.example/play/index.html";
	/**
	 * All four Handlers are built in onCreate without a Looper argument, so they bind to the main
	 * thread and their handleMessage code runs there even when a worker thread sends the Message.
	 */
	private Handler handleProgress=null;
	private Handler handleShow=null;
	private Handler handleTips=null;
	private Handler handleShareToFb=null;
	
	/**
	 * Permissions asked for by fb.authorize in shareToFb when no valid saved session exists.
	 */
	private static String[] PERMISSIONS = { "offline_access","read_stream", "publish_stream" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, so the window flags and no-title
		// feature are set first.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Transparent);
		setContentView(R.layout.send_to);
		input=getIntent().getExtras();
		// bFromWX is static, but it is set again from the intent each time the activity is
		// created.
		bFromWX=getIntent().getBooleanExtra("FromWX", false);
		mStyle=getIntent().getIntExtra("style", Constants.NORMAL);
		// The app id is registered right after the API is created so isWXAppInstalled and the send
		// calls work on a registered handle.
		api=WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		apiHelper = WXAPIHelper.getInstance();
		fb=new Facebook(FB_APP_ID);
	
		btnWechat = (Button)findViewById(R.id.btn_wechat);
		btnWechat.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReportHelper.wechatTimes++;
				// When checkWeChat returns false a dialog is showing instead, and nothing else
				// happens for this click.
				if (checkWeChat()==true)
				{
					showProgress();
					// shareType is set before the finish check so that, if encoding is still
					// running, the progress callback knows to upload to WeChat.
					shareType=WECHAT;
					setTips(CONVERT_AUDIO);
					// If the MP3 is already complete the upload starts now; otherwise
					// mp3EncodeProgress calls upLoadFile when processLen equals totalLen.
					if (BufferManager.getInstance().isProgressFinish())
					{
						setTips(CONVERT_AUDIO_FINISH);
						Log.i(TAG,"send 1");
						upLoadFile();
					}
				}
			}
		});
		// Dims the button background to alpha 180 while pressed and restores 255 on release;
		// returning false leaves the event to the button, so the click listener still fires.
		btnWechat.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())  {  
                    case MotionEvent.ACTION_DOWN:  
                    	btnWechat.getBackground().setAlpha(180);
                    	btnWechat.invalidate();
                        break;  
                    case MotionEvent.ACTION_UP:  
                    	btnWechat.getBackground().setAlpha(255);
                    	btnWechat.invalidate();
                        break;  
                }  
				return false;
			}
			
		});
		
		btnLocal = (Button)findViewById(R.id.btn_local);
		btnLocal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ReportHelper.saveFileClickTimes++;
				shareType=LOCAL;
				showProgress();
				setTips(CONVERT_AUDIO);
				// The save itself starts from handleTips when it processes SAVE_AUDIO, which
				// launches the saveLocal thread.
				if (BufferManager.getInstance().isProgressFinish())
				{
					setTips(CONVERT_AUDIO_FINISH);
					setTips(SAVE_AUDIO);
				}
			}
		});
		btnLocal.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())  {  
                    case MotionEvent.ACTION_DOWN:  
                    	btnLocal.getBackground().setAlpha(180);
                    	btnLocal.invalidate();
                        break;  
                    case MotionEvent.ACTION_UP:  
                    	btnLocal.getBackground().setAlpha(255);
                    	btnLocal.invalidate();
                        break;  
                }  
				return false;
			}
			
		});
		
		btnMail = (Button)findViewById(R.id.btn_mail);
		btnMail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clears temp copies from earlier days before a new dated copy is made by
				// SendEmail.
				new deleteTempFileThread().start();
				ReportHelper.mailTimes++;
				shareType=MAIL;
				showProgress();
				setTips(CONVERT_AUDIO);
				if (BufferManager.getInstance().isProgressFinish())
				{
					setTips(CONVERT_AUDIO_FINISH);
					// dismissProgress only posts a delayed Message, so the e-mail intent below
					// starts before the activity finishes 1.5 seconds later.
					dismissProgress();
					SendEmail(NewAudioName);
				}
			}
		});
		btnMail.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())  {  
                    case MotionEvent.ACTION_DOWN:  
                    	btnMail.getBackground().setAlpha(180);
                    	btnMail.invalidate();
                        break;  
                    case MotionEvent.ACTION_UP:  
                    	btnMail.getBackground().setAlpha(255);
                    	btnMail.invalidate();
                        break;  
                }  
				return false;
			}
			
		});
		
		btnFacebook=(Button)findViewById(R.id.btn_facebook);
		btnFacebook.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				showProgress();	
				setTips(CONVERT_AUDIO);
				if (BufferManager.getInstance().isProgressFinish())
				{
					setTips(CONVERT_AUDIO_FINISH);
					setTips(CONVERT_VIDEO);
					// The encode thread posts to handleShareToFb when done, which starts the login
					// or upload on the main thread.
					new videoEncode().start();
				}
				shareType=FACEBOOK;
			}
		});
		btnFacebook.setOnTouchListener(new OnTouchListener()
		{

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())  {  
                    case MotionEvent.ACTION_DOWN:  
                    	btnFacebook.getBackground().setAlpha(180);
                    	btnFacebook.invalidate();
                        break;  
                    case MotionEvent.ACTION_UP:  
                    	btnFacebook.getBackground().setAlpha(255);
                    	btnFacebook.invalidate();
                        break;  
                }  
				return false;
			}
			
		});
		Button btnClose=(Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				if (mffmpeg!=null)
				{
					Log.e(TAG,"video encode stop");
				}
				// Both flags together make a running encode loop exit and skip the Facebook
				// upload; that thread still calls muxersEncodeStop after its loop.
				mClose=true;
				videoEncodeFinish=true;
				finish();
			}
		});
		
		txShareTips=(TextView)findViewById(R.id.tx_share_tips);
		proBar=(ProgressBar)findViewById(R.id.progress);
		shareBtnLayout=(LinearLayout)findViewById(R.id.share_button_layout);
		progressLayout=(LinearLayout)findViewById(R.id.lay_progress);
		// Routes progress by msg.obj, which every sender sets. "encode" carries only the current
		// value in arg1, against the max videoEncode set to the audio file length. The other types
		// carry max in arg1 and value in arg2, and are ignored unless max is positive and value is
		// not negative; for example arg1 100, arg2 40 shows 40 of 100.
		handleProgress=new Handler(){			
			@Override
			public void handleMessage(Message msg) {
		
				super.handleMessage(msg);
				if (msg.obj.equals("encode"))
				{
					Log.i(TAG,"arg1="+msg.arg1);
					if (msg.arg1>=0)
						proBar.setProgress(msg.arg1);
				}
				else if (msg.obj.equals("facebook"))
				{
					if ((msg.arg1>0)&&(msg.arg2>=0))
					{
						proBar.setMax(msg.arg1);
						proBar.setProgress(msg.arg2);
					}
				}
				else if (msg.obj.equals("upload_audio"))
				{
					if ((msg.arg1>0)&&(msg.arg2>=0))
					{
						proBar.setMax(msg.arg1);
						proBar.setProgress(msg.arg2);
					}
				}
				else if (msg.obj.equals("local"))
				{
					if ((msg.arg1>0)&&(msg.arg2>=0))
					{
						proBar.setMax(msg.arg1);
						proBar.setProgress(msg.arg2);
					}
				}
			}
		};
		
		// arg1 8 (from dismissProgress) puts the buttons back, hides the progress panel and
		// finishes the activity; arg1 0 (from showProgress) does the reverse.
		handleShow=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.arg1==8)
				{
					shareBtnLayout.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.GONE);
					finish();		
				}
				else if (msg.arg1==0)
				{
					shareBtnLayout.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
				}
			}
		};
		
		// Turns a tip code into its text on the main thread. SAVE_AUDIO also resets the bar to 0
		// and starts saveLocal, so a save always begins after its tip is shown.
		handleTips=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);	
				if (msg.arg1==CONVERT_VIDEO)
				{
					txShareTips.setText(getResources().getString(R.string.converting_video));
				}
				else if (msg.arg1==UPLOADING_VIDEO)
				{
					txShareTips.setText(getResources().getString(R.string.upload_video));
				}
				else if (msg.arg1==UPLOAD_VIDEO_FAILED)
				{
					txShareTips.setText(getResources().getString(R.string.share_to_fb_fail));
				}
				else if (msg.arg1==UPLOAD_VIDEO_SUCCEED)
				{
					txShareTips.setText(getResources().getString(R.string.share_to_fb_finish));
				}
				else if (msg.arg1==CONVERT_AUDIO)
				{
					txShareTips.setText(getResources().getString(R.string.converting_audio));
				}
				else if (msg.arg1==CONVERT_AUDIO_FINISH)
				{
					txShareTips.setText(getResources().getString(R.string.converting_audio_finish));
				}
				else if (msg.arg1==SAVE_AUDIO)
				{
					txShareTips.setText(getResources().getString(R.string.save_audio));
					proBar.setProgress(0);
					new saveLocal().start();
				}
				else if (msg.arg1==SAVE_FINISH)
				{
					txShareTips.setText(getResources().getString(R.string.save_audio_finish));
				}
				else if (msg.arg1==UPLOADING_AUDIO)
				{
					txShareTips.setText(getResources().getString(R.string.upload_audio));
				}
				else if (msg.arg1==UPLOAD_AUDIO_FAILED)
				{
					txShareTips.setText(getResources().getString(R.string.upload_audio_fail));
				}
				else if (msg.arg1==UPLOAD_AUDIO_SUCCEED)
				{
					txShareTips.setText(getResources().getString(R.string.upload_audio_finish));
				}
			}			
		};
		
		mProgress=new ProgressDialog(this);
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setMessage("Processing...");
		mProgress.setCancelable(false);
		
		// Called by BufferManager as the MP3 encode advances; totalLen becomes the bar max. When
		// processLen equals totalLen the target chosen by shareType is started once and the bar is
		// filled; before that the bar shows processLen. For example total 5000 and processed 2000
		// shows 2000 of 5000, and processed 5000 starts the upload, save, mail or video encode.
		// With shareType -1 only the tip and bar change.
		mp3EncodeProgress=new BufferManager.ProcessProgressEvent(){

			public void ProgressCallback(long totalLen, long processLen) {
				if (totalLen>0&&processLen>=0)
				{
					proBar.setMax((int)totalLen);
					if (totalLen==processLen)
					{
						setTips(CONVERT_AUDIO_FINISH);
						if (shareType==WECHAT)
						{
							upLoadFile();
						}
						else if (shareType==LOCAL)
						{
							setTips(SAVE_AUDIO);
							// Resets the bar to 0 of 1024 until CopyFile reports the real file
							// size.
							setProgress(1024,0,"local");
						}
						else if (shareType==MAIL)
						{
							SendEmail(NewAudioName);
							dismissProgress();
						}
						else if (shareType==FACEBOOK)
						{
							setTips(CONVERT_VIDEO);
							new videoEncode().start();
						}
						proBar.setProgress((int)totalLen);
					}
					else
					{
						proBar.setProgress((int)processLen);
					}
				}
			}
		};		
		// Registered for the life of the activity and unregistered in onDestroy, so BufferManager
		// holds no callback into a destroyed activity.
		BufferManager.getInstance().registerProgressEvent(mp3EncodeProgress);
		
		// Lets the encode thread hand off to shareToFb on the main thread, where fb.authorize can
		// open its login screen.
		handleShareToFb=new Handler(){
			@Override
			public void handleMessage(Message msg) {
			
				super.handleMessage(msg);
				shareToFb();
			}			
		};
	}
	@Override
	protected void onDestroy() {
		if (mp3EncodeProgress!=null)
		{
			// Clearing the field makes a second onDestroy pass skip the unregister.
			BufferManager.getInstance().unRegisterProgressEvent(mp3EncodeProgress);
			mp3EncodeProgress=null;
		}
		super.onDestroy();
	}
	/**
	 * Copies inputPath to outputPath in 2048-byte chunks and reports each step as "local"
	 * progress, using available() as the total. For a 5000-byte file it reports 2048, 4096 and
	 * 5000 of 5000. Returns true only when no exception was thrown.
	 */
	private boolean CopyFile(String inputPath,String outputPath)
	{
		boolean bSuccess=false;
		try {
			FileInputStream inputfile=new FileInputStream(inputPath);
			FileOutputStream outputfile=new FileOutputStream(outputPath);
			int inputLen=inputfile.available();
			byte[] temp=new byte[2048];
			int len = inputfile.read(temp,0,temp.length);
			int readLen=len;
			while (len!=-1)
			{
				outputfile.write(temp, 0, len);
				setProgress(inputLen, readLen, "local");
				len = inputfile.read(temp);
				readLen+=len;
			}
			inputfile.close();
			outputfile.close();
			bSuccess=true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG,"file is not found");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG,"write local file error");
		}
		return bSuccess;
		
	}
	private String saveToLocal()
	{

		// The copy is named by the current time in the pattern yyyy-MM-dd-HH-mm-ss, so each save
		// gets its own file unless two land in the same second.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss");
		Date    curDate    =   new    Date(System.currentTimeMillis());
		String  str        =   formatter.format(curDate); 
		String strOutputFileName="/sdcard/WeChat Voice/"+str+".mp3";
		CopyFile(NewAudioName, strOutputFileName);
		return strOutputFileName;
	}
	private void upLoadFile()
	{
		// The bar is switched to a 0 to 100 scale because UploadFile reports percentages.
		setTips(UPLOADING_AUDIO);
		proBar.setVisibility(View.VISIBLE);
		proBar.setMax(100);
		UploadFile upload=new UploadFile(NewAudioName);
		upload.registerUploadFileProgress(new UploadFile.uploadFileProgress(){
			// percent -1 means the upload failed; 100 means done, and the returned media_id goes
			// into the WeChat message; anything else only moves the bar.
			public void progressCallback(int percent, String media_id) {
				if (percent == -1) {
					Log.e(TAG,"upload audio error");
					setTips(UPLOAD_AUDIO_FAILED);
					dismissProgress();
				} else if (percent == 100) {
					setProgress(100,percent, "upload_audio");
					setTips(UPLOAD_AUDIO_SUCCEED);
					ShareMusicToWX(media_id);
					dismissProgress();
				} else {
					setProgress(100,percent, "upload_audio");
				}
			}
		});
		upload.start();
		
	}
	/**
	 * Sends the file at dirPath as an audio/mp3 stream to the stock messaging app, trying three
	 * compose activity class names in turn and moving to the next only when the previous one
	 * throws ActivityNotFoundException.
	 */
	private void sendMMS(String dirPath)
	{
		Intent sendMSGIntent = new Intent(Intent.ACTION_SEND);
		sendMSGIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendMSGIntent.putExtra("compose_mode", false);
		sendMSGIntent.putExtra("exit_on_sent", true);
		sendMSGIntent.putExtra("android.intent.extra.STREAM",Uri.fromFile(new File(dirPath)));
		sendMSGIntent.setClassName("com.android.mms","com.android.mms.ui.ComposeMessageActivity");	
		sendMSGIntent.setType("audio/mp3");
		try{
			startActivity(sendMSGIntent);
		}catch(ActivityNotFoundException e){
			e.printStackTrace();
			Log.e(TAG,"mms class is not found1");
			sendMSGIntent.setClassName("com.android.mms","com.android.mms.ui.ComposeMessageRouterActivity");
			try{
				startActivity(sendMSGIntent);
			}catch(ActivityNotFoundException ex){
				e.printStackTrace();
				Log.e(TAG,"mms class is not found");
				sendMSGIntent.setClassName("com.android.mms","com.android.mms.ui.ConversationComposer");
				try{
					startActivity(sendMSGIntent);
				}catch(ActivityNotFoundException et){
					e.printStackTrace();
					Log.e(TAG,"mms class is not found");
				}
			}
		}
	}
	class deleteTempFileThread extends Thread
	{
		public void run()
		{
			// Every file in the temp folder whose path lacks today's yyyy-MM-dd text is deleted; a
			// missing or empty folder gives a null or empty list and nothing happens.
			File f=new File(strTempFilePath);
			File[] file=f.listFiles();
			if(file!=null&&file.length>0){  
				for( File ff : file ){  
					if (!ff.getPath().contains(getDate())){
						ff.delete();
					}
				}  
			}
		}
		/**
		 * Returns today's date in the same yyyy-MM-dd form that starts the names built by
		 * SendEmail.
		 */
		private String getDate(){
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
			Date    curDate    =   new    Date(System.currentTimeMillis());
			String  output        =   formatter.format(curDate);
			return output;
		}
	}
	String strTempFilePath="/sdcard/WeChat Voice/temp/";
	private void SendEmail(String dirPath)
	{
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss");
		Date    curDate    =   new    Date(System.currentTimeMillis());
		String  str        =   formatter.format(curDate);
		// The name starts with yyyy-MM-dd, so deleteTempFileThread run on the same day keeps this
		// copy.
		String outputPath=strTempFilePath+str+".mp3";
		// The intent is sent only when the copy succeeded; with a failed copy the user sees no
		// mail screen, only the delayed dismiss.
		if (CopyFile(NewAudioName, outputPath)){
			Intent data = new Intent(android.content.Intent.ACTION_SEND);
			data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    Uri uri = Uri.fromFile(new File(outputPath));
		    // The attachment is the dated copy in the temp folder, not NewAudioName, so a later
		    // encode overwriting the MP3 leaves the mail attachment unchanged.
		    data.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		    data.setType("audio/mp3");
		    startActivity(data);
		}
	}
	
	private boolean checkWeChat()
	{
		// Returns true only when WeChat is installed and supports the API; in both other cases a
		// dialog offers the market page and false is returned at once, because show does not wait
		// for the answer.
		checkResult=true;
		if(!api.isWXAppInstalled())
		{
			AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(R.string.wechat_uninstall_tital).setMessage(R.string.wechat_uninstall_msg);
			b.setPositiveButton(R.string.wechat_uninstall_ok, new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(weChatURL));
					checkResult=false;
					startActivity(viewIntent);
				}
				
			});
			
			b.setNeutralButton(R.string.wechat_uninstall_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					checkResult=false;
				}	
			});
			// the share waits for the user's answer, so it does not go on now
			checkResult=false;
			b.show();
		}else if(!api.isWXAppSupportAPI()){
			AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(R.string.wechat_unsuport_tital).setMessage(R.string.wechat_unsuport_msg);
			b.setPositiveButton(R.string.wechat_unsuport_ok, new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(weChatURL));
					checkResult=false;
					startActivity(viewIntent);
				}
				
			});
			b.setNeutralButton(R.string.wechat_unsuport_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					checkResult=false;
				}	
			});
			// the share waits for the user's answer, so it does not go on now
			checkResult=false;
			b.show();
		}
		return checkResult;
	}
	private void ShareMusicToWX(String media_id)
	{
		String strTitle="Voice to You";
		String strDescription="File description";
		String strInfo="info";
		Bitmap bitmap=null;
		// Each known style sets the info string, the description and the thumbnail; an unknown
		// style keeps the placeholder texts and a null thumbnail.
		switch(mStyle)
		{
		case Constants.NORMAL:
			strInfo=getResources().getString(R.string.tital_normal);
			strDescription=getResources().getString(R.string.description_normal);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_normal);
			break;
		case Constants.FAST:
			strInfo=getResources().getString(R.string.tital_fast);
			strDescription=getResources().getString(R.string.description_fast);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_fast);
			break;
		case Constants.SLOW:
			strInfo=getResources().getString(R.string.tital_slow);
			strDescription=getResources().getString(R.string.description_slow);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_slow);
			break;
		case Constants.BUFFALO:
			strInfo=getResources().getString(R.string.tital_buffalo);
			strDescription=getResources().getString(R.string.description_buffalo);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_cow);
			break;
		case Constants.CAT:
			strInfo=getResources().getString(R.string.tital_cat);
			strDescription=getResources().getString(R.string.description_cat);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_cat);
			break;
		case Constants.ECHO:
			strInfo=getResources().getString(R.string.tital_echo);
			strDescription="\\(￣< ￣)> ～～～";
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_echo);
			break;
		case Constants.HORRIBLE:
			strInfo=getResources().getString(R.string.tital_horrible);
			strDescription=getResources().getString(R.string.description_horrible);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_horrible);
			break;
		case Constants.STORM:
			strInfo=getResources().getString(R.string.tital_storm);
			strDescription=getResources().getString(R.string.description_storm);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_storm);
			break;
		default:		
			break;
		}
		
		if (bFromWX==false)
		{
			WXMusicObject music = new WXMusicObject();
			// The page URL carries the media id, the style's info string and the platform; the MP3
			// URL is built from the same media id.
			String voiceUrl=shareURL+"?audioid="+media_id+"&type="+strInfo+"&system=android";
			String voiceSourceUrl="http://share.example/wechatvoice-media/"+media_id+".mp3";
			String jsonUrl=voiceUrl;
			try {
				// Both JSON keys get the same MP3 URL; if building the JSON fails, jsonUrl keeps
				// the page URL and that is what gets hex-encoded instead.
				JSONObject json=new JSONObject();
				json.put("song_WapLiveURL", voiceSourceUrl);
				json.put("song_WifiURL", voiceSourceUrl);
				jsonUrl=json.toString();				
			} catch (JSONException e) {
				
				e.printStackTrace();
				Log.e(TAG,"JSON URL HAS SOMETHING WRONG");
			}
			Log.e(TAG, jsonUrl);
			String jsonUrlEncode=BCDEncode(jsonUrl);
			// The hex JSON is added after a "#wechat_music_url=" fragment, so the part before the
			// hash stays the plain page URL.
			music.musicUrl=voiceUrl+"#wechat_music_url="+jsonUrlEncode;
			Log.e(TAG,music.musicUrl);
			WXMediaMessage msg = new WXMediaMessage();
			msg.title=strTitle;
			msg.description=strDescription;
			msg.mediaObject = music;
			msg.setThumbImage(bitmap);
			// A new share uses a fresh "appdata"-prefixed transaction and a callback that ignores
			// the result code.
			apiHelper.sendMediaMessage(api, msg, buildTransaction("appdata"), buildCallback());
		}	
		else
		{
			WXMusicObject music = new WXMusicObject();
			String voiceUrl=shareURL+"?audioid="+media_id+"&type="+strInfo+"&system=android";
			String voiceSourceUrl="http://share.example/wechatvoice-media/"+media_id+".mp3";
			String jsonUrl=voiceUrl;
			try {
				JSONObject json=new JSONObject();
				json.put("song_WapLiveURL", voiceSourceUrl);
				json.put("song_WifiURL", voiceSourceUrl);
				jsonUrl=json.toString();				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,"JSON URL HAS SOMETHING WRONG");
			}
			Log.e(TAG, jsonUrl);
			String jsonUrlEncode=BCDEncode(jsonUrl);
			music.musicUrl=voiceUrl+"#wechat_music_url="+jsonUrlEncode;
			Log.e(TAG,music.musicUrl);
			WXMediaMessage msg = new WXMediaMessage();
			msg.title=strTitle;
			msg.description=strDescription;
			msg.mediaObject = music;
			msg.setThumbImage(bitmap);
			// When launched by WeChat the message answers that request's transaction, and
			// Constants.EXIT is set before this activity finishes.
			apiHelper.responseMediaMessage(api, msg, getTransaction());
			Constants.EXIT=true;
			finish();
		}			
	}
	/**
	 * change string to hex string
	 */
	private String BCDEncode(String string)
	{
		// Each UTF-8 byte becomes two uppercase hex digits, high nibble first; the & 0x0f drops
		// the sign bits a negative byte brings with it. For example "{" (0x7B) gives "7B", and "é"
		// (bytes 0xC3 0xA9) gives "C3A9". An empty string gives an empty result.
		char[] hex = "0123456789ABCDEF".toCharArray();
		byte[] bytes=null;
		try {
			bytes = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<bytes.length;i++)
		{
			int bit=(bytes[i]>>4)&0x0f;
			sb.append(hex[bit]);
			bit=bytes[i]&0x0f;
			sb.append(hex[bit]);
		}
		return sb.toString();
	}
	/**
	 * Sends the MP3 itself inside a WeChat app-extend message, with the style's info string as
	 * extInfo, instead of a link to an uploaded copy.
	 */
	private void SendFileToWX()
	{		
		String strTitle="Voice to You";
		String strDescription="File description";
		String strInfo="info";
		Bitmap bitmap=null;
		switch(mStyle)
		{
		case Constants.NORMAL:
			strInfo=getResources().getString(R.string.tital_normal);
			strDescription=getResources().getString(R.string.description_normal);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_normal);
			break;
		case Constants.FAST:
			strInfo=getResources().getString(R.string.tital_fast);
			strDescription=getResources().getString(R.string.description_fast);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_fast);
			break;
		case Constants.SLOW:
			strInfo=getResources().getString(R.string.tital_slow);
			strDescription=getResources().getString(R.string.description_slow);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_slow);
			break;
		case Constants.BUFFALO:
			strInfo=getResources().getString(R.string.tital_buffalo);
			strDescription=getResources().getString(R.string.description_buffalo);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_cow);
			break;
		case Constants.CAT:
			strInfo=getResources().getString(R.string.tital_cat);
			strDescription=getResources().getString(R.string.description_cat);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_cat);
			break;
		case Constants.ECHO:
			strInfo=getResources().getString(R.string.tital_echo);
			strDescription="\\(￣< ￣)> ～～～";
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_echo);
			break;
		case Constants.HORRIBLE:
			strInfo=getResources().getString(R.string.tital_horrible);
			strDescription=getResources().getString(R.string.description_horrible);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_horrible);
			break;
		case Constants.STORM:
			strInfo=getResources().getString(R.string.tital_storm);
			strDescription=getResources().getString(R.string.description_storm);
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.msg_storm);
			break;
		
		default:		
			break;
		}
		if (bFromWX==false)
		{
			WXAppExtendObject appdata = new WXAppExtendObject();
			appdata.extInfo = strInfo;
			try {
				FileInputStream inputfile=new FileInputStream("/sdcard/Wechat Voice/new.mp3");
				// The buffer is sized by available() and filled by one read; if opening or reading
				// fails, fileData is left unset and the message is still sent.
				int filelen=inputfile.available();
				byte[] data=new byte[filelen];			
				inputfile.read(data, 0, filelen);
				appdata.fileData=data;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG,"read share file error");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG,"read share file error");
			}
			WXMediaMessage msg = new WXMediaMessage();
			msg.title=strTitle;
			msg.description=strDescription;
			msg.mediaObject = appdata;
			msg.setThumbImage(bitmap);
			apiHelper.sendMediaMessage(api, msg, buildTransaction("appdata"), buildCallback());
		}	
		else
		{
			WXAppExtendObject appdata = new WXAppExtendObject();
			appdata.extInfo = strInfo;
			try {
				FileInputStream inputfile=new FileInputStream("/sdcard/Wechat Voice/new.mp3");
				int filelen=inputfile.available();
				byte[] data=new byte[filelen];			
				inputfile.read(data, 0, filelen);
				appdata.fileData=data;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG,"read share file error");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG,"read share file error");
			}
			WXMediaMessage msg = new WXMediaMessage();
			msg.title=strTitle;
			msg.description=strDescription;
			msg.mediaObject = appdata;
			msg.setThumbImage(bitmap);
			apiHelper.responseMediaMessage(api, msg, getTransaction());
			Constants.EXIT=true;
			finish();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login result back to the Facebook SDK so the authorize call made in shareToFb
		// can finish and reach AppLoginListener.
		fb.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Receives the outcome of fb.authorize: success saves the new token and expiry in UserInfo, so
	 * the next shareToFb can skip login, and then uploads; every other outcome shows the failure
	 * tip and closes the panel.
	 */
	private class AppLoginListener implements Facebook.DialogListener
	{
		private Facebook fb;

		public AppLoginListener(Facebook fb) {
			this.fb = fb;
		}

		public void onCancel() {
			Log.i(TAG, "login canceled");
			dismissProgress();
			setTips(UPLOAD_VIDEO_FAILED);
		}

		public void onComplete(Bundle values) {
			Log.i(TAG, "login complete");
			UserInfo.getInstance().setToken(fb.getAccessToken());
			UserInfo.getInstance().setAccessExpires(fb.getAccessExpires());
			request();
		}

		public void onError(DialogError e) {
			Log.e(TAG, "dialog error: " + e);
			dismissProgress();
			setTips(UPLOAD_VIDEO_FAILED);
		}
		public void reportFacebookError(FacebookError e) {
			Log.e(TAG, "facebook error: " + e);	
			dismissProgress();
			setTips(UPLOAD_VIDEO_FAILED);
		}
		
		public void onFacebookError(FacebookError e) {
			Log.e(TAG, "facebook error: " + e);			
			dismissProgress();
			setTips(UPLOAD_VIDEO_FAILED);
		}
	};
	private String getTransaction() {
		// The transaction comes from the request WeChat sent in the launching extras, so
		// responseMediaMessage answers that exact request.
		final GetMessageFromWX.Req req = new GetMessageFromWX.Req(input);
		return req.transaction;
	}
	private String buildTransaction(final String type) {
		// Appends the current millisecond time to the type, for example "appdata" followed by the
		// millis; a null type gives the millis alone.
		return (type == null) ? String.valueOf(System
				.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	private WXAPIHelper.IOnSendEnd buildCallback() {
		// The send result code is ignored.
		return new WXAPIHelper.IOnSendEnd() {
			public void onSendEnd(int errCode) {
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode==KeyEvent.KEYCODE_BACK){
			 // As with the close button, a running encode thread ends its loop and uploads nothing.
			 mClose=true;
			 videoEncodeFinish=true;
			 if (mffmpeg!=null)
			 {
				 mffmpeg.muxersEncodeStop();
				 Log.e(TAG,"video encode stop");
			 }
			
		 }
		// Calling super keeps the normal back handling, so the activity still closes after the
		// encode is told to stop.
		return super.onKeyDown(keyCode, event);
	}
	private void shareToFb()
	{
		// Before the upload begins, the tip changes and the bar is reset to 0 through an "encode"
		// message.
		setTips(UPLOADING_VIDEO);
		Message msg=new Message();
		msg.arg1=0;
		msg.obj="encode";
		handleProgress.sendMessage(msg);
		// A stored token and a non-zero expiry are loaded into the SDK first; a session that is
		// still valid uploads directly, otherwise login runs and AppLoginListener calls request on
		// success.
		UserInfo.getInstance().Init(this);
		String strToken=UserInfo.getInstance().getToken();
		if (strToken!=null)
			fb.setAccessToken(strToken);
		long expires=UserInfo.getInstance().getAccessExpires();
		if (expires!=0)
			fb.setAccessExpires(expires);
		if (fb.isSessionValid())
		{
			Log.i(TAG,"session is valid");
			request();
		}
		else
		{
			Log.i(TAG,"session is invalid");
			fb.authorize(this,PERMISSIONS,new AppLoginListener(fb));
		}
	}
	private void request()
	{
		// Reads the whole MPEG written by videoEncode into memory, with available() as its size,
		// and posts it with a fixed message and file name to the user's videos; the SDK's upload
		// progress is forwarded as "facebook" progress.
		String dataPath="/mnt/sdcard/Wechat Voice/temp.mpg";
		String dataMsg = "Your video description here.";
		
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);

		fb.registerUploadDataProgress(new Util.UploadDataProgress(){

			public void progress(int totalBytes, int transferedBytes) {
				setProgress(totalBytes, transferedBytes, "facebook");
			}
			
		});
		
		try {
			InputStream is = new FileInputStream(dataPath);
			int len = is.available();
			byte[] data = new byte[len]; 
			is.read(data, 0, len);
			is.close();
			Bundle param = new Bundle();
			param.putString("message", dataMsg);
			param.putString("filename", "temp.mpg");
			param.putByteArray("video", data);
			
			mAsyncRunner.request("me/videos", param, "POST", new AsyncRequestListener(){

				// Success and API error both close the panel after showing their tip; a missing or
				// unreadable file does the same in the catch blocks below.
				public void onComplete(JSONObject json, Object state) {
					Log.e(TAG,"share complete");
					dismissProgress();
					setTips(UPLOAD_VIDEO_SUCCEED);
				}

				public void onFacebookError(FacebookError e) {
					dismissProgress();
					setTips(UPLOAD_VIDEO_FAILED);
				}
				
			}, null);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			dismissProgress();
			setTips(UPLOAD_VIDEO_FAILED);
		} catch (IOException e1) {
			e1.printStackTrace();
			dismissProgress();
			setTips(UPLOAD_VIDEO_FAILED);
		}
	}
	
	/**
	 * Builds the one still frame used for every video frame. It runs only while videoData is null,
	 * so the frame and videoWidth/videoHeight are computed once per activity and reused by later
	 * encodes.
	 */
	public void decodeVideoRawData()
	{
		if (videoData==null)
		{
			Bitmap bmp=null;
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.flashscreen);
			// size is height times row bytes; the loop below reads 4 bytes per pixel with rows of
			// exactly width*4 bytes, and videoData keeps 3 of each 4, hence size*3/4. For a 2x2
			// bitmap, size is 16 and videoData is 12, and its first pixel is built from temp[10],
			// temp[9], temp[8], the first pixel of the last source row.
			int size=bmp.getHeight()*bmp.getRowBytes();
			ByteBuffer buffer=ByteBuffer.allocate(size);
			videoWidth=bmp.getWidth();
			videoHeight=bmp.getHeight();
			bmp.copyPixelsToBuffer(buffer);
			videoData=new byte[size*3/4];
			byte[] temp=buffer.array();
			// convert the bottom-up RGBA pixels to top-down BGR
			for (int i=0;i<videoHeight;i++)
			{		
				for (int j=0;j<videoWidth;j++)	
				{
					videoData[videoWidth*i*3+j*3]=temp[(videoHeight-i-1)*videoWidth*4+j*4+2];
					videoData[videoWidth*i*3+j*3+1]=temp[(videoHeight-i-1)*videoWidth*4+j*4+1];
					videoData[videoWidth*i*3+j*3+2]=temp[(videoHeight-i-1)*videoWidth*4+j*4];
				}
			}
		}
	}
	/**
	 * Copies the MP3 off the main thread, then shows the finished tip and schedules the panel to
	 * close.
	 */
	class saveLocal extends Thread
	{
		public void run()
		{
			saveToLocal();
			setTips(SAVE_FINISH);
			dismissProgress();
		}
	}
	/**
	 * Muxes AudioName with the repeated still frame into temp.mpg. The muxer decides through
	 * getNextFrameType whether it needs audio or video next; audio comes from the file in
	 * getAudioFrameSize chunks and video is the cached frame. The bar max is the audio file length
	 * and each full frame reports the bytes used so far.
	 */
	class videoEncode extends Thread
	{		
		public void run() 
		{
			if (mffmpeg==null)		
			{	
				// One ffmpeg instance is created per activity and reused by later encodes; the
				// back key stops the same instance.
				mffmpeg=new ffmpeg();
			}
			decodeVideoRawData();
			mffmpeg.setAudioFormat(1, 64000L, 22050);
			mffmpeg.setVideoFormat(400000L,videoWidth,videoHeight,24,20,120);
			mffmpeg.muxersEncodeStart(AudioName, VideoName, "/sdcard/Wechat Voice/temp.mpg", "mpeg");
			videoEncodeFinish=false;
			int audioFrameSize=mffmpeg.getAudioFrameSize();
			FileInputStream in = null;			
			int FileLen=0;
			try
			{
				in=new FileInputStream(AudioName);
				FileLen=in.available();			
				proBar.setMax(FileLen);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG,"audio file is not found");
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG,"audio file is not found");
			} 
			byte[] audioData=new byte[audioFrameSize];
			
			int processLen=0;			
			boolean same=false;
			while (videoEncodeFinish==false)
			{				
				// frame type 0 is audio, 1 is video
				if (mffmpeg.getNextFrameType()==0)
				{
					// Without the audio file there is nothing to mux, and the loop ends.
					if (in==null)
						break;
					try {					
						int len=in.read(audioData, 0, audioFrameSize);
						Message msg=new Message();
						// Only full frames are written. With a 4096-byte frame and a 10000-byte
						// file, 4096 and 8192 are reported, then a 1808-byte read ends the loop:
						// those bytes are not written, a last video frame is written and 10000 is
						// reported.
						if (len>=audioFrameSize)
						{
							processLen+=len;	
							mffmpeg.writeAudioFrame(audioData);
							msg.arg1=processLen;
							msg.obj="encode";
							handleProgress.sendMessage(msg);
						}
						else
						{
							videoEncodeFinish=true;
							in.close();	
							mffmpeg.writeVideoFrame(videoData, videoWidth, videoHeight,true);
							msg.arg1=FileLen;
							msg.obj="encode";
							handleProgress.sendMessage(msg);
							break;
						}					
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG,"read audio data error");
					} 
				}
				else if (mffmpeg.getNextFrameType()==1)
				{
					// The first video frame is written with same false and every later one with
					// true.
					mffmpeg.writeVideoFrame(videoData, videoWidth, videoHeight,same);
					same=true;
				}
			}
			// The close button can end the loop before the short read has closed the audio file.
			try {
				if (in!=null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The muxer is stopped in every case, and the Facebook step follows only if the user
			// did not close the activity meanwhile.
			mffmpeg.muxersEncodeStop();
			if (mClose==false)
			{
				Message msg=new Message();
				msg.arg1=0;
				handleShareToFb.sendMessage(msg);		
			}
		}
	}
	/**
	 * Posts the values to handleProgress, so any thread can move the bar; strType selects how
	 * handleProgress reads arg1 and arg2.
	 */
	private void setProgress(int totalBytes, int transferedBytes,String strType)
	{
		Message msg=new Message();
		msg.obj=strType;
		msg.arg1=totalBytes;
		msg.arg2=transferedBytes;
		handleProgress.sendMessage(msg);
	}
	private void dismissProgress()
	{
		Message msg=new Message();
		msg.arg1=8;
		// The 1500 ms delay keeps the last tip visible before handleShow hides the panel and
		// finishes the activity.
		handleShow.sendMessageDelayed(msg, 1500);
	}
	private void showProgress()
	{
		Message msg=new Message();
		msg.arg1=0;
		handleShow.sendMessage(msg);
	}
	/**
	 * Posting instead of setting the text directly lets worker threads and SDK callbacks change
	 * the tip safely from any thread.
	 */
	private void setTips(int type)
	{
		Message msg=new Message();
		msg.arg1=type;
		handleTips.sendMessage(msg);
	}
	
}

/*
 * Shows a feedback form whose submit button posts the typed text as a URL-encoded form on a
 * background thread. A dialog appears at once, and its OK button closes the activity. The close
 * button just finishes the activity, and empty text only brings a toast. The touch listener dims
 * the submit button while it is pressed without consuming the event. The server reply is read and
 * dropped, and failures are only logged, so the user never learns the outcome.
 */
package com.wechat.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FeedbackActivity extends Activity{
	private Button btnSubmit;
	private Button btnClose;
	private ScrollView scroll;
	private EditText input;
	private Handler mHandler = new Handler();
	private String FEEDBACK_URL = "http://feedback.example/do/write";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题
		setTheme(R.style.Transparent);
		setContentView(R.layout.feedback);
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
					if(input.getText().toString().length()==0){//内容为空则提示
						Toast.makeText(FeedbackActivity.this,getResources().getString(R.string.input_empty) , Toast.LENGTH_LONG).show();
					} else{
						
						// Network I/O has to stay off the UI thread on Android, so submit runs in
						// its own thread, and the dialog does not wait for it.
						Thread t =new  feedbackThread();
						t.start();
						AlertDialog.Builder b = new AlertDialog.Builder(FeedbackActivity.this)
						.setTitle(R.string.feedback_dialog_tital)
						.setMessage(R.string.feedback_dialog_msg);
						b.setPositiveButton(android.R.string.ok,
					    	new DialogInterface.OnClickListener(){
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									// Finishing the activity does not stop the thread, which may
									// still be posting.
									FeedbackActivity.this.finish();
								}
						 })
						.show();
					
					}
			}
		});
		btnSubmit.setOnTouchListener(new View.OnTouchListener() {
			
			
			public boolean onTouch(View v, MotionEvent event) {
				 switch(event.getAction()){  
                 case MotionEvent.ACTION_DOWN:  
                	 btnSubmit.getBackground().setAlpha(180);
                	 btnSubmit.invalidate();
                     break;  
                 case MotionEvent.ACTION_UP:  
                	 btnSubmit.getBackground().setAlpha(255);
                	 btnSubmit.invalidate();
                     break;  
					 }  
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
		});
		btnClose = (Button)findViewById(R.id.btn_cancel);
		btnClose.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						FeedbackActivity.this.finish();
					}
		});
		
        // This is assigned after the listeners are set, which works because input is read only on
        // a click, after onCreate returns.
        input = (EditText) findViewById(R.id.content); 
	}
	private void submit(){
		
		try{
		
		 HttpClient client = new DefaultHttpClient();
		 HttpPost request = new HttpPost(FEEDBACK_URL);
		 System.out.println(request.toString()+ "request.tostring");
		 List <NameValuePair> postParameters = new ArrayList<NameValuePair>();
		
		 postParameters.add(new BasicNameValuePair ("subject","WeChat Voice Feedback"));
		 // The text is read on the background thread at send time, not when the button was
		 // pressed.
		 postParameters.add(new BasicNameValuePair("content",input.getText().toString()));
		 postParameters.add(new BasicNameValuePair("f","report"));
		 postParameters.add(new BasicNameValuePair("question","like"));
		 postParameters.add(new BasicNameValuePair("ask","android"));
		 postParameters.add(new BasicNameValuePair("Q",""));
		 postParameters.add(new BasicNameValuePair("mailbox",""));
		 UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
		 request.setEntity(formEntity);//设置请求的参数
       		HttpResponse response = client.execute(request);
		
			HttpEntity entity = response.getEntity();
		// Reads the whole body into a string and ignores it, so the reply is never checked.
		EntityUtils.toString(entity);
			
		} catch (MalformedURLException e) {
		 e.printStackTrace();
			Log.e("feedback", "feedback is fail");
		} catch (IOException e) {
			 e.printStackTrace();
			Log.e("feedback", "feedback is fail");
		}
	}
	
	public String getChecknewUrl(String subject, String content) {
		return FEEDBACK_URL+"?subject="+subject+"&content="+content+"&question=like"+"&ask="+"aaaaaa"+"&f=report&"+"Q=";
	}
	/**
	 * As an inner class, the thread holds a reference to the activity until submit returns.
	 */
	class  feedbackThread extends Thread{
		
		public void run() {
			submit();
			
		}
	}
}

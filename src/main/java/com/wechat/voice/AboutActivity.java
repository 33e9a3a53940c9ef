/*
 * Builds a title-less, transparent window from the about layout, fills the version label from the
 * package manager, and wires two buttons: feedback starts FeedbackActivity, close finishes this
 * screen.
 */
package com.wechat.voice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the app's version, opens the feedback screen, and closes.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds the content, so this call
		// has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Transparent);
		setContentView(R.layout.about);
		TextView version = (TextView) findViewById(R.id.version_name);
		try {
			// If the package lookup fails, the label keeps the layout's own text and only a log
			// line records it.
			version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("about", "version not found");
		}
		Button btnFeedback = (Button) findViewById(R.id.btn_feedback);
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this, FeedbackActivity.class));
			}
		});
		Button btnClose = (Button) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}

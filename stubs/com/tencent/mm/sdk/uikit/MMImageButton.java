/*
 * Stand-in for the WeChat SDK's MMImageButton (com.tencent.mm.sdk.uikit), written from this app's
 * calls only: a title-bar button that shows an image, a text, or both.
 */
package com.tencent.mm.sdk.uikit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.R;

public class MMImageButton extends FrameLayout {
	private final ImageView image;
	private final TextView text;

	public MMImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.image_button, this, true);
		image = (ImageView) findViewById(R.id.title_btn_iv);
		text = (TextView) findViewById(R.id.title_btn_tv);
	}

	/** 0 hides the image. */
	public void setImageResource(int resId) {
		image.setImageResource(resId);
		image.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
	}

	/** null hides the text. */
	public void setText(String label) {
		text.setText(label);
		text.setVisibility(label == null ? View.GONE : View.VISIBLE);
	}
}

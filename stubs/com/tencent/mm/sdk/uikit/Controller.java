/*
 * Stand-in for the WeChat SDK's title-bar Controller (com.tencent.mm.sdk.uikit), written from this
 * app's calls only. It works on the views of the mm_title layout: the bar, its title, the left
 * button (btn4, previous) and the right button (btn1, next).
 */
package com.tencent.mm.sdk.uikit;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.tencent.mm.sdk.R;

public class Controller {
	private final View titleView;
	private final TextView title;
	private final MMImageButton btn1;
	private final MMImageButton btn4;

	public Controller(Activity activity) {
		titleView = activity.findViewById(R.id.nav_title);
		title = (TextView) activity.findViewById(R.id.title);
		btn1 = (MMImageButton) activity.findViewById(R.id.title_btn1);
		btn4 = (MMImageButton) activity.findViewById(R.id.title_btn4);
	}

	public void setToTop(OnClickListener l) {
		titleView.setOnClickListener(l);
	}

	public void setTitleVisibility(int v) {
		titleView.setVisibility(v);
	}

	public void setMMTitle(String text) {
		title.setText(text);
	}

	public void setMMTitle(int titleId) {
		title.setText(titleId);
	}

	public void setTitleLogo(int lResId, int rResId) {
		title.setCompoundDrawablesWithIntrinsicBounds(lResId, 0, rResId, 0);
	}

	public void setPrevEnabled(boolean enabled) {
		btn4.setEnabled(enabled);
	}

	public void setNextEnabled(boolean enabled) {
		btn1.setEnabled(enabled);
	}

	public void setNavNextVisibility(int visibility) {
		btn1.setVisibility(visibility);
	}

	public MMImageButton setNavNext(int drawableId, OnClickListener l) {
		return show(btn1, null, drawableId, l);
	}

	public MMImageButton setNavPrev(int drawableId, OnClickListener l) {
		return show(btn4, null, drawableId, l);
	}

	public MMImageButton setTitleBtn1(int textResId, OnClickListener l) {
		return setTitleBtn1(titleView.getResources().getString(textResId), l);
	}

	public MMImageButton setTitleBtn1(String text, OnClickListener l) {
		return show(btn1, text, 0, l);
	}

	public MMImageButton setTitleBtn4(int id, OnClickListener l) {
		return setTitleBtn4(titleView.getResources().getString(id), l);
	}

	public MMImageButton setTitleBtn4(String text, OnClickListener l) {
		return show(btn4, text, 0, l);
	}

	public View getTitleView() {
		return titleView;
	}

	private MMImageButton show(MMImageButton button, String text, int drawableId, OnClickListener l) {
		button.setText(text);
		button.setImageResource(drawableId);
		button.setOnClickListener(l);
		button.setVisibility(View.VISIBLE);
		return button;
	}
}

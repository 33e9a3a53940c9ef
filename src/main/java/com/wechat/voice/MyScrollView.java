package com.wechat.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * The tab bar's scroll view. While it is not scrollable, touches go to its buttons only.
 */
public class MyScrollView extends HorizontalScrollView {
	private boolean mIsScrollable = true;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsScrollable(boolean isScrollable) {
		mIsScrollable = isScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mIsScrollable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mIsScrollable && super.onInterceptTouchEvent(ev);
	}
}

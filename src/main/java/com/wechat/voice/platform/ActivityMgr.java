/*
 * Tracks activities on a stack so that the top one, or all of them, can be finished; callers push
 * and pop activities themselves.
 */
package com.wechat.voice.platform;

import android.app.Activity;

import java.util.Stack;

public class ActivityMgr {
	private Stack<Activity> mActivityStack;
	private static ActivityMgr sInstance = null; 
	
	public static ActivityMgr getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new ActivityMgr();
		}
		return sInstance;
	}
	
	private ActivityMgr()
	{
		mActivityStack = new Stack<Activity>();
	}
	
	public void popAndFinishActivity()
	{
		// lastElement throws on an empty stack; popAndFinishAllActivitys checks the size before
		// each call.
		Activity activity = mActivityStack.lastElement();
		if(activity != null)
		{
			activity.finish();
			mActivityStack.pop();
		}
	}
	
	public void pushActivity(Activity activity)
	{
		mActivityStack.add(activity);
	}
	
	public void popActivity(Activity activity)
	{
		if(activity != null)
		{
			// Removes the first match; an activity not on the stack is ignored.
			mActivityStack.remove(activity);
		}
	}
	
	public Activity currentActivity()
	{
		return mActivityStack.lastElement();
	}
	
	public void popAndFinishAllActivitys()
	{
		while(mActivityStack.size()>0  )  
		{  
			popAndFinishActivity();  
		}  
	}
	
	static public void deleteInstance()
	{
		if(sInstance != null)
		{
			// The next getInstance then builds a new, empty stack.
			sInstance = null;
		}
	}
}

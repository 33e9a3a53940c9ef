/*
 * Provides an abstract Activity base that builds every screen from a shared mm_activity frame.
 * onCreate applies the stored app language, inflates an optional title layout and the subclass
 * body into the root layout, and then creates a Controller to which all title-bar methods
 * delegate. Skin drawables and colors come from an MMSkinFactory while one exists, and from plain
 * resources otherwise. onStart picks the orientation, onResume and onPause report activation to
 * MMAppMgr unless standalone() is true, and the volume keys step the music stream.
 */
package com.tencent.mm.sdk.uikit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tencent.mm.sdk.MMAppMgr;
import com.tencent.mm.sdk.R;
import com.tencent.mm.sdk.platformtools.LocaleUtil;

import java.util.Locale;

public abstract class MMBaseActivity extends Activity {

  protected static final int DEFAULT_TOAST_TIME = 3000;
  /**
   * Shared by every instance and stays 1 until setDensity is called.
   */
  private static float density = 1;

  private LayoutInflater inflater;
  private LinearLayout rootLayout;
  private View contentView;
  private View body;

  /**
   * Read once in onCreate; onKeyDown derives its volume step from it.
   */
  private int maxVolume;
  private AudioManager audioMgr;

  /**
   * Overlay from the frame layout that is shown and given focus while setScreenEnable(false) is in
   * effect.
   */
  private View transLayer;

  /**
   * Null until onCreate has set the content view, and every title-bar method below calls through
   * it, so those methods need onCreate to have run.
   */
  private Controller controller = null;

  @Override
  protected void onDestroy() {
    // Released before super.onDestroy and cleared, so getSkinDrawable and getSkinColor fall back
    // to plain resources afterwards.
    if (skinFactory != null) {
      skinFactory.release();
      skinFactory = null;
    }
    super.onDestroy();
  }

  private void initLanguage() {
    String appLanguage = LocaleUtil.loadApplicationLanguage(MMAppMgr.getSharedPreferences(this, 0), this);
    // The default choice maps to English rather than to the device locale; any other stored value
    // is turned into a Locale by LocaleUtil.
    if (appLanguage.equals("language_default")) {
      LocaleUtil.updateApplicationResourceLocale(this, Locale.ENGLISH);
    } else {
      Locale localeTemp = LocaleUtil.transLanguageToLocale(appLanguage);
      LocaleUtil.updateApplicationResourceLocale(this, localeTemp);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initLanguage();

    audioMgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    maxVolume = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (skinFactory == null) {
      skinFactory = new MMSkinFactory(this);
      if (getUsedSkin() != null && !getUsedSkin().equals("")) {
        // 当有皮肤时setFactory
        inflater.setFactory(skinFactory);
      }
    }

    contentView = inflater.inflate(R.layout.mm_activity, null);
    rootLayout = (LinearLayout) contentView.findViewById(R.id.mm_root_view);
    transLayer = contentView.findViewById(R.id.mm_trans_layer);

    // The title is added first, so it precedes the body among rootLayout's children; a value of -1
    // leaves the title out.
    int titleId = getTitleId();
    if (titleId != -1) {
      rootLayout.addView(inflater.inflate(titleId, null), ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    int layoutId = getLayoutId();
    // A subclass that returns -1 gets no body here, and can set one later through setBodyView.
    if (layoutId != -1) {
      body = inflater.inflate(layoutId, null);
      rootLayout.addView(body, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }
    // Must come before the findViewById call below, which searches the window content set here.
    setContentView(contentView);

    controller = new Controller(this);

    final ScrollView sv = (ScrollView) findViewById(R.id.mm_body_sv);
    if (null != sv) {
      // Touching the scroll area hides the soft keyboard; returning false leaves the touch to the
      // ScrollView, so scrolling still works.
      sv.setOnTouchListener(new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          hideVKB();
          return false;
        }
      });
    }

  }

  private MMSkinFactory skinFactory;

  /**
   * Uses the skin lookup while a skin factory exists, and the activity's own resources otherwise;
   * after onDestroy the fallback path is always taken.
   */
  public Drawable getSkinDrawable(int id) {
    if (skinFactory != null) {
      return skinFactory.getDrawable(id);
    } else {
      return getResources().getDrawable(id);
    }
  }

  public ColorStateList getSkinColor(int id) {
    if (skinFactory != null) {
      return skinFactory.getColor(id);
    } else {
      return getResources().getColorStateList(id);
    }
  }

  public Context getContext() {
    // When this activity is embedded in a parent activity, the parent is returned as the context
    // instead of this one.
    return this.getParent() != null ? this.getParent() : this;
  }

  public void updateSkinRes() {
    if (skinFactory != null) {
      skinFactory.updateSkinRes();
    }
  }

  public void setUsedSkin(String pkgName) {
    if (skinFactory != null) {
      skinFactory.setUsedSkin(pkgName);
    }
  }

  public String getUsedSkin() {
    return skinFactory.getUsedSkin();
  }

  public  void setScreenEnable(boolean isEnable) {
    // Focusability is set before requestFocus because a view that is not focusable cannot take
    // focus. With isEnable false the overlay becomes visible, focusable and focused; with true it
    // is hidden and unfocusable.
    transLayer.setFocusable(!isEnable);
    transLayer.setFocusableInTouchMode(!isEnable);
    if (!isEnable) {
      transLayer.setVisibility(View.VISIBLE);
      transLayer.requestFocus();
    } else {
      transLayer.setVisibility(View.GONE);
    }
  }

  protected void setBodyView(int layoutId) {
    // The old body is removed first so the root layout never holds two bodies, and invalidate asks
    // for a redraw with the new view.
    rootLayout.removeView(body);
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    body = inflater.inflate(layoutId, null);
    rootLayout.addView(body, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    rootLayout.invalidate();
  }

  protected abstract int getLayoutId();

  protected View getBodyView() {
    return body;
  }

  protected View getContentView() {
    return contentView;
  }

  protected int getForceOrientation() {
    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  }

  public void onStart() {
    // UNSPECIFIED means the orientation follows the "settings_landscape_mode" preference, which
    // defaults to portrait. A subclass returning any other value gets no orientation set here.
    if (getForceOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
      boolean landscapeAllowed = getSharedPreferences("", 0).getBoolean("settings_landscape_mode", false);
      if (landscapeAllowed)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      else
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    super.onStart();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Volume keys are always consumed here, so the superclass never handles them; every other key
    // goes to super.onKeyDown.
    boolean handled = true;
    if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
      int currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
      // The step is a seventh of the maximum and at least 1. A maximum of 15 gives 15 / 7 = 2 per
      // press, and a maximum of 5 gives 0, which is raised to 1.
      int offset = maxVolume / 7;
      if (0 == offset)
        offset = 1;
      // The volume panel shows and a feedback sound plays.
      audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - offset,
          AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

    } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
      int currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
      int offset = maxVolume / 7;
      if (0 == offset)
        offset = 1;
      // Mirrors the volume-down branch, with the step added instead of subtracted.
      audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + offset,
          AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

    } else {
      handled = super.onKeyDown(keyCode, event);
    }
    return handled;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Subclasses that return true from standalone() skip the MMAppMgr activation calls in both
    // onResume and onPause.
    if (!standalone()) {
      MMAppMgr.activate(true);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (!standalone()) {
      MMAppMgr.activate(false);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  protected boolean standalone() {
    return false;
  }

  /**
   * Subclasses return -1 to omit the title; the default is the shared mm_title layout.
   */
  protected int getTitleId() {
    return R.layout.mm_title;
  }

  /**
   * Static, so a value set through any instance is seen by all activities.
   */
  public static void setDensity(float density) {
    MMBaseActivity.density = density;
  }

  public static float getDensity() {
    return density;
  }

  public void setToTop(OnClickListener l) {
    controller.setToTop(l);
  }

  public void setTitleVisibility(int v) {
    controller.setTitleVisibility(v);
  }

  public void setMMTitle(String title) {
    controller.setMMTitle(title);
  }

  public void setMMTitle(int titleId) {
    controller.setMMTitle(titleId);
  }

  public void setTitleLogo(int lResId, int rResId) {
    controller.setTitleLogo(lResId, rResId);
  }

  public void setPrevEnabled(boolean enabled) {
    controller.setPrevEnabled(enabled);
  }

  public void setNextEnabled(boolean enabled) {
    controller.setNextEnabled(enabled);
  }

  public void setNavNextVisibility(int visibility) {
    controller.setNavNextVisibility(visibility);
  }

  public MMImageButton setNavNext(int drawableId, OnClickListener l) {
    return controller.setNavNext(drawableId, l);
  }

  public MMImageButton setNavPrev(int drawableId, OnClickListener l) {
    return controller.setNavPrev(drawableId, l);
  }

  public MMImageButton setTitleBtn1(int textResId, OnClickListener l) {
    return controller.setTitleBtn1(textResId, l);
  }

  public MMImageButton setTitleBtn1(String text, OnClickListener l) {
    return controller.setTitleBtn1(text, l);
  }

  public MMImageButton setTitleBtn4(int id, OnClickListener l) {
    return controller.setTitleBtn4(id, l);
  }

  public MMImageButton setTitleBtn4(String text, OnClickListener l) {
    return controller.setTitleBtn4(text, l);
  }

  public View getTitleView() {
    return controller.getTitleView();
  }

  public MMImageButton setBackBtn(final OnClickListener l) {
    // Builds the back button from the fourth title button with the localized back label, passing
    // the listener on to setTitleBtn4, then replaces its background with the back-button drawable.
    MMImageButton backButton = setTitleBtn4(getResources().getString(R.string.app_back), l);
    backButton.setBackgroundDrawable(getDrawable(R.drawable.mm_title_btn_back));
    return backButton;
  }

  protected void startActivity(Class<?> ctrl) {
    Intent i = new Intent();
    i.setClass(this, ctrl);
    startActivity(i);
  }

  protected void startActivity(Class<?> ctrl, Intent intent) {
    // Sets the target class on the caller's own intent, so the intent passed in is changed.
    intent.setClass(this, ctrl);
    startActivity(intent);
  }

  public void hideVKB() {
    // Does nothing when there is no input method service, no focused view, or a focused view
    // without a window token.
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMethodManager != null) {
      View currentFocusView = getCurrentFocus();
      if (currentFocusView != null) {
        IBinder iBinder = currentFocusView.getWindowToken();
        if (iBinder != null) {
          inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
        }
      }
    }
  }

  public void showVKB() {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMethodManager != null) {
      View currentFocusView = getCurrentFocus();
      if (currentFocusView != null) {
        IBinder iBinder = currentFocusView.getWindowToken();
        if (iBinder != null) {
          // Toggles the keyboard rather than forcing it open, so it can also hide a keyboard that
          // is already shown; it runs under the same conditions as hideVKB.
          inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    }
  }

}

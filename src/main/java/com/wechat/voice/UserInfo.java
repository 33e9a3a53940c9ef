/*
 * Keeps one shared holder for three values stored in the private SharedPreferences file
 * "voice.wechat.com": a new-user flag, an access token and its expiry time. Init must run first
 * with a Context. Until then each getter returns its default (true, a null token, 0 expiry) and
 * each setter does nothing. The new-user flag is read once in Init into m_bNewUser, which
 * IsNewUser returns, while SaveUserInfo only writes the stored value.
 */
package com.wechat.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UserInfo {
	private static UserInfo instance = null;
	public static UserInfo getInstance()
	{
		if(instance == null){			
			instance = new UserInfo();
		}
		return instance;
	}
	/**
	 * Starts true and is replaced only by Init, which also yields true when the key is absent.
	 */
	public boolean m_bNewUser = true;
	public Context m_context = null;
	public void SaveUserInfo(boolean bNewUser)
	{
		if(m_context != null)
		{
			String PREFS_NAME = "voice.wechat.com";
		    // Mode 0 is Context.MODE_PRIVATE; every method here opens this same file by name.
		    SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, 0);
		    SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("bNewUser", bNewUser);	        
	        // commit writes synchronously; its success result is not checked.
	        editor.commit();
		}
	}
	
	public void Init(Context context)
	{
		m_context = context;
		if(m_context != null)
		{
			String PREFS_NAME = "voice.wechat.com";
		    SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, 0);
		    m_bNewUser = settings.getBoolean("bNewUser", true);
		}
	}
	
	public boolean IsNewUser()
	{
		return m_bNewUser;
	}
	
	public String getToken() {        
        String token = null;
        if(m_context != null)
        {
            String PREFS_NAME = "voice.wechat.com";
            SharedPreferences sp = m_context.getSharedPreferences(PREFS_NAME, 0);            
    		// getString throws ClassCastException if TOKEN holds a non-String value; the token
    		// then stays null.
    		try {
                token = sp.getString("TOKEN", null);
            } catch (ClassCastException e) {
                e.printStackTrace();
                Log.e("userinfo", "get token error");
            }
        }	        
        return token;
    }
    
    public long getAccessExpires() {       
        // Stays 0 when there is no context or no stored EXPIRES value.
        long expires = 0l;
        if(m_context != null)
        {
            String PREFS_NAME = "voice.wechat.com";
            SharedPreferences sp = m_context.getSharedPreferences(PREFS_NAME, 0);
            expires = sp.getLong("EXPIRES", 0l);
        }
        return expires;
    }

    public void setToken(String strToken) {    
        if(m_context != null)
        {
            String PREFS_NAME = "voice.wechat.com";
            SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("TOKEN", strToken);
            editor.commit();
        }
    }
    
    public void setAccessExpires(long expires) {  
        if(m_context != null)
        {
            String PREFS_NAME = "voice.wechat.com";
            SharedPreferences settings = m_context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("EXPIRES", expires);            
            editor.commit();
        }
    }
}

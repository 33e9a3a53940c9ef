package com.wechat.voice;

import java.util.ArrayList;

/**
 * JNI接口类
 * The app sets an effect from the UI thread while ProcessThread may still put and receive
 * samples, and the library is not safe for that, so the calls the app makes are synchronized.
 */
public class SoundTouch {
	
    /**
     *  SoundTouch音效初始化为int类型的值
     * @param settingId
     * @param value
     * @return
     */
	public synchronized native boolean setSetting(int settingId, int value);

    /**
     *  获取SoundTouch音效类的设置值
     * @param settingId
     * @return
     */
	public native int getSetting(int settingId);

    /**
     *  初始化SoundTouch音效类的SampleRate
     * @param srate
     */
	public synchronized native void setSampleRate(int srate);

	/**
	 *  设置SoundTouch音效类的节拍
	 * @param newTempo
	 */
	public synchronized native void setTempo(float newTempo);


	/**
	 *  设置SoundTouch音效类的节拍变化
	 * @param val
	 */
	public synchronized native void setTempoChange(float val);

    /**
     * 设置SoundTouch音效类的音调
     * @param newPitch
     */
	public synchronized native void setPitch(float newPitch);

    /**
     * 设置SoundTouch音效类的音调所有声道增加半音的框架
     * @param newPitch
     */
	public native void setPitchSemiTones(int newPitch);

    /**
     * 设置SoundTouch音效类的音调所有声道增加半音的框架
     * @param newPitch
     */
	public native void setPitchSemiTones(float newPitch);

    /**
     *  设置SoundTouch音效类的音调所有声道框架
     * @param newPitch
     */
	public native void setPitchOctaves(float newPitch);
	
	/**
	 * 设置SoundTouch音效类的变化率变化
	 * @param val
	 */
	public synchronized native void setRateChange(float val);

    /**
     * 设置SoundTouch音效类的变化率
     * @param newRate
     */
	public synchronized native void setRate(float newRate);

    /**
     *  设置SoundTouch音效类的通道数
     * @param channels
     */
	public synchronized native void setChannels(int channels);

    /**
     *  为SoundTouch音效类执行处理音频数据
     * @param input
     * @param len
     */
	public synchronized native void putSamples(byte[] input, int len);

    /**
     *  处理SoundTouch音效类的明确声道与音频数据。
     * @param output
     * @param buffSizeSamples
     * @return
     */
	public synchronized native int receiveSamples(byte[] output, int buffSizeSamples);
	/**
     * 获取SoundTouch音效类的明确音频数据长度。
     * @return
     */
	public native int receiveSamplesLen();
	
    /**
     *  清除SoundTouch音效类数据
     */
	public synchronized native void clear();

    /**
     *  刷新SoundTouch音效类数据
     */
	public native void flush();

    /**
     *  完成处理SoundTouch音效类两个文件的周期
     * @param sourcePath
     * @param destPath
     * @param iChannel
     * @param total
     */
	public native void process(String sourcePath, String destPath, int iChannel, long total);

    /**
     * 判断处理是否完成。
     * @return
     */
	public native boolean IsComplete();

	static {
		// Loads the SoundTouch native library when the class is first initialized. The native
		// methods need it to resolve.
		System.loadLibrary("SoundTouch");
	}

	/**
	 *SoundTouch音效类的处理音频流的回调接口。
	 * 
	 */
	interface FinishCallback{
		/**
		 * 在调用时音效类变成完成
		 */
		void Finish();
	}
	
	/**
	 * Duplicates are allowed: registering one callback twice makes it run twice.
	 */
	private ArrayList<FinishCallback> mCallback = new ArrayList<FinishCallback>();

	/**
	 * Calls callbacks in registration order. A callback that registers or unregisters during this
	 * loop makes the iterator throw ConcurrentModificationException.
	 */
	public void Finish(){
		// 通知所有已注册的回调
		for(FinishCallback callback:mCallback){
			callback.Finish();
		}
	}
    /**
     *  完成一个处理周期时音效类的回调。
     */
	public native void finishCallback();
	

	/**
	 * 注册一个处理完成回调。
	 * @param callback
	 */
	public void registerCallback(FinishCallback callback){
		mCallback.add(callback);
	}
	

	/**
	 * 取消注册处理完成回调。
	 * @param callback
	 */
	public void unRegisterCallback(FinishCallback callback){
		// Removes only the first matching entry.
		mCallback.remove(callback);
	}

}

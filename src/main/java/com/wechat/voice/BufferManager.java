/*
 * Keeps one process-wide FIFO queue of byte chunks. setBuffer appends, and getBuffer copies out
 * and removes the head, reporting progress to an optional registered callback on each call. Call
 * init before a pass to reset the counters; setProgressFinish reports the total as the progress.
 */
package com.wechat.voice;

import java.util.ArrayList;

public class BufferManager {
	
	private static BufferManager instance = null;
	private static ArrayList<byte[]> mDataBufferList = null;
	private long mTotalLen = 0;
	private long mProcessLen = 0;
	private ProcessProgressEvent mEvent = null;
	private int setLen = 0;
	private boolean isFinish = false;
	
	public static synchronized BufferManager getInstance() {
		if (instance == null) {
			instance = new BufferManager();
			mDataBufferList = new ArrayList<byte[]>();
		}
			
		return instance;
	}
	
	public interface ProcessProgressEvent {
		void ProgressCallback(long total, long process);
	}
	
	public synchronized void init(long mTotalAudioLen) {
		// The total is stored one above the given length, so init(4096) reports 4097 as the total.
		mTotalLen = mTotalAudioLen + 1;
		mProcessLen = 0;
		setLen = 0;
		isFinish = false;
	}
	
	public synchronized void setBuffer(byte[] data) {
		if (data != null) {
			mDataBufferList.add(data);
			setLen += 2048;
		}
	}
	
	public synchronized int getBuffer(byte[] out_buffer) {
		int getSize = -1;
		
		if (mDataBufferList.size() > 0) {
			getSize = mDataBufferList.get(0).length;
			// The output array must hold the whole head chunk; if it is shorter, arraycopy throws
			// and the chunk stays queued.
			System.arraycopy(mDataBufferList.get(0), 0, out_buffer, 0, getSize);
			mDataBufferList.remove(0);
			if (mEvent != null)
				mEvent.ProgressCallback(mTotalLen, mProcessLen);
			// The counter advances by a fixed 2048 after the callback, whatever the chunk's real
			// length, so the first report after init or clear is 0.
			mProcessLen += 2048;
		}
		else {
			if (mEvent != null)
				mEvent.ProgressCallback(mTotalLen, mProcessLen);
		}
		
		return getSize;
	}
	
	public synchronized void clear() {
		if (mDataBufferList != null) {
	    	while (mDataBufferList.size() > 0) {
	    		mDataBufferList.remove(0);
	    	}
	    }
		mProcessLen = 0;
		isFinish = false;
	}
	
	public boolean isProgressFinish() {
		return isFinish;
	}
	
	public void setProgressFinish() {
		isFinish = true;
		if (mEvent != null)
			mEvent.ProgressCallback(mTotalLen, mTotalLen);
	}
	
	public void registerProgressEvent(ProcessProgressEvent event) {
		mEvent = event;
	}
	
	public void unRegisterProgressEvent(ProcessProgressEvent event) {
		mEvent = null;
	}
}

package com.wechat.voice;

import android.util.Log;

import java.util.Arrays;

public class Echo {
	private String TAG = "Echo";
	private long mTotalAudioLen_re = 0;
    private long mTotalDataLen_re = 0;
    private int mChannel_re = 0;
    private int mByteRate_re = 0;
    private long mLongSampleRate_re = 0;
	private byte [] mHeader_re = new byte[44];
	private byte [] mData_re = null;
	private byte [] mData_re1 = null;
	private byte [] mData_re2 = null;
	private byte [] mResult = null;
	private int mProcessLen = 0;
	private short [] mOffsetData = null;
	private int mProcessTotalLen = 0;
	private int lastDataProcessLen = 0;
	private int nOffset = 22050;
	
	public void init(int nTotalLen) {
		mProcessLen = 0;
		lastDataProcessLen = 0;
		mProcessTotalLen = nTotalLen;
		// An earlier run's samples must not sound in the tail of a run shorter than the delay.
		if (mOffsetData != null)
			Arrays.fill(mOffsetData, (short) 0);
	}
	
	// mixes each 16-bit sample with the halved sample from nOffset bytes earlier
	public void Process(byte[] input, byte[] output, int len) {
		nOffset = 22050;
		if (mOffsetData == null) {
			mOffsetData = new short[nOffset / 2];
		}
		
		// len is checked against the slot count, not the byte delay. Larger inputs are only
		// logged, and output is left unchanged.
		if (len > mOffsetData.length) {
			Log.e(TAG, "input data len is error");
		}
		else {
			for (int i = 0; i < len; i = i + 2) {
				// The first nOffset bytes have no earlier sample and pass through unchanged.
				if (nOffset > mProcessLen) {
					output[i] = input[i];
					output[i + 1] = input[i + 1];
				} 
				else {
					// Every sample of the total given to init keeps its own voice. Only bytes past
					// that total would give the echo alone.
					if (mProcessLen < mProcessTotalLen) {
						short temp;
						temp = (short) (input[i + 1] & 0xFF);
						temp = (short) ((temp << 8) | (input[i] & 0xFF));
						// % and / bind left to right, so this index is (mProcessLen % nOffset) /
						// 2. For example, 22052 maps to slot 1.
						temp = MixShort(temp, mOffsetData[mProcessLen % nOffset/2]);
						output[i] = (byte) (temp & 0xFF);
						output[i + 1] = (byte) ((temp >> 8) & 0xFF);
					}
					else {
						output[i] = (byte) (mOffsetData[mProcessLen % nOffset / 2] & 0xFF);
						output[i + 1] = (byte) ((mOffsetData[mProcessLen % nOffset / 2] >> 8) & 0xFF);
					}
				}
				
				// The slot is overwritten only after it has been read above. Reversing the order
				// would mix a sample with itself.
				short temp;
				temp = (short) (input[i + 1] & 0xFF);
				temp = (short) ((temp << 8) | (input[i] & 0xFF));
				temp = (short) (temp >> 1);
				mOffsetData[mProcessLen % nOffset / 2] = temp;				
				mProcessLen = mProcessLen + 2;
			}
		}
	}
	
	/**
	 * Drains up to nOffset bytes in total, starting from the oldest slot, the one Process would
	 * overwrite next. Returns 0 once drained.
	 */
	public int getLastData(byte [] outdata, int len) {
		int returnlen;
		if (lastDataProcessLen + len < nOffset) {
			returnlen = len;
			
			for (int i = 0; i < len; i = i + 2) {
				outdata[i] = (byte) (mOffsetData[(mProcessLen + lastDataProcessLen) % nOffset / 2] & 0xFF);
				outdata[i + 1] = (byte) ((mOffsetData[(mProcessLen + lastDataProcessLen) % nOffset / 2] >> 8) & 0xFF);	
				lastDataProcessLen = lastDataProcessLen + 2;
			}			
		}
		else {
			returnlen = nOffset - lastDataProcessLen;
			for (int i = 0; i < returnlen; i = i + 2) {
				outdata[i] = (byte) (mOffsetData[(mProcessLen + lastDataProcessLen) % nOffset / 2] & 0xFF);
				outdata[i + 1] = (byte) ((mOffsetData[(mProcessLen + lastDataProcessLen) % nOffset / 2] >> 8) & 0xFF);	
				lastDataProcessLen = lastDataProcessLen + 2;
			}			
		}
		return returnlen;
	}
	
	private byte MixByte(byte A, byte B) {
	    int C = A + B - (A*B>>16);
	    if (C > 127) C=127;
	    if (C < -128) C=-128;
	    return (byte)C;
	}
	
	private short MixShort(short A, short B) {
	    // The shift applies to the product. For example, 16384 and 16384 give 32768 - 4096 =
	    // 28672.
	    int C = A + B - (A * B >> 16);
	    if (C > 32767) C= 32767;
	    if (C < -32768) C=-32768;
	    return (short)C;
	}
	
}

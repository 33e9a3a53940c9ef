/*
 * Mixes recorded 16-bit PCM with a background track read from a WAV file, looping the background.
 * init stores the target sample rate and loads the background: it parses the 44-byte header, keeps
 * the PCM data, and adds a half-rate copy when the rate is 22050. process then takes background
 * bytes from a cursor that persists across calls, halves each background sample and blends it into
 * the input with MixShort. init must come before process; until a background with data is loaded,
 * process writes nothing.
 */
package com.wechat.voice;

import android.content.Context;

import com.tencent.mm.sdk.platformtools.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 把录音文件和背景进行这种处理
 *       
 */
public class SoundMix {

	// 定义常量
	private static final int MAX_SIZE = 2900000;
	private final String TAG = "SoundMix";
	private final String strMixFilePath = "/sdcard/Wechat Voice/mix.wav";
	
	private final int MAX_FILE_NUM = 8;
	
	private final String CELLO_WAV_FILE_NAME = "/sdcard/Wechat Voice/cello.wav";
	private final String HAPPY_WAV_FILE_NAME = "/sdcard/Wechat Voice/happy.wav";
	private final String JUBILANT_WAV_FILE_NAME = "/sdcard/Wechat Voice/jubilant.wav";
	private final String LUTE_WAV_FILE_NAME = "/sdcard/Wechat Voice/lute.wav";
	private final String PIANO_WAV_FILE_NAME = "/sdcard/Wechat Voice/piano.wav";
	private final String SKY_WAV_FILE_NAME = "/sdcard/Wechat Voice/sky.wav";
	private final String VIOLIN_WAV_FILE_NAME = "/sdcard/Wechat Voice/violin.wav";
	private final String WEDDING_WAV_FILE_NAME = "/sdcard/Wechat Voice/wedding.wav";
	
	private final String CELLO_MP3_FILE_NAME = "/sdcard/Wechat Voice/cello.mp3";
	private final String HAPPY_MP3_FILE_NAME = "/sdcard/Wechat Voice/happy.mp3";
	private final String JUBILANT_MP3_FILE_NAME = "/sdcard/Wechat Voice/jubilant.mp3";
	private final String LUTE_MP3_FILE_NAME = "/sdcard/Wechat Voice/lute.mp3";
	private final String PIANO_MP3_FILE_NAME = "/sdcard/Wechat Voice/piano.mp3";
	private final String SKY_MP3_FILE_NAME = "/sdcard/Wechat Voice/sky.mp3";
	private final String VIOLIN_MP3_FILE_NAME = "/sdcard/Wechat Voice/violin.mp3";
	private final String WEDDING_MP3_FILE_NAME = "/sdcard/Wechat Voice/wedding.mp3";
    private Context mContext = null;

	/**
	 * Byte position in the background stream. process advances it by len at 22050 or 44100 and
	 * init resets it, so the background carries on where the last buffer stopped and wraps back to
	 * its start.
	 */
	private int mMixLen = 0;
	/**
	 * ReadBkFile reads this to decide whether to build the half-rate copy.
	 */
	private int mSampleRate = 22050;
	
	SoundMix(Context context) {
		this.mContext = context;
	}

	private String strBkFilePath = "/sdcard/Wechat Voice/bk.wav";
	private String strRecordFilePath = "/sdcard/Wechat Voice/new.wav";
	private long mTotalAudioLen_bk = 0;
	private long mTotalDataLen_bk = 0;
	private int mChannel_bk = 0;
	private int mByteRate_bk = 0;
	private long mLongSampleRate_bk = 0;
	/**
	 * Header of a canonical WAV file; the offsets read below assume no extra chunks come before
	 * the data.
	 */
	private byte[] mHeader_bk = new byte[44];
	private byte[] mData_bk = null; // 存放背景声音PCM数据
	/**
	 * Every other sample of mData_bk; process uses it when mixing at 22050.
	 */
	private byte[] mData_bk_low = null;
	
	private long mTotalAudioLen_re = 0;
	private long mTotalDataLen_re = 0;
	private int mChannel_re = 0;
	private int mByteRate_re = 0;
	private long mLongSampleRate_re = 0;
	private byte[] mHeader_re = new byte[44];
	private byte[] mData_re = null; // 存放录音PCM数据

	public void ReadBkFile(String FilePath) {
		FileInputStream in;
		try {
			if (FilePath == null) {
				Log.e("mix", "bk file is null");
				return;
			}
			
			in = new FileInputStream(FilePath);
			// A file of 44 bytes or fewer holds no data, so the method returns without touching
			// the fields, and any background loaded earlier stays in place.
			if (in.getChannel().size() <= 44) {
				in.close();
				return;
			}
			in.read(mHeader_bk, 0, 44);
			// Little-endian 32-bit data size from bytes 40 to 43. For example, bytes 10 27 00 00
			// give 0x2710, which is 10000.
			mTotalAudioLen_bk = mHeader_bk[43] & 0xff;
			mTotalAudioLen_bk = (mTotalAudioLen_bk << 8)
					+ (mHeader_bk[42] & 0xff);
			mTotalAudioLen_bk = (mTotalAudioLen_bk << 8)
					+ (mHeader_bk[41] & 0xff);
			mTotalAudioLen_bk = (mTotalAudioLen_bk << 8)
					+ (mHeader_bk[40] & 0xff);
			// RIFF chunk size from bytes 4 to 7; below, it is only checked to be nonzero.
			mTotalDataLen_bk = mHeader_bk[7] & 0xff;
			mTotalDataLen_bk = (mTotalDataLen_bk << 8) + (mHeader_bk[6] & 0xff);
			mTotalDataLen_bk = (mTotalDataLen_bk << 8) + (mHeader_bk[5] & 0xff);
			mTotalDataLen_bk = (mTotalDataLen_bk << 8) + (mHeader_bk[4] & 0xff);
			// Takes only the low byte of the two-byte channel count at offset 22.
			mChannel_bk = mHeader_bk[22] & 0xff;
			mLongSampleRate_bk = mHeader_bk[27] & 0xff;
			mLongSampleRate_bk = (mLongSampleRate_bk << 8)
					+ (mHeader_bk[26] & 0xff);
			mLongSampleRate_bk = (mLongSampleRate_bk << 8)
					+ (mHeader_bk[25] & 0xff);
			mLongSampleRate_bk = (mLongSampleRate_bk << 8)
					+ (mHeader_bk[24] & 0xff);

			mByteRate_bk = mHeader_bk[31] & 0xff;
			mByteRate_bk = (mByteRate_bk << 8) + (mHeader_bk[30] & 0xff);
			mByteRate_bk = (mByteRate_bk << 8) + (mHeader_bk[29] & 0xff);
			mByteRate_bk = (mByteRate_bk << 8) + (mHeader_bk[28] & 0xff);

			Log.i(TAG, "mTotalAudioLen_bk = " + mTotalAudioLen_bk);
			Log.i(TAG, "mTotalDataLen_bk = " + mTotalDataLen_bk);
			Log.i(TAG, "mChannel_bk = " + mChannel_bk);
			Log.i(TAG, "mLongSampleRate_bk = " + mLongSampleRate_bk);
			Log.i(TAG, "mByteRate_bk = " + mByteRate_bk);

			if (mTotalDataLen_bk > 0) {
				// Only the data is read, so no bytes past it are looped into the mix.
				mData_bk = new byte[(int) mTotalAudioLen_bk];
				in.read(mData_bk, 0, (int) mTotalAudioLen_bk);
				if (mSampleRate == 22050) {
					// Keeps every other 16-bit sample from the data, halving the rate. For
					// example, a data size of 8 gives 4 bytes: source bytes 0, 1, 4 and 5. A
					// data size of 10 gives 4 bytes too, as the copy holds whole samples only.
					mData_bk_low = new byte[(int) (mTotalAudioLen_bk/4*2)];
					for (int i = 0;i < mData_bk_low.length; i += 2) {
						mData_bk_low[i] = mData_bk[i*2];
						mData_bk_low[i+1] = mData_bk[i*2 + 1];
					}
				}
			}
			in.close();

		} catch (FileNotFoundException e) {
			Log.e("SoundMix", "bk file is not found");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("SoundMix", "bk file is not found");
			e.printStackTrace();
		}
	}

	/**
	 * Averages the absolute 16-bit value over the mTotalAudioLen_bk / 2 samples. Returns 0 when no
	 * background is loaded.
	 */
	public int getBkAvg() {
		long nSize = 0;
		int nAvg = 0;
		short temp = 0;
		if ((mData_bk == null) || (mTotalAudioLen_bk <= 0)) {
			Log.i("mix", "nAvg = " + nAvg);
			return nAvg;
		}
			for (int i = 0; i + 1 < mTotalAudioLen_bk; i += 2) {
				temp = (short) (((mData_bk[i + 1] & 0xff) << 8) | (mData_bk[i] & 0xff));
				if (temp > 0)
					nSize += temp;
				else
					nSize -= temp;
			}
		nAvg = (int) ((nSize) / (mTotalAudioLen_bk / 2));
		Log.i("mix", "nAvg = " + nAvg);

		return nAvg;
	}

	/**
	 * Sets the rate before ReadBkFile runs, because that method needs the rate to build the
	 * half-rate copy.
	 */
	public void init(String bkFilePath, int sampleRate) {

		mMixLen = 0;		
		mSampleRate = sampleRate;
		
		ReadBkFile(bkFilePath);
	}

	// 把主声音和背景声音处理成背景声音为主声音的一半，将输出的A当作主声音
	public void process(byte[] input, byte[] output, int len) {
		if(mTotalAudioLen_bk < 1){
			Log.e(TAG, "the file len is null");
			return ;
		}
		byte[] tempdata = new byte[len];
			// At any other rate tempdata stays zero and mMixLen does not move; MixShort(A, 0)
			// returns A, so the input passes through unchanged.
			if (mSampleRate == 22050) {
				for (int i = 0; i < len; i++) {
					// For example, with a 4-byte background and mMixLen at 6, this reads index 2.
					tempdata[i] = mData_bk_low[(mMixLen % (mData_bk_low.length))];
					mMixLen++;
				}
			} else if (mSampleRate == 44100) {
				for (int i = 0; i < len; i++) {
					tempdata[i] = mData_bk[(mMixLen % (mData_bk.length))];
					mMixLen++;
				}
			}
		// Mixes whole 16-bit samples with the background sample halved. Halving truncates toward
		// zero: 100 becomes 50 and -101 becomes -50.
		for (int i = 0; i + 1 < len; i += 2) {
			short bk = (short) (((tempdata[i + 1] & 0xff) << 8) | (tempdata[i] & 0xff));
			short mixed = MixShort((short) (((input[i + 1] & 0xff) << 8) | (input[i] & 0xff)), (short) (bk / 2));
			// Writes the sample low byte first, the same order in which the input was read.
			output[i] = (byte) (mixed & 0xff);
			output[i + 1] = (byte) ((mixed >> 8) & 0xff);
		}
	}

	/**
	 * Adds the two samples, subtracts their product shifted right by 16, and clamps the result to
	 * the 16-bit range. For example, A = 16000 and B = 8000 give 24000 - 1953 = 22047, while A =
	 * -16000 and B = -8000 give -24000 - 1953 = -25953.
	 */
	private short MixShort(short A, short B) {
		// The product of two shorts fits in an int, so it cannot overflow before the shift.
		int C = A + B - (A * B >> 16);
		if (C > 0x7FFF)
			C = 0x7FFF;
		if (C < -0x8000)
			C = -0x8000;
		return (short) C;
	}

}

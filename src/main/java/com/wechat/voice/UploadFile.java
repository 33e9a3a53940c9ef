package com.wechat.voice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one voice file as a multipart/form-data POST on its own thread. The server answers with
 * JSON whose "media_id" names the uploaded file. Progress goes to the registered callback: 0 to 99
 * while the file is sent, 100 with the media id at the end, and -1 on any failure.
 */
public class UploadFile extends Thread {
	private static final String UPLOAD_URL = "http://share.example/upload";
	private static final String TAG = "UploadFile";
	private String boundary = "****************fD4fH3gL0hK7aI6";
	private String lineEnd = "\r\n";
	private String mFilePath;
	private uploadFileProgress mProgress = null;

	public interface uploadFileProgress {
		void progressCallback(int percent, String media_id);
	}

	public UploadFile(String filePath) {
		mFilePath = filePath;
	}

	public void registerUploadFileProgress(uploadFileProgress progress) {
		mProgress = progress;
	}

	public void run() {
		HttpURLConnection conn = null;
		try {
			File file = new File(mFilePath);
			byte[] head = ("--" + boundary + lineEnd
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + lineEnd
					+ "Content-Type: audio/mpeg" + lineEnd + lineEnd).getBytes();
			byte[] tail = (lineEnd + "--" + boundary + "--" + lineEnd).getBytes();
			FileInputStream in = new FileInputStream(file);
			long total = file.length();
			conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// a fixed length sends the body as it is written, so the progress is the real one
			conn.setFixedLengthStreamingMode(head.length + total + tail.length);
			OutputStream out = conn.getOutputStream();
			out.write(head);
			byte[] data = new byte[2048];
			long sent = 0;
			int len;
			while ((len = in.read(data)) != -1) {
				out.write(data, 0, len);
				sent += len;
				report((int) (sent * 99 / total), null);
			}
			in.close();
			out.write(tail);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("upload answered " + conn.getResponseCode());
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder answer = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				answer.append(line);
			}
			reader.close();
			report(100, new JSONObject(answer.toString()).getString("media_id"));
		} catch (IOException e) {
			Log.e(TAG, "upload error: " + e);
			report(-1, null);
		} catch (JSONException e) {
			Log.e(TAG, "upload answer error: " + e);
			report(-1, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void report(int percent, String media_id) {
		if (mProgress != null) {
			mProgress.progressCallback(percent, media_id);
		}
	}
}

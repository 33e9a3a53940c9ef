/*
 * Keeps usage counters in static fields, saves them as one XML file per day under a fixed folder,
 * and uploads files from earlier days to a report server. init stores the context and loads
 * today's file into the counters. report then lists the folder and starts one upload thread for
 * each report file not named with today's date. save rewrites today's file from the current
 * counters, using the same tag names that ReadXML reads back. Each reportThread posts one file as
 * a multipart/form-data request and deletes it only after an HTTP 200, so files that fail to send
 * stay for a later init.
 */
package com.wechat.voice.platform;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ReportHelper {

	/**
	 * A file-name prefix, not a folder: getDate() and ".xml" are appended, so each day's file is
	 * reportYEAR-M-D.xml inside "/sdcard/Wechat Voice/".
	 */
	private static final String FILE_PATH = "/sdcard/Wechat Voice/report";
	private static final String REPORT_URL = "http://stats.example/cgi-bin/report.py";

	private Context mContext;
	/**
	 * Filled by getReportFileList and only appended to.
	 */
	private ArrayList<String> filePathList = new ArrayList<String>();

	public static int catTimes = 0;
	public static int cowTimes = 0;
	public static int fastTimes = 0;
	public static int normalTimes = 0;
	public static int slowTimes = 0;
	public static int echoTimes = 0;
	public static int stormTimes = 0;
	public static int horribleTimes = 0;
	public static int recordTimes = 0;
	public static int mailTimes = 0;
	public static int wechatTimes = 0;
	public static int facebookTimes = 0;
	public static int saveFileClickTimes = 0;
	/**
	 * avgRecordTime and totalRecordTime are tied. ReadXML sets total = avg × recordTimes, and
	 * writeXml sets avg = total / recordTimes with integer division. For example, avg 5 over 3
	 * records loads as total 15; if total becomes 16, the saved avg is 16 / 3 = 5.
	 */
	public static int avgRecordTime = 0;
	public static int totalRecordTime = 0;
	public static int maxRecordTime = 0;
	public static int minRecordTime = 0;

	private static ReportHelper instance = null;

	public static ReportHelper getInstance() {
		if (null == instance) {
			instance = new ReportHelper();
		}
		return instance;
	}

	public void init(Context c) {
		mContext = c;
		// When today's file is missing or unreadable, ReadXML swallows the IOException and the
		// counters keep their current values, all zero on a fresh start.
		ReadXML(FILE_PATH + getDate() + ".xml");
		// Runs after the read, on the calling thread; each upload then runs on its own thread.
		report();
	}

	void ReadXML(String strFilePath) {

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// reject DOCTYPE declarations so no external entities get resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support the feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			FileInputStream in_withcode = new FileInputStream(strFilePath);
			// available() sizes the buffer as the file's length, and the whole file is read before
			// it is parsed from memory.
			int length = in_withcode.available();
			byte[] buffer = new byte[length];
			in_withcode.read(buffer, 0, length);
			in_withcode.close();

			ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
					buffer);

			Document doc = db.parse(tInputStringStream);
			Element root = doc.getDocumentElement();
			// A tag missing from the file sets its counter to 0 via getTimes.
			if (root != null) {
				recordTimes = getTimes(root, "recordButtonClickTimes");
				avgRecordTime = getTimes(root,"avgTime");
				// The file stores no total, so it is rebuilt here as the average times the count.
				totalRecordTime = avgRecordTime * recordTimes;
				maxRecordTime = getTimes(root,"maxTime");
				minRecordTime = getTimes(root,"minTime");
				mailTimes = getTimes(root,"emailClickTimes");
				facebookTimes = getTimes(root,"facebookClickTimes");
				saveFileClickTimes = getTimes(root,"saveFileClickTimes");
				wechatTimes = getTimes(root,"wechatClickTimes");
				catTimes = getTimes(root,"catButtonClickTimes");
				cowTimes = getTimes(root,"cowButtonClickTimes");
				fastTimes = getTimes(root,"fastButtonClickTimes");
				normalTimes = getTimes(root,"normalButtonClickTimes");
				slowTimes = getTimes(root,"slowButtonClickTimes");
				echoTimes = getTimes(root,"echoButtonClickTimes");
				horribleTimes = getTimes(root,"horribleButtonClickTimes");
				stormTimes = getTimes(root,"stormButtonClickTimes");
			}
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
		}
	}

	private int getTimes(Element root,String strTag){
		int times = 0;
		// getElementsByTagName searches all descendants, so tags nested under recordTime,
		// shareButton or tabButton are found from the root.
		NodeList tNodelist = root.getElementsByTagName(strTag);
		// If a tag occurs more than once, the last one wins; no match leaves 0.
		for (int i = 0; i < tNodelist.getLength(); i++) {
			Node nd = tNodelist.item(i);
			String strTemp = nd.getTextContent();
			if(strTemp != null)
			{
				// Text that is not an integer throws NumberFormatException, which ReadXML does not
				// catch, so it propagates out of init.
				times = Integer.valueOf(strTemp);
			}			
		}
		Log.i(strTag,times+"");
		return times;
	}

	public void SaveInfo() {

	}

	/**
	 * Overwrites today's file with all current counters; a missing folder gives
	 * FileNotFoundException, which is only logged.
	 */
	public void save() {
		try {
			FileOutputStream output = new FileOutputStream(FILE_PATH + getDate()
					+ ".xml");
			try {
				output.write(writeXml().getBytes());
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("xml", "save xml error");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("xml", "save xml error");
		}
	}

	private void report() {
		getReportFileList();
		for (String strPath : filePathList) {
			// Today's file is left in place, since save may still rewrite it during the day.
			if(!strPath.endsWith(getDate()+".xml")){
				reportThread thread = new reportThread(strPath);		
				thread.start();
			}			
		}
		new reportThread(FILE_PATH);
	}

	private void getReportFileList() {
		// Lists the parent folder; the prefix test keeps only paths that start with FILE_PATH.
		File f = new File("/sdcard/Wechat Voice/");
		File[] file = f.listFiles();
		// listFiles returns null when the folder is missing or unreadable, and then nothing is
		// reported.
		if (file == null || file.length <= 0) {
			return;
		}
		for (File ff : file) {
			if (ff.getPath().startsWith(FILE_PATH)) {
				filePathList.add(ff.getPath());
			}
		}
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1. Parts are not zero-padded, so month 3 and day 7
	 * give "-3-7", and the same day always yields the same string.
	 */
	private String getDate() {
		Calendar c = Calendar.getInstance();
		String strDate = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
				+ "-" + c.get(Calendar.DATE);
		return strDate;
	}

	/**
	 * Builds the XML in memory in the layout ReadXML expects; several values are fixed strings
	 * rather than counters.
	 */
	private String writeXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			// <?xml version='1.0' encoding='UTF-8' standalone='yes' ?>
			serializer.startDocument("UTF-8", true);

			// <root>
			serializer.startTag("", "root");

			// <date>
			serializer.startTag("", "date");
			serializer.text(getDate());
			serializer.endTag("", "date");

			// <uniqueInfo>
			serializer.startTag("", "uniqueInfo");
			serializer.text("2312312");
			serializer.endTag("", "uniqueInfo");

			// <appVersion>
			serializer.startTag("", "appVersion");
			serializer.text("1.0");
			serializer.endTag("", "appVersion");

			// <deviceInfo>
			serializer.startTag("", "deviceInfo");
			serializer.text("android");
			serializer.endTag("", "deviceInfo");

			// <needGuide>
			serializer.startTag("", "needGuide");
			serializer.text("no");
			serializer.endTag("", "needGuide");

			// <recordButtonClickTimes>
			serializer.startTag("","recordButtonClickTimes");
			serializer.text(recordTimes+"");
			serializer.endTag("","recordButtonClickTimes");

			// <recordTime>
			serializer.startTag("","recordTime");
			if(recordTimes > 0){
				// The guard avoids division by zero; with no records, the previous average is
				// written unchanged.
				avgRecordTime = totalRecordTime / recordTimes;
			}
			serializer.startTag("","avgTime");
			serializer.text(avgRecordTime+"");
			serializer.endTag("","avgTime");
			serializer.startTag("","maxTime");
			serializer.text(maxRecordTime+"");
			serializer.endTag("","maxTime");
			serializer.startTag("","minTime");
			serializer.text(minRecordTime+"");
			serializer.endTag("","minTime");
			serializer.endTag("","recordTime");

			// <shareButton>
			serializer.startTag("","shareButton");
			serializer.startTag("","emailClickTimes");
			serializer.text(mailTimes+"");
			serializer.endTag("","emailClickTimes");
			serializer.startTag("","facebookClickTimes");
			serializer.text(facebookTimes+"");
			serializer.endTag("","facebookClickTimes");
			serializer.startTag("","saveFileClickTimes");
			serializer.text(saveFileClickTimes+"");
			serializer.endTag("","saveFileClickTimes");
			serializer.startTag("","wechatClickTimes");
			serializer.text(wechatTimes+"");
			serializer.endTag("","wechatClickTimes");
			serializer.endTag("","shareButton");

			// <systemVersion>
			serializer.startTag("","systemVersion");
			serializer.text("2.2");
			serializer.endTag("","systemVersion");

			// <tabButton>
			serializer.startTag("","tabButton");
			serializer.startTag("","catButtonClickTimes");
			serializer.text(catTimes+"");
			serializer.endTag("","catButtonClickTimes");
			serializer.startTag("","cowButtonClickTimes");
			serializer.text(cowTimes+"");
			serializer.endTag("","cowButtonClickTimes");
			serializer.startTag("","fastButtonClickTimes");
			serializer.text(fastTimes+"");
			serializer.endTag("","fastButtonClickTimes");
			serializer.startTag("","normalButtonClickTimes");
			serializer.text(normalTimes+"");
			serializer.endTag("","normalButtonClickTimes");
			serializer.startTag("","slowButtonClickTimes");
			serializer.text(slowTimes+"");
			serializer.endTag("","slowButtonClickTimes");
			serializer.startTag("","echoButtonClickTimes");
			serializer.text(echoTimes+"");
			serializer.endTag("","echoButtonClickTimes");
			serializer.startTag("","horribleButtonClickTimes");
			serializer.text(horribleTimes+"");
			serializer.endTag("","horribleButtonClickTimes");
			serializer.startTag("","stormButtonClickTimes");
			serializer.text(stormTimes+"");
			serializer.endTag("","stormButtonClickTimes");			
			serializer.endTag("","tabButton");

			// </root>
			serializer.endTag("", "root");

			serializer.endDocument();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If serialization throws, whatever was written before the failure is returned.
		return writer.toString();
	}

	/**
	 * One instance uploads one file; run calls post and ignores its result.
	 */
	class reportThread extends Thread {
		String multipart_form_data = "multipart/form-data";
		String twoHyphens = "--";
		/**
		 * The request's Content-Type names this boundary, each part starts with -- plus it, and
		 * the body ends with -- plus it plus --.
		 */
		String boundary = "****************fD4fH3gL0hK7aI6";
		String lineEnd = System.getProperty("line.separator");// 换行字符串
		String mFilePath;

		public reportThread(String strFilePath) {
			mFilePath = strFilePath;
		}

		public void run() {
			File file = new File(mFilePath);
			post(REPORT_URL, file);
		}

		/**
		 * Writes one file part: delimiter, Content-Disposition with the file name, Content-Type, a
		 * blank line, the file bytes and a line end. The bytes come from mFilePath, the same path
		 * that run used to build file.
		 */
		private void addContent(File file, DataOutputStream output) throws IOException {
			StringBuilder split = new StringBuilder();
			split.append(twoHyphens + boundary + lineEnd);// 分隔线
			split.append("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"" + lineEnd);
			split.append("Content-Type: xml" + lineEnd);
			split.append(lineEnd);
			// An IOException goes to post's catch: the file stays for the next init.
			FileInputStream in = new FileInputStream(mFilePath);
			int len = in.available();
			// Each thread reads into its own buffer. An empty file gives an empty one.
			byte[] dataBuffer = new byte[len];
			// Skips the read for a zero-length file, so its part has an empty body.
			if (len > 0) {
				in.read(dataBuffer, 0, len);
			}
			in.close();
			output.writeBytes(split.toString());
			output.write(dataBuffer, 0, dataBuffer.length);
			output.writeBytes(lineEnd);// 写内容后的换行

		}

		private void addFormField(File file, DataOutputStream output) {
			StringBuilder sb = new StringBuilder();
			sb.append(twoHyphens + boundary + lineEnd);// 分隔线
			sb.append("Content-Disposition: form-data; name=\"file\""
					+ lineEnd);// name是post中传参的key
			sb.append(lineEnd);// 参数name后要空一行
			try {
				output.writeBytes(sb.toString());// 写参数名后输出一行
			} catch (IOException e) {
				throw new RuntimeException(e);// 转RuntimeException
			}
		}

		public String post(String actionUrl, File files) {
			HttpURLConnection conn = null;
			DataOutputStream output = null;
			BufferedReader input = null;
			try {
				URL url = new URL(actionUrl);
				conn = (HttpURLConnection) url.openConnection(); // 创建HttpURLConnection对象
				// Connect timeout of 2 × 60 × 1000 = 120000 ms; no read timeout is set.
				conn.setConnectTimeout(2 * 60 * 1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestMethod("POST"); // 设置使用POST方式提交HTTP请求
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setRequestProperty("Content-Type",
						multipart_form_data + "; boundary=" + boundary); // 设置multipart的Content-Type及分隔线
				// Method and headers must be set before this, since HttpURLConnection rejects such
				// changes once connected.
				conn.connect(); // 发送请求
				// Define the XML file to upload

				output = new DataOutputStream(conn.getOutputStream());
				addContent(files, output);

				output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd); // 参数输出结束
				output.flush();
				// getResponseCode completes the request and blocks until the status arrives.
				int tCode = conn.getResponseCode();
				if (tCode == HttpURLConnection.HTTP_OK) {
					String rp_line;
					StringBuilder sb = new StringBuilder();
					// The file is deleted as soon as the status is 200, before the body is read,
					// so a later read error still leaves it deleted.
					files.delete();
					Log.i("xml", "sucess");
					input = new BufferedReader(new InputStreamReader(
							conn.getInputStream()));

					while ((rp_line = input.readLine()) != null) {
						sb.append(rp_line + lineEnd);
					}
					Log.i("xml", sb.toString());
					// The finally block still runs, closing the streams and disconnecting before
					// the body is returned.
					return sb.toString();
				}

			} catch (IOException e) {
				e.printStackTrace();
				Log.e("report", "network error");
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e1) {
					// A close failure is only logged, as a failed send is.
					e1.printStackTrace();
				}
				if (conn != null) {
					conn.disconnect();// 中断连接
				}
			}
			// Reached on any non-200 status or IOException; the file is kept for the next init.
			return null;
		}
	}
}

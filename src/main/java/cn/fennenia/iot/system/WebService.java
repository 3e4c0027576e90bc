/*
 * Posts form-encoded parameters to the cloud endpoint on a new thread, parses the XML reply into a
 * Result, and hands it back on the main looper. Call setweb and setMethod before request: request
 * captures the current listener and method, so changing them later does not affect a request
 * already sent. deliver chooses the callback from the method name and the error code. A caught
 * I/O, parse or number failure ends as OnResult(method, NO_ANSWER).
 */
package cn.fennenia.iot.system;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 云端Web接口（iot.ashx）客户端：setweb(listener)、setMethod(name)、request(params)，
 * 请求在后台线程进行，结果在主线程回调WebListener。
 *
 * 通信格式（stubs/web 的HTTP替身按此实现）：
 * <pre>
 * 请求: POST http://api.vendor.example/iot.ashx?method=&lt;M&gt;
 *       Content-Type: application/x-www-form-urlencoded; charset=UTF-8
 *       正文: 调用者的全部参数，UTF-8 URL编码，k1=v1&amp;k2=v2…
 * 应答: HTTP 200，UTF-8 XML：
 *       &lt;result&gt;
 *         &lt;error&gt;0&lt;/error&gt;          结果码，0成功
 *         &lt;suffix&gt;…&lt;/suffix&gt;        可选，接在方法名后交给OnResult：
 *                                  GetACTBindJid用"-"连接（"GetACTBindJid-&lt;设备jid&gt;"），
 *                                  其他用"_"（"UserState_&lt;等待秒数&gt;"、"RegMobileUser_&lt;新帐号&gt;"）
 *         &lt;mode&gt;1&lt;/mode&gt;            UserState：单点登录模式
 *         &lt;jid&gt;system&lt;/jid&gt;…        GetFromList、Blacklist：jid列表（不带域名），按顺序
 *         &lt;subuser&gt;u2&lt;/subuser&gt;…    DevSubGet：子用户列表
 *       &lt;/result&gt;
 * </pre>
 * 回调：
 * <ul>
 * <li>error为0：UserState → OnWebUserState(mode，无mode时为-1)；DevSubGet → OnWebEmpower([{subuser:名称}…])；
 *     GetFromList、Blacklist → OnWebJids(方法名, jids)；其他方法 → OnResult(方法名[+suffix], 0)</li>
 * <li>error非0：OnResult(方法名[+suffix], error)</li>
 * <li>无应答、非200或应答无法解析：OnResult(方法名, -1)</li>
 * </ul>
 */
public class WebService {
	private static final String iotApiUrl = "http://api.vendor.example/iot.ashx";
	// 无应答时交给OnResult的结果码
	public static final int NO_ANSWER = -1;

	private WebListener listener;
	private String method;
	/**
	 * Bound to the main looper, so deliver runs on the UI thread whichever thread called request.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public WebService() {
	}

	public void setweb(WebListener listener) {
		this.listener = listener;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void request(HashMap<String, String> params) {
		// These values are captured before the thread starts, so the same WebService can be set up
		// for the next call while this one is in flight.
		final WebListener l = listener;
		final String m = method;
		final String body = encode(params);
		new Thread() {
			@Override
			public void run() {
				Result result = null;
				try {
					// post returns null when the reply has no error element; a caught exception
					// also leaves result null, and deliver reports both as NO_ANSWER.
					result = post(m, body);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				final Result r = result;
				// The post runs even when result is null, so a caught failure still produces a
				// callback.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(l, m, r);
					}
				});
			}
		}.start();
	}

	private static String encode(HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				// Null values are sent as empty strings, and keys and values are URL-encoded, e.g.
				// {user=a b} → user=a+b. Pairs come out in HashMap iteration order.
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	private static Result post(String method, String body) throws IOException, XmlPullParserException {
		// The method name travels encoded in the query string, while the parameters travel in the
		// body.
		URL url = new URL(iotApiUrl + "?method=" + URLEncoder.encode(method, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		byte[] data = body.getBytes("UTF-8");
		// Content-Length is set from the UTF-8 byte count, not the character count, so text with
		// multibyte characters is sized correctly.
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(data);
		} finally {
			out.close();
		}
		// For a non-success status getInputStream throws IOException, which request treats as no
		// answer.
		InputStream in = conn.getInputStream();
		try {
			return parse(in);
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	private static Result parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		Result result = new Result();
		boolean hasError = false;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("error".equals(name)) {
					// trim allows whitespace around the number; text that is not a number throws
					// NumberFormatException, which request also catches.
					result.error = Integer.parseInt(parser.nextText().trim());
					hasError = true;
				} else if ("suffix".equals(name)) {
					result.suffix = parser.nextText().trim();
				} else if ("mode".equals(name)) {
					result.mode = Integer.parseInt(parser.nextText().trim());
				} else if ("jid".equals(name)) {
					// jid and subuser elements add up in document order; a repeated error, suffix
					// or mode keeps only its last value.
					result.jids.add(parser.nextText().trim());
				} else if ("subuser".equals(name)) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("subuser", parser.nextText().trim());
					result.subusers.add(map);
				}
			}
			eventType = parser.next();
		}
		// 没有结果码的应答视为无法解析
		return hasError ? result : null;
	}

	private static void deliver(WebListener l, String method, Result r) {
		if (r == null) {
			// NO_ANSWER is sent under the bare method name, since no suffix was read.
			l.OnResult(method, NO_ANSWER);
			return;
		}
		// The special callbacks fire only on success. A failed UserState, DevSubGet, GetFromList
		// or Blacklist falls through to OnResult with its error code.
		if (r.error == 0) {
			if (method.equals("UserState")) {
				// mode is still -1 if the reply had no mode element.
				l.OnWebUserState(r.mode);
				return;
			} else if (method.equals("DevSubGet")) {
				l.OnWebEmpower(r.subusers);
				return;
			} else if (method.equals("GetFromList") || method.equals("Blacklist")) {
				l.OnWebJids(method, r.jids);
				return;
			}
		}
		String name = method;
		if (r.suffix != null && !r.suffix.equals("")) {
			// Example: GetACTBindJid with suffix d1 → "GetACTBindJid-d1"; UserState failing with
			// suffix 30 → "UserState_30".
			name = method + (method.equals("GetACTBindJid") ? "-" : "_") + r.suffix;
		}
		l.OnResult(name, r.error);
	}

	// 一次应答的内容
	private static class Result {
		int error;
		String suffix;
		/**
		 * -1 stands for a reply with no mode element.
		 */
		int mode = -1;
		List<String> jids = new ArrayList<String>();
		List<HashMap<String, String>> subusers = new ArrayList<HashMap<String, String>>();
	}
}

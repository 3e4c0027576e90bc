/*
 * Opens a GET connection with fixed timeouts and returns the body stream; the connection stays
 * open for the caller to read and close.
 */
package cn.fennenia.iot.system;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET，返回应答的输入流（由调用者关闭）
 */
public class HttpHelper {

	public static InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Read timeout 10 s and connect timeout 15 s; going past either raises an IOException, and
		// so does a non-2xx status when getInputStream is called.
		conn.setReadTimeout(10000);
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		return conn.getInputStream();
	}
}

/*
 * Requests the controller JID list for one account from the IoT web service and keeps the parsed
 * GSIOTAPI. Credentials are fixed when the shared instance is first built; queryIotJid signs the
 * request, downloads it, parses the XML and caches the result for getapi.
 */
package cn.fennenia.iot.system;

import android.content.Context;

import cn.fennenia.iot.util.GSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class GetAPI {
    private static final String iotApiUrl = "http://api.vendor.example/iot.ashx";
    private static GetAPI _instance = null;
    private String username = "";
    private String password = "";
    private GSIOTAPI api = null;

    public GetAPI(String u, String p) {
        username = u;
        password = p;
    }

    public static GetAPI getInstance() {
        return _instance;
    }
    /**
     * Only the first call creates the instance; later calls ignore their arguments, and
     * getInstance returns null until this has run.
     */
    public static GetAPI buildInstance(String u, String p) {
        if (_instance == null) {
            _instance = new GetAPI(u, p);
        }
        return _instance;
    }

    public GSIOTAPI queryIotJid(Context context) throws IOException, XmlPullParserException {
        HashMap<String, String> resultHashMap = GSUtil.getSign("getjid", username, password, null, null);

        InputStream in = null;
        // Query values come from the map built by GSUtil.getSign, and every space is stripped from
        // the finished URL before the download.
        String url = iotApiUrl + "?method=" + resultHashMap.get("method") + "&ts=" + resultHashMap.get("ts") +
                "&rv=" + resultHashMap.get("rv") + "&v=" + resultHashMap.get("v") +
                "&user=" + resultHashMap.get("user") + "&sign=" + resultHashMap.get("sign");
        GSIOTAPIXmlParser parser = new GSIOTAPIXmlParser();
        try {
            in = HttpHelper.downloadUrl(GSUtil.removeAllSpace(url));
            api = parser.parse(in);
        } catch (Exception ex) {
            // XML and I/O errors are rethrown unchanged and any other exception is wrapped in an
            // IOException, so callers handle only the two declared types.
            if (ex instanceof XmlPullParserException) {
                throw (XmlPullParserException) ex;
            }
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return api;
    }

    public GSIOTAPI getapi() {
        return api;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

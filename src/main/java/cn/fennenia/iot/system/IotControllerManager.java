/*
 * Runs the same signed JID query as GetAPI but takes the credentials on each call, keeping only
 * the last parsed GSIOTAPI for getapi.
 */
package cn.fennenia.iot.system;

import android.content.Context;

import cn.fennenia.iot.util.GSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class IotControllerManager {
    private static final String iotApiUrl = "http://api.vendor.example/iot.ashx";
    /**
     * Null until a query succeeds; a failing query leaves the previous result in place.
     */
    private GSIOTAPI api = null;

    public GSIOTAPI queryIotJid(Context context, String username, String password) throws IOException, XmlPullParserException {
        HashMap<String, String> resultHashMap = GSUtil.getSign("getjid", username, password, null, null);

        InputStream in = null;
        String url = iotApiUrl + "?method=" + resultHashMap.get("method") + "&ts=" + resultHashMap.get("ts") +
                "&rv=" + resultHashMap.get("rv") + "&v=" + resultHashMap.get("v") +
                "&user=" + resultHashMap.get("user") + "&sign=" + resultHashMap.get("sign");
        GSIOTAPIXmlParser parser = new GSIOTAPIXmlParser();
        // Unlike GetAPI, exceptions from the download or the parser pass through unwrapped; the
        // finally block still closes the stream.
        try {
            in = HttpHelper.downloadUrl(GSUtil.removeAllSpace(url));
            api = parser.parse(in);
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
}

// Stand-in for the Taobao/Aliyun "anet" network SDK (anet.channel, not served by any registry):
// anet.channel.util.ALog, its logger (obfuscated names kept).
package anet.channel.util;

import android.util.Log;

/**
 * Logs under the tag "anet": a(level) tells whether a level is printed (D and above), a = debug,
 * c = info, b = error with a throwable. seq is the session sequence, or null.
 */
public class ALog {

	private static final String TAG = "anet";

	public enum Level {
		V, D, I, W, E
	}

	public static boolean a(Level level) {
		return level.ordinal() >= Level.D.ordinal();
	}

	public static void a(String msg, String seq) {
		Log.d(TAG, text(msg, seq));
	}

	public static void b(String msg, String seq, Throwable t) {
		Log.e(TAG, text(msg, seq), t);
	}

	public static void c(String msg, String seq) {
		Log.i(TAG, text(msg, seq));
	}

	private static String text(String msg, String seq) {
		return seq == null ? msg : "[seq:" + seq + "]" + msg;
	}
}

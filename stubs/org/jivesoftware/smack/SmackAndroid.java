// Stand-in for asmack's org.jivesoftware.smack.SmackAndroid (asmack is not served by any registry; the
// served Smack 3.2.1 has no such class).
package org.jivesoftware.smack;

import android.content.Context;

/**
 * Android set-up of Smack. Smack 3.2.1 needs none (its DNS look-up runs as it is), so init only
 * hands out the one instance and onDestroy releases it.
 */
public class SmackAndroid {

	private static SmackAndroid sSmackAndroid;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context ctx) {
		if (sSmackAndroid == null) {
			sSmackAndroid = new SmackAndroid();
		}
		return sSmackAndroid;
	}

	public void onDestroy() {
		synchronized (SmackAndroid.class) {
			if (sSmackAndroid == this) {
				sSmackAndroid = null;
			}
		}
	}
}

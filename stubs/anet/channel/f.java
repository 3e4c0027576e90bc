// Stand-in for the Taobao/Aliyun "anet" network SDK (anet.channel, not served by any registry):
// anet.channel.f, the session centre that the heartbeat alarm pings (obfuscated name kept).
package anet.channel;

import anet.channel.util.ALog;

/**
 * Singleton told by HeartbeatManager.Receiver that a heartbeat is due. It holds no network sessions,
 * so a ping is only logged.
 */
public class f {

	private static final f INSTANCE = new f();

	public static f a() {
		return INSTANCE;
	}

	public void onPing() {
		ALog.a("[onPing]", null);
	}
}

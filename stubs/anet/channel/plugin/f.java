// Stand-in for the Taobao/Aliyun "anet" network SDK (anet.channel, not served by any registry):
// anet.channel.plugin.f, the plugin registry (obfuscated name kept).
package anet.channel.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Plugin name -> plugin class; g makes one instance of each. Nothing is registered here.
 */
public final class f {

	public static Map<String, Class<? extends anet.channel.b.a>> a = new HashMap<String, Class<? extends anet.channel.b.a>>();
}

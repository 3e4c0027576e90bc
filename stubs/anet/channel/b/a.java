// Stand-in for the Taobao/Aliyun "anet" network SDK (anet.channel, not served by any registry):
// anet.channel.b.a, the plugin type (obfuscated name kept).
package anet.channel.b;

/**
 * A plugin that anet.channel.plugin.g instantiates from the registry anet.channel.plugin.f.a.
 */
public interface a {
}

/*
 * Builds the plugin map on the first a() call using a holder class, so the JVM runs the static
 * initializer once even under concurrent calls.
 */
package anet.channel.plugin;

import anet.channel.util.ALog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one instance of every plugin class registered in {@code f.a}, keyed by name.
 */
public final class g {

	private ConcurrentHashMap<String, anet.channel.b.a> plugins;
	
	private g(){
		plugins = new ConcurrentHashMap<String, anet.channel.b.a>();
	}
	
	public static g a(){
		return Holder.instance;
	}
	
	private static final class Holder {
		static g instance;
		static {
			instance = new g();
			for(Map.Entry<String, Class<? extends anet.channel.b.a>> entry : f.a.entrySet()){
				try {
					// newInstance needs an accessible no-argument constructor. On failure the
					// entry is logged and left out, so a(type) returns null for that name.
					anet.channel.b.a plugin = entry.getValue().newInstance();
					instance.plugins.put(entry.getKey(), plugin);
				} catch (Exception e) {
					ALog.b("instantiate plugin failed.", null, e);
				}
			}
		}
	}
	
	/**
	 * The cast is unchecked: asking for the wrong T fails with ClassCastException where the caller
	 * assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public final <T extends anet.channel.b.a> T a(String type){
		return (T)plugins.get(type);
	}
}

package anet.channel.plugin;

import anet.channel.util.ALog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one instance of every plugin class registered in {@code f.a}, keyed by name.
 */
public final class g {

	private ConcurrentHashMap<String, anet.channel.b.a> a_4;
	
	private g(){
		a_4 = new ConcurrentHashMap<String, anet.channel.b.a>();
	}
	
	public static g a(){
		return a.a;
	}
	
	/**
	 * Holder class: the JVM initializes it only on the first call to a(), once and thread-safely,
	 * so the map is filled before any caller reads it.
	 */
	private static final class a {
		static g a;
		static {
			a = new g();
			for(Map.Entry<String, Class<? extends anet.channel.b.a>> entry : f.a.entrySet()){
				try {
					anet.channel.b.a plugin = entry.getValue().newInstance();
					a.a_4.put(entry.getKey(), plugin);
				} catch (Exception e) {
					// A class that fails to instantiate is logged and left out, so a(type) returns
					// null for that name.
					ALog.b("instantiate plugin failed.", null, e);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public final <T extends anet.channel.b.a> T a(String type){
		// Unchecked cast: the result is null for an unknown type, and a wrong T fails with
		// ClassCastException at the caller's assignment.
		T res = (T)a_4.get(type);
		return res;
	}
}

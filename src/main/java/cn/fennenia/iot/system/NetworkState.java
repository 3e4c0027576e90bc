/*
 * Integer codes for the kind of connection: none 0, WIFI 1, THREEG 2, GPRS 3.
 */
package cn.fennenia.iot.system;

public class NetworkState {
	//无网络
	public static final int NONE = 0;
	//连接WIFI网络
	public static final int WIFI = 1;
	//连接3G网络
	public static final int THREEG = 2;
	//连接GPRS网络
	public static final int GPRS = 3;
}

/*
 * Singleton that sends one UDP datagram per sendStr call on a new thread and waits for a single
 * reply, up to the timeout. The reply bytes become a lowercase hex string through
 * FormatConversionUtil. Any IOException, including the receive timeout, gives "timeout". The
 * result is posted to the main looper and handed to whichever listener is set at that moment.
 * createConnector must run before sendStr, because host, port and timeout come from fields.
 */
package cn.fennenia.iot.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 配网用的UDP客户端（单例）：向网关发一个包，等一个应答。应答以小写十六进制字符串交给
 * ConnectLinstener，超时或出错时交"timeout"；回调在主线程。
 * 目标地址可由系统属性 iot.udp.host / iot.udp.port 改掉（运行和测试时指向127.0.0.1），
 * 没有设置时用调用方给的地址。
 */
public class UdpClientConnector {

	private static UdpClientConnector _instance = null;

	private String host;
	private int port;
	private int timeout;
	private ConnectLinstener mListener;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface ConnectLinstener {
		void onReceiveData(String data);
	}

	public static UdpClientConnector getInstance() {
		if (_instance == null) {
			_instance = new UdpClientConnector();
		}
		return _instance;
	}

	public void setOnConnectLinstener(ConnectLinstener listener) {
		mListener = listener;
	}

	/** 记下目标地址和等待应答的毫秒数 */
	public void createConnector(String ip, int port, int timeoutMs) {
		this.host = System.getProperty("iot.udp.host", ip);
		// Integer.getInteger falls back to the given port when the property is missing or not a
		// valid integer.
		this.port = Integer.getInteger("iot.udp.port", port);
		this.timeout = timeoutMs;
	}

	/** 在后台线程发送并等待应答 */
	public void sendStr(final byte[] data) {
		// Copied before the thread starts, so a later createConnector does not change a send
		// already under way.
		final String toHost = host;
		final int toPort = port;
		final int waitMs = timeout;
		new Thread() {
			@Override
			public void run() {
				String result;
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					// A timeout of 0 makes receive wait with no limit.
					socket.setSoTimeout(waitMs);
					InetAddress address = InetAddress.getByName(toHost);
					socket.send(new DatagramPacket(data, data.length, address, toPort));
					// A reply longer than 1024 bytes is cut to the buffer size.
					byte[] buffer = new byte[1024];
					DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
					socket.receive(reply);
					// Only the received length is converted, not the whole buffer.
					result = FormatConversionUtil.bytesToHexString(reply.getData(), reply.getLength());
				} catch (IOException e) {
					// 超时和网络错误都按超时处理
					e.printStackTrace();
					result = "timeout";
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				final String text = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The listener is read at delivery time; if none is set, the result is
						// dropped.
						if (mListener != null) {
							mListener.onReceiveData(text);
						}
					}
				});
			}
		}.start();
	}
}

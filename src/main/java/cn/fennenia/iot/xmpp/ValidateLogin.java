/*
 * Manages one XMPP connection for an IoT client and turns its events into integer state codes for
 * an IXmppMessage handler. The constructor builds a TLS connection configuration, registers IQ
 * providers and adds packet listeners. Connect and Login do their network work on background
 * threads and report through OnConnectResult. Incoming IQs are parsed into typed extensions and
 * passed to handler callbacks, and discovery and device requests go out through sendPacket. After
 * a successful login, a Handler-posted runnable sends an available presence every 90 seconds.
 */
package cn.fennenia.iot.xmpp;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import cn.fennenia.iot.handler.IXmppMessage;
import cn.fennenia.iot.system.SystemManager;
import cn.fennenia.iot.xmpp.extension.InfoDiscoExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceControlExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceEventExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceInfoExtension;
import cn.fennenia.iot.xmpp.extension.IotResultExtension;
import cn.fennenia.iot.xmpp.provider.IotDeviceControlProvider;
import cn.fennenia.iot.xmpp.provider.IotDeviceHeartBeatProvider;
import cn.fennenia.iot.xmpp.provider.IotDeviceInfosPrivoder;
import cn.fennenia.iot.xmpp.provider.IotDevicesProvider;
import cn.fennenia.iot.xmpp.provider.IotResultProvider;
import cn.fennenia.iot.xmpp.provider.IotUpdateProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;

public class ValidateLogin implements ConnectionListener, PacketListener {

	private static final String serverUrl = "iot.example";
	/**
	 * Gets "_" plus SystemManager.GUID() appended in the constructor and is used as the login
	 * resource.
	 */
	private String xmppRes = "android";

	private GSXmppConnection xmppCon;
	/**
	 * Values assigned in this class: -1 closed, 0 connected, 1 logged in, 2 auth rejected, 3
	 * reconnected, -2 connect or login error, -3 closed on error, -4 reconnection failed.
	 */
	private int connectstate;
	/**
	 * Set to 0 when idle or logged out, 1 once SetUser stores credentials, and 2 after a
	 * successful login.
	 */
	private int loginState;
	/**
	 * Lets connectionClosed tell a Logout-driven close from any other close; the flag is cleared
	 * there.
	 */
	private boolean islogout = false;
	private String mjid;
	private String mPassword;
	private IXmppMessage _handler;

	public ValidateLogin(IXmppMessage handler, Context context) {
		_handler = handler;

		ConnectionConfiguration config = new ConnectionConfiguration(serverUrl,
				5222);

		// This path is used only on the pre-4.0 branch below, where a BKS file is the trust store.
		String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
		if (trustStorePath == null)
			trustStorePath = System.getProperty("java.home") + File.separator
					+ "etc" + File.separator + "security" + File.separator
					+ "cacerts.bks";

		// On API 14 and later, the platform AndroidCAStore is used with no path or password.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// 4.0
			config.setTruststoreType("AndroidCAStore");
			config.setTruststorePassword(null);
			config.setTruststorePath(null);
		} else {
			config.setTruststoreType("BKS");
			config.setTruststorePath(trustStorePath);
		}

		config.setCompressionEnabled(false);
		config.setSelfSignedCertificateEnabled(false);
		config.setSASLAuthenticationEnabled(false);
		config.setExpiredCertificatesCheckEnabled(true);
		config.setNotMatchingDomainCheckEnabled(true);
		config.setVerifyChainEnabled(true);

		config.setVerifyRootCAEnabled(true);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

		config.setDebuggerEnabled(true);
		// Smack's automatic reconnection is off, so a dropped link needs a new Connect or Login.
		config.setReconnectionAllowed(false);
		xmppRes += "_" + SystemManager.GUID();

		xmppCon = new GSXmppConnection(config);

		connectstate = -1;
		loginState = 0;
		// Providers must be registered before packets arrive, so that IQs are parsed into the
		// extension classes processPacket checks with instanceof.
		addProvider();
		registerPacketListener();

	}

	/**
	 * Does nothing if already connected. The blocking connect runs off the caller's thread, and
	 * the connection listener is added only after a successful connect. The handler receives 0 or
	 * -2.
	 */
	public void Connect() {
		if (!xmppCon.isConnected()) {
			Thread t = new Thread() {
				public void run() {
					try {
						xmppCon.connect();
						xmppCon.addConnectionListener(ValidateLogin.this);
						connectstate = 0;

					} catch (XMPPException e) {
						Log.i("Connect", "connect error");
						connectstate = -2;
					}
					_handler.OnConnectResult(connectstate);
					
				}
			};

			t.start();
		}
	}

	public void SetUser(String userid, String password) {
		this.mjid = userid;
		this.mPassword = password;
		loginState = 1;
	}

	public int getLoginState() {
		return this.loginState;
	}

	/**
	 * Returns silently, with no callback, if either credential is null or empty.
	 */
	public void Login() {

		if (mjid == null || mjid.length() == 0 || mPassword == null
				|| mPassword.length() == 0) {
			return;
		}
		// Listeners are added again when the connection reports none.
		if (!xmppCon.hasPacketListener())
			registerPacketListener();

		loginthread t = new loginthread();
		t.start();
	}

	/**
	 * islogout must be set before the asynchronous disconnect so that connectionClosed skips a
	 * second Close. The presence timer is cancelled.
	 */
	public void Logout() {
		islogout = true;
		Close();
		loginState = 0;
		handler.removeCallbacks(runnable);
	}

	/**
	 * The disconnect runs on a new thread; logoutthread checks for null because distroy clears
	 * xmppCon.
	 */
	public void Close() {
		new Thread(new logoutthread()).start();
	}

	/**
	 * After this, xmppCon is null, so only Close may still be called.
	 */
	public void distroy() {
		handler.removeCallbacks(runnable);
		xmppCon.removeConnectionListener(this);
		xmppCon.removePacketListener(this);
		xmppCon = null;

	}

	/**
	 * Providers are keyed by element name plus namespace. The six custom ones share the element
	 * "gsiot" and differ only by namespace.
	 */
	private void addProvider() {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info",
				new DiscoverInfoProvider());

		pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/iot",
				new IotDevicesProvider());
		pm.addIQProvider("gsiot",
				"http://www.gswww.cn/protocol/device#control",
				new IotDeviceControlProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/heartbeat",
				new IotDeviceHeartBeatProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/device#info",
				new IotDeviceInfosPrivoder());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/result",
				new IotResultProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/update",
				new IotUpdateProvider());
	}

	private void registerPacketListener() {
		// The ping listener answers pings, while this object receives every IQ, pings included,
		// which processPacket then skips.
		xmppCon.addPacketListener(new PingPacketListener(),
				new PacketTypeFilter(Ping.class));
		xmppCon.addPacketListener(this, new PacketTypeFilter(IQ.class));
	}

	public int getConntionState() {
		return this.connectstate;
	}

	public boolean isConnected() {

		return xmppCon.isConnected();
	}

	@Override
	public void connectionClosed() {
		connectstate = -1;

		// Any close not caused by Logout also goes through Close. After a Logout, the flag is
		// reset for the next session.
		if (!islogout) {
			Close();
		} else {
			islogout = false;
		}
		_handler.OnConnectResult(connectstate);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// The handler is notified with -3 after an asynchronous disconnect is started.
		connectstate = -3;
		Close();
		_handler.OnConnectResult(connectstate);

	}

	@Override
	public void reconnectingIn(int sec) {

		// Reports the current state unchanged.
		_handler.OnConnectResult(connectstate);

	}

	@Override
	public void reconnectionFailed(Exception e) {
		// Sets -4 without calling the handler.
		connectstate = -4;
		Close();
	}

	@Override
	public void reconnectionSuccessful() {
		// A ping GET is sent to the server before the state is marked 3 and reported.
		Ping iqPing = new Ping();

		iqPing.setType(IQ.Type.GET);
		xmppCon.sendPacket(iqPing);

		connectstate = 3;
		_handler.OnConnectResult(connectstate);
	}

	/**
	 * Removing the listener before disconnect keeps this deliberate drop from reaching
	 * connectionClosed. A fresh connect then precedes login. On success, the state becomes 1,
	 * loginState becomes 2, and the presence timer starts after 90 s. An AUTH error yields 2 and
	 * any other failure yields -2, with one callback at the end.
	 */
	private class loginthread extends Thread {

		@Override
		public void run() {
			try {
				xmppCon.removeConnectionListener(ValidateLogin.this);
				xmppCon.disconnect();
				xmppCon.connect();
				xmppCon.addConnectionListener(ValidateLogin.this);
				connectstate = 0;
				xmppCon.login(mjid, mPassword, xmppRes);
				connectstate = 1;
				loginState = 2;
				handler.postDelayed(runnable, 90000);
			} catch (XMPPException e) {
				if (e.getXMPPError() != null
						&& e.getXMPPError().getType() == XMPPError.Type.AUTH) {
					// auth failed
					connectstate = 2;
				} else {
					Log.i("Login", "connect error" + e.toString());
					connectstate = -2;
				}

			} catch (IllegalStateException ex) {
				Log.e("login", xmppCon.isConnected() + "");
				Log.i("Login", "connect error " + " ex  " + ex.toString());
				connectstate = -2;
			}
			_handler.OnConnectResult(connectstate);

		}

	}

	/**
	 * Created during construction, so it binds to that thread's Looper; the object must be built
	 * on a Looper thread such as the main thread.
	 */
	Handler handler = new Handler();

	// Periodically sends an available presence while connected
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (xmppCon.isConnected()) {
				// Pending copies are removed before re-posting so only one tick stays queued. Once
				// disconnected, the tick stops rescheduling itself.
				handler.removeCallbacks(this);
				Presence p = new Presence(Presence.Type.available);
				p.setPacketID("Presence");
				xmppCon.sendPacket(p);

				handler.postDelayed(this, 90 * 1000);
			}
		};
	};

	private class logoutthread implements Runnable {

		@Override
		public void run() {
			if (xmppCon != null && xmppCon.isConnected()) {
				xmppCon.disconnect();
			}
		}

	}

	class PingPacketListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {

			// Replies with a RESULT ping addressed to the sender.
			Ping iqPing = new Ping();
			iqPing.setType(IQ.Type.RESULT);
			iqPing.setTo(packet.getFrom());
			iqPing.setFrom(xmppCon.getUser());
			xmppCon.sendPacket(iqPing);

		}

	}

	@Override
	public void processPacket(Packet packet) {

		IQ iq = (IQ) packet;
		// GET pings are handled by PingPacketListener. Error IQs are forwarded only for disco
		// requests; all other errors are dropped.
		if (iq.getType() == IQ.Type.GET && iq instanceof Ping) {
			return;
		}
		if (iq.getType() == IQ.Type.ERROR) {
			if (iq instanceof DiscoverInfo) {// 获取用户支持

				XMPPError error = iq.getError();
				_handler.onXmppError(error.getCode(), iq.getPacketID(),
						"http://jabber.org/protocol/disco#info",
						error.getCondition());

			}

			return;
		}
		if (iq instanceof DiscoverInfo) {// 获取用户支持
			DiscoverInfo info = (DiscoverInfo) iq;
			Iterator<DiscoverInfo.Feature> it = info.getFeatures();
			boolean isiot = false;
			boolean issetting = false;
			DiscoverInfo.Feature f;
			// Scanning stops once both features are found. The iot feature is required for the
			// callback, and the setting feature is passed on as a flag.
			while (it.hasNext()) {
				f = it.next();
				if (f.getVar().equals("http://www.gswww.cn/protocol/iot")) {
					isiot = true;
				}
				if (f.getVar().equals("http://www.gswww.cn/protocol/setting")) {
					issetting = true;
				}
				if (isiot && issetting) {
					break;
				}
			}
			if (!isiot) {
				return;
			}
			_handler.OnUserSupportIOT(iq.getFrom(), iq.getPacketID(), issetting);

		} else if (iq instanceof IotDeviceExtension) {

			IotDeviceExtension device = (IotDeviceExtension) iq;
			_handler.OnDeviceReady(iq.getFrom(), iq.getPacketID(),
					(ArrayList) device.getDevices());

		} else if (iq instanceof IotDeviceInfoExtension) {// device info
			IotDeviceInfoExtension info = (IotDeviceInfoExtension) iq;

			_handler.OnDeviceInfo(iq.getFrom(), iq.getPacketID(),
					info.getDevice());

		}

		else if (iq instanceof IotDeviceControlExtension) {
			IotDeviceControlExtension control = (IotDeviceControlExtension) iq;
			_handler.OnDeviceControl(iq.getFrom(), iq.getPacketID(),
					control.getDevice());

		} else if (iq instanceof IotDeviceEventExtension) {

			IotDeviceEventExtension event = (IotDeviceEventExtension) iq;
			_handler.OnDeviceEvent(iq.getFrom(), iq.getPacketID(),
					event.getEvent());

		} else if (iq instanceof IotResultExtension) {

			IotResultExtension result = (IotResultExtension) iq;

			_handler.onResult(iq.getFrom(), iq.getPacketID(), result.result());
			return;
		}

	}

	public void sendDisco(String to, String casid) {
		InfoDiscoExtension ext = new InfoDiscoExtension();
		// casid is both the packet ID and, through its length, the timeout argument; for example
		// "abc" gives ID "abc" and 3.
		sendPacket(to, IQ.Type.GET, ext, casid, casid.length());
	}

	public void getDevices(String to, String casid) {
		IotDeviceExtension device = new IotDeviceExtension();
		sendPacket(to, IQ.Type.GET, device, casid, casid.length());

	}

	@SuppressWarnings("unused")
	private void sendPacket(String to, IQ.Type type, IQ iq, String packetid,
			int timeout) {
		String toJid = to;

		// A bare JID gets the "/gsiot" resource: "dev@host" becomes "dev@host/gsiot", while
		// "dev@host/x" is kept.
		if (toJid.indexOf("/") < 0) {
			toJid += "/gsiot";
		}

		iq.setPacketID(packetid);
		iq.setType(type);
		iq.setTo(toJid);
		iq.setFrom(xmppCon.getUser());
		// When not connected, the packet is dropped without any callback.
		if (xmppCon.isConnected()) {
			xmppCon.sendPacket(iq);
		}
	}
}

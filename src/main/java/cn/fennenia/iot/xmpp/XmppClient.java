/*
 * Maintains one XMPP session for an IoT controller app. It also turns app requests into custom IQ
 * packets and routes the replies back to an IXmppMessage handler. The constructor builds a TLS
 * connection config, registers a parser for each custom namespace, and listens for IQs, Pings and
 * remotely opened chats. Login and logout tasks run on one single-thread executor, so a queued
 * disconnect and the following reconnect run in the order they were submitted. Outgoing requests
 * go through sendIQ, which can record each one in one of three pending lists. processPacket only
 * forwards a reply whose packet ID is still pending, and TimeoutDetection resends or expires
 * whatever stays unanswered.
 */
package cn.fennenia.iot.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.IXmppMessage;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.system.EventInfo;
import cn.fennenia.iot.system.Playback;
import cn.fennenia.iot.system.SystemManager;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.xmpp.extension.IotActBindExtension;
import cn.fennenia.iot.xmpp.extension.IotApplyOwnerExtension;
import cn.fennenia.iot.xmpp.extension.IotAuthorityExtension;
import cn.fennenia.iot.xmpp.extension.IotAuthorityUserExtension;
import cn.fennenia.iot.xmpp.extension.IotChangeExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceControlExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceEventExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceInfoExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceManagerExtension;
import cn.fennenia.iot.xmpp.extension.IotLinkageExtension;
import cn.fennenia.iot.xmpp.extension.IotPreCfgExtension;
import cn.fennenia.iot.xmpp.extension.IotPresetExtension;
import cn.fennenia.iot.xmpp.extension.IotRecordExtension;
import cn.fennenia.iot.xmpp.extension.IotRelationExtension;
import cn.fennenia.iot.xmpp.extension.IotRemoteStudyExtension;
import cn.fennenia.iot.xmpp.extension.IotReportExtension;
import cn.fennenia.iot.xmpp.extension.IotResultExtension;
import cn.fennenia.iot.xmpp.extension.IotShowHideExtension;
import cn.fennenia.iot.xmpp.extension.IotStateExtension;
import cn.fennenia.iot.xmpp.extension.IotSystemSettingExtension;
import cn.fennenia.iot.xmpp.extension.IotTalkExtension;
import cn.fennenia.iot.xmpp.extension.IotTransExtension;
import cn.fennenia.iot.xmpp.extension.IotUpdateExtension;
import cn.fennenia.iot.xmpp.extension.IotVobjExtension;
import cn.fennenia.iot.xmpp.extension.SendIQ;
import cn.fennenia.iot.xmpp.provider.IotActBindProvider;
import cn.fennenia.iot.xmpp.provider.IotApplyOwnerProvider;
import cn.fennenia.iot.xmpp.provider.IotAuthorityProvider;
import cn.fennenia.iot.xmpp.provider.IotAuthorityUserProvider;
import cn.fennenia.iot.xmpp.provider.IotChangeProvider;
import cn.fennenia.iot.xmpp.provider.IotDeviceControlProvider;
import cn.fennenia.iot.xmpp.provider.IotDeviceEventProvider;
import cn.fennenia.iot.xmpp.provider.IotDeviceHeartBeatProvider;
import cn.fennenia.iot.xmpp.provider.IotDeviceInfosPrivoder;
import cn.fennenia.iot.xmpp.provider.IotDeviceManagerProvider;
import cn.fennenia.iot.xmpp.provider.IotDeviceRecordProvider;
import cn.fennenia.iot.xmpp.provider.IotDeviceRelationProvider;
import cn.fennenia.iot.xmpp.provider.IotDevicesProvider;
import cn.fennenia.iot.xmpp.provider.IotLinkageProvider;
import cn.fennenia.iot.xmpp.provider.IotMessageForHelpProvider;
import cn.fennenia.iot.xmpp.provider.IotPreCfgProvider;
import cn.fennenia.iot.xmpp.provider.IotPresetProvider;
import cn.fennenia.iot.xmpp.provider.IotRemoteStudyProvider;
import cn.fennenia.iot.xmpp.provider.IotReportProvider;
import cn.fennenia.iot.xmpp.provider.IotResultProvider;
import cn.fennenia.iot.xmpp.provider.IotShowHideProvider;
import cn.fennenia.iot.xmpp.provider.IotStateProvider;
import cn.fennenia.iot.xmpp.provider.IotSystemSettingProvider;
import cn.fennenia.iot.xmpp.provider.IotTalkProvider;
import cn.fennenia.iot.xmpp.provider.IotTransProvider;
import cn.fennenia.iot.xmpp.provider.IotUpdateProvider;
import cn.fennenia.iot.xmpp.provider.IotVobjProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.litepal.crud.DataSupport;

/**
 * One instance serves as the connection listener, the IQ packet listener, the chat-manager
 * listener and the WebService callback. All four roles share the fields below, so state such as
 * connectstate and mjid is written from Smack's threads, the executor thread and the Handler
 * thread.
 */
public class XmppClient implements ConnectionListener, PacketListener,
		ChatManagerListener,WebListener
{
	// 服务器域名
	private static final String serverUrl = "iot.example";
	/**
	 * Sent as the resource part of the login. setxmppRes appends an underscore and a GUID to the
	 * current value, so calling it twice appends twice.
	 */
	private String xmppRes = "client";

	// 网络句柄
	private GSXmppConnection xmppCon;

	private Context mcontext;
	private IXmppMessage _handler;
	/**
	 * Besides the codes listed at getConntionState, this also takes 3 after
	 * reconnectionSuccessful, -3 after a close on error and -4 after reconnectionFailed.
	 */
	private int connectstate;

	/**
	 * username
	 */
	private String mjid;
	/**
	 * password
	 */
	private String mPassword;

	/**
	 * Written by request_cameraOperate for the "webCamera" order and read by sendIQ, which
	 * addresses that order to this JID plus "/gsiot" instead of the controller.
	 */
	private String webJID;

	/**
	 * 登录状态 0:初始化 1:已设置用户 2:登录成功
	 */
	private int loginState;

	/**
	 * 是否自动登录
	 */
	private boolean islogin = false;

	/**
	 * 需要等待服务器反馈消息请求列表 当收到同id消息 则会将该报文移除被轮询报文
	 */
	private List<SendIQ> iqs_normal = new ArrayList<SendIQ>();

	/**
	 * 需要反复轮询的的id和time 可通过报文代码移除
	 */
	private List<SendIQ> iqs_retain = new ArrayList<SendIQ>();

	/**
	 * 需要忽略服务器返回的消息
	 */
	private List<SendIQ> iqs_ignore = new ArrayList<SendIQ>();

	/**
	 * Holds the "getuserstate" flag that limits how often sendIQ runs the web user-state check,
	 * and the "notification" flag that incoming chat messages set.
	 */
	private SharedPreferences gssetting;
	/**
	 * 开启单线程线程池，防止反复开启和释放线程
	 */
	private ExecutorService singleThreadPool;

	/**
	 * Web service client; its results come back through OnWebUserState and OnResult because the
	 * constructor registers this object with setweb.
	 */
	private WebService wservice;

	public XmppClient(IXmppMessage handler, Context context) {
		_handler = handler;
		mcontext = context;
		// The preference file is opened in mode 0, which is Context.MODE_PRIVATE.
		gssetting = mcontext.getSharedPreferences(
				"gsiot_setting", 0);
		// Resetting the flag at construction means the first sendIQ after startup runs the web
		// user-state query.
		gssetting.edit().putBoolean("getuserstate", false).commit();
		// A single worker thread, so disconnect and login tasks never overlap and run in
		// submission order.
		singleThreadPool = Executors.newSingleThreadExecutor();

		ConnectionConfiguration config = new ConnectionConfiguration(serverUrl,
				5222);

		// This path is only used on the pre-Ice-Cream-Sandwich branch below, where a BKS trust
		// store file is loaded.
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null) {
			path = System.getProperty("java.home") + File.separator + "etc"
					+ File.separator + "security" + File.separator
					+ "cacerts.bks";
		}

		// From API 14 on, the system "AndroidCAStore" keystore is used, which needs neither a file
		// path nor a password.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			config.setTruststoreType("AndroidCAStore");
			config.setTruststorePassword(null);
			config.setTruststorePath(null);
		} else {
			config.setTruststoreType("BKS");
			config.setTruststorePath(path);
		}

		config.setCompressionEnabled(false);
		config.setSelfSignedCertificateEnabled(false);
		config.setSASLAuthenticationEnabled(false);
		// Certificate expiry, host name match, chain and root CA are all checked, and self-signed
		// certificates are refused, so the server must present a certificate the device's trust
		// store accepts.
		config.setExpiredCertificatesCheckEnabled(true);
		config.setNotMatchingDomainCheckEnabled(true);
		config.setVerifyChainEnabled(true);
		config.setVerifyRootCAEnabled(true);

		// 配置ssl通道
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

		// 是否显示信息
		config.setDebuggerEnabled(false);

		// 是否重新连接
		config.setReconnectionAllowed(false);

		// Smack's own reconnection is switched off in the config, so restoring a lost link is left
		// to mrunnable, timeoutRun and loginRunnable in this class.
		xmppCon = new GSXmppConnection(config);
		// -1 means initialised but not connected yet; loginState 0 means no user has been set.
		connectstate = -1;
		loginState = 0;

		// 新建provider
		addProvider();

		// 设置IQ和Ping响应事件
		registerPacketListener();

		// 注册消息
		xmppCon.getChatManager().addChatListener(this);
		// Listeners are registered before any connect, so packets arriving right after login are
		// not missed.
		wservice = new WebService();
		wservice.setweb(this);
	}

	/**
	 * 连接服务器
	 */
	public void Connect() {
		// Opens only the socket and does not log in. The result goes to OnConnectResult as 0 on
		// success or -2 on XMPPException. Nothing happens when the link is already connected.
		if (xmppCon != null && !xmppCon.isConnected()) {
			Thread mthread = new Thread() {
				public void run() {
					try {
						// 连接xmpp服务器
						xmppCon.connect();
						// The connection listener is added only after connect succeeds, so a
						// failed attempt produces no close callbacks.
						xmppCon.addConnectionListener(XmppClient.this);
						connectstate = 0;

					} catch (XMPPException e) {
						Log.i("Connect", "connect error");
						connectstate = -2;
					}
					_handler.OnConnectResult(connectstate);
				};
			};
			mthread.start();
		}
	}

	/**
	 * 设置用户名和密码
	 * 
	 * @param jid
	 * @param password
	 */
	public void SetUser(String jid, String password) {
		// Stores the credentials and sets loginState to 1 without contacting the server; Login
		// must be called afterwards.
		mjid = jid;
		mPassword = password;
		loginState = 1;
	}

	// ----查询用户名称使用----
	public String getUserName() {
		return mjid;
	}

	public String getUserPWD() {
		return mPassword;
	}

	// ---查询用户名称使用----

	// 登陆状态
	public int getLoginState() {
		return loginState;
	}

	/**
	 * islogin is set even when the credentials are missing. In that case nothing is queued, but a
	 * later mrunnable pass can still submit loginRunnable.
	 */
	public void Login() {
		islogin = true;
		if (mjid == null || mjid.equals("") || mPassword == null || mPassword.equals(""))
			return;
		// Submitted to the single-thread pool, so it runs after any disconnect queued before it by
		// Logout or run.
		singleThreadPool.submit(loginRunnable);
	}

	// 登陆线程
	Runnable loginRunnable = new Runnable() {
		@Override
		public void run() {
			// islogin is read when the task runs, not when it was queued, so a Logout issued in
			// between turns the queued login into a no-op.
			if (islogin && xmppCon != null) {
				// here, after any close queued before it (a disconnect drops the listeners), also on reconnects
				if (!xmppCon.hasPacketListener()) {
					registerPacketListener();
				}
				try {
					if (!xmppCon.isConnected())
						xmppCon.connect();
					// An already authenticated session is reported as 1 without logging in again.
					// Otherwise the listener is re-added and the login is attempted with the
					// current resource.
					if (xmppCon.isAuthenticated()) {
						connectstate = 1;
					} else {
						xmppCon.addConnectionListener(XmppClient.this);

						// 连接xmpp服务器
						connectstate = 0;
						// Login blocks this executor thread until the server answers or Smack
						// throws, which delays any task queued behind it.
						xmppCon.login(mjid, mPassword, xmppRes);
						connectstate = 1;
						loginState = 2;
						// After a successful login, the presence keepalive starts and repeats
						// every 70 seconds while connected.
						handler.postDelayed(runnable, 70000);
					}
				} catch (XMPPException e) {
					// An error of type AUTH becomes state 2, the "password error" code. Every
					// other XMPPException, and an IllegalStateException from Smack's connect or
					// login, becomes -2.
					if (e.getXMPPError() != null
							&& e.getXMPPError().getType() == XMPPError.Type.AUTH) {
						connectstate = 2;
					} else {
						Log.i("Login", "connect error" + e.toString());
						connectstate = -2;
					}
				} catch (IllegalStateException ex) {
					Log.i("Login", "connect error  ex  " + ex.toString());
					connectstate = -2;
				}
				// The result is reported on every path through the try, but not at all when
				// islogin was false or the connection was null.
				_handler.OnConnectResult(connectstate);
			}
		}
	};

	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs XmppClient, and that thread must have one.
	 */
	Handler handler = new Handler();
	/**
	 * Sends an available presence every 70 seconds. removeCallbacks before reposting keeps only
	 * one pending copy, and the chain stops at the first run that finds the link down.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (xmppCon != null && xmppCon.isConnected()) {
				handler.removeCallbacks(this);
				Presence p = new Presence(Presence.Type.available);
				p.setPacketID("Presence");
				xmppCon.sendPacket(p);
				handler.postDelayed(this, 70000);
			}
		};
	};

	/**
	 * 设置客户端资源
	 */
	public void setxmppRes() {
		// Gives this client a unique resource so that two logins of the same account do not
		// collide on the default "client" resource.
		xmppRes = xmppRes + "_" + SystemManager.GUID();
	}

	/**
	 * Clears islogin first so that any login still waiting in the pool does nothing. Then it
	 * queues the disconnect, detaches the connection callbacks and stops the presence keepalive.
	 */
	public void Logout() {
		islogin = false;
		// in the login pool, so a login asked for right after this runs on the closed link, not before the close
		singleThreadPool.submit(new logoutthread());
		if (xmppCon != null)
			xmppCon.removeConnectionListener(this);
		loginState = 0;
		handler.removeCallbacks(runnable);

	}

	/**
	 * Disconnects on a fresh thread instead of singleThreadPool, so unlike Logout and run its
	 * disconnect is not ordered against queued login tasks.
	 */
	public void Close() {
		Thread mthread = new Thread(new logoutthread());
		mthread.start();
	}

	/**
	 * Disconnects only when a connection is open, so queuing it twice is harmless.
	 */
	private class logoutthread implements Runnable {
		@Override
		public void run() {
			if (xmppCon != null && xmppCon.isConnected())
				xmppCon.disconnect();
		}
	}

	/**
	 * Detaches the listeners, drops the connection, cancels every post on both handlers and shuts
	 * the executor down. A later Login or sendIQ retry would be refused by the shut-down executor
	 * with RejectedExecutionException.
	 */
	public void distroy() {
		xmppCon.removeConnectionListener(this);
		xmppCon.removePacketListener(this);
		xmppCon = null;
		mhandler.removeCallbacksAndMessages(null);
		handler.removeCallbacksAndMessages(null);
		singleThreadPool.shutdown();
	}

	/**
	 * Registers a parser on the process-wide ProviderManager for each element name and namespace
	 * pair. Incoming IQs therefore reach processPacket as the typed extension classes it tests
	 * with instanceof. The talk namespace uses the element "gstalk", which matches the tag sendIQ
	 * picks for "talk_" orders.
	 */
	private void addProvider() {
		// 注册包扩展
		ProviderManager pm = ProviderManager.getInstance();

		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info",
				new DiscoverInfoProvider());
		pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/iot",
				new IotDevicesProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/device#control",
				new IotDeviceControlProvider());
		pm.addIQProvider("gsiot",
				"http://www.gswww.cn/protocol/heartbeat",
				new IotDeviceHeartBeatProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/device#info",
				new IotDeviceInfosPrivoder());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/event",
				new IotDeviceEventProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/device#manager",
				new IotDeviceManagerProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/playback",
				new IotDeviceRecordProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/relation",
				new IotDeviceRelationProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/result",
				new IotResultProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/device#state",
				new IotStateProvider());
		pm.addIQProvider("gstalk", "http://www.gswww.cn/protocol/talk",
				new IotTalkProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/update",
				new IotUpdateProvider());

		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/authority",
				new IotAuthorityProvider());

		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/authority#user",
				new IotAuthorityUserProvider());

		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/preset",
				new IotPresetProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/report",
				new IotReportProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/change",
				new IotChangeProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/vobj",
				new IotVobjProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/trans",
				new IotTransProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/message",
				new IotMessageForHelpProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/actbind",
				new IotActBindProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/applyowner",
				new IotApplyOwnerProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/setting",
				new IotSystemSettingProvider());
		// 遥控
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/remotestudy",
				new IotRemoteStudyProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/showhide",
				new IotShowHideProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/linkage",
				new IotLinkageProvider());
		pm.addIQProvider("gsiot", "http://www.gswww.cn/protocol/precfg",
				new IotPreCfgProvider());
	}

	/**
	 * 注册IQ包和Ping处理
	 */
	private void registerPacketListener() {
		// Ping is a subclass of IQ, so an incoming Ping reaches both listeners. The Ping listener
		// answers it, and processPacket only looks at it if its ID is pending.
		xmppCon.addPacketListener(new PingPacketListener(),
				new PacketTypeFilter(Ping.class));
		xmppCon.addPacketListener(this, new PacketTypeFilter(IQ.class));
	}

	// 获取连接状态 0:连接中 1:连接成功 2:密码错误 -1:初始化 -2:连接失败
	public int getConntionState() {
		// 0 connecting, 1 connected, 2 wrong password, -1 initial, -2 failure, plus the 3, -3 and
		// -4 codes set by the reconnection and close callbacks.
		return connectstate;
	}

	public boolean isConnected() {
		return xmppCon.isConnected();
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	/**
	 * Records -4, closes what remains of the link and retries through mrunnable after 2 seconds.
	 */
	@Override
	public void reconnectionFailed(Exception error) {
		connectstate = -4;
		Close();
		mhandler.postDelayed(mrunnable, 2000);
	}

	/**
	 * A Ping is sent after a reconnect so the link is exercised at once. State 3 is then reported
	 * to the handler.
	 */
	@Override
	public void reconnectionSuccessful() {
		// 发送心跳包等待返回
		if (xmppCon != null) {
			Ping iqPing = new Ping();
			iqPing.setType(IQ.Type.GET);
			xmppCon.sendPacket(iqPing);
		}
		connectstate = 3;
		_handler.OnConnectResult(connectstate);
	}

	/**
	 * A normal close only makes sure the socket is shut; no reconnect is scheduled here.
	 */
	@Override
	public void connectionClosed() {
		Close();
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// The exact message "stream:error (conflict)" means the server ended this session because
		// the account logged in elsewhere. The user is told through onSSO and no reconnect is
		// scheduled. Any other error records -3, closes, and schedules mrunnable to log in again 2
		// seconds later.
		boolean error = "stream:error (conflict)".equals(e.getMessage());
		if (error) {
			_handler.onSSO(R.string.hints, R.string.loggedinother);
		} else {
			connectstate = -3;
			Close();
			mhandler.postDelayed(mrunnable, 2000);
		}
	}

	@Override
	public void processPacket(Packet packet) {
		// The cast holds because this listener is registered with an IQ type filter.
		IQ iq = (IQ) packet;
		// "TimePresence" is the ID of the liveness Ping that TimeoutDetection sends. Its reply
		// cancels every pending timeoutRun, so the forced reconnect is skipped. This runs before
		// the pending-list check, because that Ping is never put in a list and its reply is
		// dropped right after.
		if (iq.getPacketID().equals("TimePresence"))
			mhandler.removeCallbacks(timeoutRun);
		int count = 0;
		// For remote-study IQs, only IDs containing "Study" must match a pending request; any
		// other remote-study IQ is forwarded without being matched. Every other IQ is forwarded
		// only if its exact ID was pending. For example, a reply with ID "getiotlist" removes the
		// entry of that ID from iqs_retain (count 1) and is dispatched, while a second copy finds
		// nothing (count 0) and is dropped.
		if (iq instanceof IotRemoteStudyExtension) {
			if (iq.getPacketID().contains("Study")) {
				// 从队列内移除 收到相同id消息
				count += deleteIqsFromArray(iq.getPacketID(), null, iqs_normal);
				count += deleteIqsFromArray(iq.getPacketID(), null, iqs_retain);
				count += deleteIqsFromArray(iq.getPacketID(), null, iqs_ignore);
				if (count == 0)
					return;
			}
		} else {
			// 从队列内移除 收到相同id消息
			count += deleteIqsFromArray(iq.getPacketID(), null, iqs_normal);
			count += deleteIqsFromArray(iq.getPacketID(), null, iqs_retain);
			count += deleteIqsFromArray(iq.getPacketID(), null, iqs_ignore);
			if (count == 0)
				return;
		}

		// Server Pings that match a pending ID need no handler call, because PingPacketListener
		// has already answered them.
		if (iq.getType() == IQ.Type.GET && iq instanceof Ping) {
			return;
		} else if (iq.getType() == IQ.Type.ERROR) {
			// 发生错误 进行通知
			XMPPError error = iq.getError();
			// The namespace passed to the handler is the fixed disco#info string, whatever
			// namespace the failed request used.
			_handler.onXmppError(error.getCode(), iq.getPacketID(),
					"http://jabber.org/protocol/disco#info",
					error.getCondition());

		} else if (iq instanceof DiscoverInfo) {
			DiscoverInfo info = (DiscoverInfo) iq;
			// The loop stops once both the iot and setting features have been seen.
			// OnUserSupportIOT fires only when the iot feature was found.
			boolean supportIot = false;
			boolean supportSetting = false;
			// The feature iterator is walked until both namespaces are seen. supportSetting is
			// passed through so the handler knows whether the settings protocol is also available.
			Iterator<DiscoverInfo.Feature> it = info.getFeatures();
			while (it.hasNext()) {
				DiscoverInfo.Feature f = it.next();
				if (f.getVar().equals("http://www.gswww.cn/protocol/iot")) {
					supportIot = true;
				}
				if (f.getVar().equals("http://www.gswww.cn/protocol/setting")) {
					supportSetting = true;
				}
				if (supportIot && supportSetting) {
					break;
				}
			}
			if (supportIot) {
				_handler.OnUserSupportIOT(iq.getFrom(), iq.getPacketID(),
						supportSetting);
			}
		} else if (iq instanceof IotDeviceExtension) {
			// The chain below stops at the first matching type. If one extension class extends
			// another, the subclass branch has to stay above its parent's branch.
			IotDeviceExtension device = (IotDeviceExtension) iq;
			// The device list is cast to a raw ArrayList to fit the handler's parameter type.
			_handler.OnDeviceReady(iq.getFrom(), iq.getPacketID(),
					(ArrayList) device.getDevices());
		} else if (iq instanceof IotDeviceInfoExtension) {
			IotDeviceInfoExtension info = (IotDeviceInfoExtension) iq;
			_handler.OnDeviceInfo(iq.getFrom(), iq.getPacketID(),
					info.getDevice());
		} else if (iq instanceof IotDeviceControlExtension) {
			IotDeviceControlExtension control = (IotDeviceControlExtension) iq;
			_handler.OnDeviceControl(iq.getFrom(), iq.getPacketID(),
					control.getDevice());
		} else if (iq instanceof IotDeviceEventExtension) {
			IotDeviceEventExtension event = (IotDeviceEventExtension) iq;
			_handler.OnDeviceEvent(iq.getFrom(), iq.getPacketID(),
					event.getEvent());
		} else if (iq instanceof IotRecordExtension) {
			IotRecordExtension record = (IotRecordExtension) iq;
			_handler.onPlayback(iq.getFrom(), iq.getPacketID(),
					record.playback());
		} else if (iq instanceof IotRelationExtension) {
			IotRelationExtension relation = (IotRelationExtension) iq;
			_handler.onRelation(iq.getFrom(), iq.getPacketID(),
					relation.relation());
		} else if (iq instanceof IotResultExtension) {
			IotResultExtension result = (IotResultExtension) iq;
			_handler.onResult(iq.getFrom(), iq.getPacketID(), result.result());
		} else if (iq instanceof IotStateExtension) {
			IotStateExtension state = (IotStateExtension) iq;
			_handler.onDeviceState(iq.getFrom(), iq.getPacketID(),
					state.state());
		} else if (iq instanceof IotTalkExtension) {
			IotTalkExtension talk = (IotTalkExtension) iq;
			_handler.onTalk(iq.getFrom(), iq.getPacketID(), talk.talk());
		} else if (iq instanceof IotUpdateExtension) {
			IotUpdateExtension update = (IotUpdateExtension) iq;
			_handler.onUpdate(iq.getFrom(), iq.getPacketID(), update.update());
		} else if (iq instanceof IotAuthorityUserExtension) {
			IotAuthorityUserExtension userAuth = (IotAuthorityUserExtension) iq;
			_handler.onUserAuthority(iq.getFrom(), iq.getPacketID(),
					userAuth.authority());
		} else if (iq instanceof IotAuthorityExtension) {
			IotAuthorityExtension auth = (IotAuthorityExtension) iq;
			_handler.onAuthority(iq.getFrom(), iq.getPacketID(),
					auth.authority());
		} else if (iq instanceof IotDeviceManagerExtension) {
			IotDeviceManagerExtension Manager = (IotDeviceManagerExtension) iq;
			_handler.onDeviceManager(iq.getFrom(), iq.getPacketID(),
					Manager.manager());
		} else if (iq instanceof IotPresetExtension) {
			IotPresetExtension preset = (IotPresetExtension) iq;
			_handler.onPreset(iq.getFrom(), iq.getPacketID(), preset.preset());
		} else if (iq instanceof IotReportExtension) {
			IotReportExtension report = (IotReportExtension) iq;
			_handler.onReport(iq.getFrom(), iq.getPacketID(), report.report());
		} else if (iq instanceof IotChangeExtension) {
			IotChangeExtension change = (IotChangeExtension) iq;
			_handler.onChange(iq.getFrom(), iq.getPacketID(), change.change());
		} else if (iq instanceof IotVobjExtension) {
			IotVobjExtension vobj = (IotVobjExtension) iq;
			_handler.onVobj(iq.getFrom(), iq.getPacketID(), vobj.vobjmgr());
		} else if (iq instanceof IotTransExtension) {
			IotTransExtension trans = (IotTransExtension) iq;
			_handler.onTrans(iq.getFrom(), iq.getPacketID(), trans.trans());
		} else if (iq instanceof IotActBindExtension) {
			IotActBindExtension actbind = (IotActBindExtension) iq;
			_handler.onActbind(iq.getFrom(), iq.getPacketID(),
					actbind.actbind());
		} else if (iq instanceof IotApplyOwnerExtension) {
			IotApplyOwnerExtension applyowner = (IotApplyOwnerExtension) iq;
			_handler.onApplyowner(iq.getFrom(), iq.getPacketID(),
					applyowner.applyowner());
		} else if (iq instanceof IotSystemSettingExtension) {
			IotSystemSettingExtension systemSetting = (IotSystemSettingExtension) iq;
			_handler.onSystemSetting(iq.getFrom(), iq.getPacketID(),
					systemSetting.systemSetting());
		} else if (iq instanceof IotRemoteStudyExtension) {
			IotRemoteStudyExtension remoteStudyExtension = (IotRemoteStudyExtension) iq;
			_handler.onRemoteStudy(iq.getFrom(), iq.getPacketID(),
					remoteStudyExtension.remoteStudy());
		} else if (iq instanceof IotShowHideExtension) {
			IotShowHideExtension showHideExtension = (IotShowHideExtension) iq;
			_handler.onShowHide(iq.getFrom(), iq.getPacketID(),
					showHideExtension.showHide());
		} else if (iq instanceof IotLinkageExtension) {
			IotLinkageExtension linkageExtension = (IotLinkageExtension) iq;
			_handler.onLinkage(iq.getFrom(), iq.getPacketID(),
					linkageExtension.linkage());
		}else if (iq instanceof IotPreCfgExtension) {
			IotPreCfgExtension preCfgExtension = (IotPreCfgExtension) iq;
			_handler.onPreCfg(iq.getFrom(), iq.getPacketID(),
					preCfgExtension.getPreCfg());
		}

	}

	/**
	 * 根据发送指令删除相应请求
	 * 
	 * @param command 以<=>分隔的指令前缀
	 */
	public void canceliqs(String command) {
		// Splits the command at "<=>" and removes every entry in iqs_normal whose ID starts with
		// one of the parts. For example, "webCamera<=>localCamera" drops pending requests for both
		// camera orders. iqs_retain and iqs_ignore are not touched.
		String[] partNames = command.split("<=>");
		deleteIqsFromArray(null, partNames, iqs_normal);
	}

	/**
	 * 清除所有未收回复的请求
	 */
	public void cleariqs() {
		// Only iqs_normal is emptied. Retained and ignored requests stay pending, and
		// TimeoutDetection keeps polling the retained ones.
		if (iqs_normal.size() > 0)
			iqs_normal.clear();
	}

	/**
	 * Returns the timeout in seconds used by TimeoutDetection and mrunnable: 8 on GPRS, 4 on any
	 * other mobile subtype, 4 on Wi-Fi, and 0 for no usable network, any other network type, or a
	 * type string other than "iq" or "ping". With 0, sendIQ does not start TimeoutDetection at
	 * all.
	 */
	private int getnetworktype(String type) {
		int time = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) mcontext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetwork = connectivityManager.getActiveNetworkInfo();
		if (mNetwork != null && mNetwork.isAvailable()) {
			switch (mNetwork.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				if (mNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS) {
					if (type.equals("iq"))
						time = 8;
					else if (type.equals("ping"))
						time = 8;
				} else {
					if (type.equals("iq"))
						time = 4;
					else if (type.equals("ping"))
						time = 4;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				if (type.equals("iq"))
					time = 4;
				else if (type.equals("ping"))
					time = 4;
				break;
			}
		}
		return time;
	}

	/**
	 * 启动连接检测
	 */
	public void changestate() {
		// Posts mrunnable, which logs in again when the link is down or probes it with a Ping when
		// it is up.
		mhandler.post(mrunnable);
	}

	/**
	 * Also bound to the constructing thread's Looper. It carries the reconnect, probe and timeout
	 * tasks, separately from handler, which carries the keepalive, resends and web flag reset.
	 */
	Handler mhandler = new Handler();
	/**
	 * When disconnected, the user name is reloaded from the stored AppInfo if it is missing, and
	 * loginRunnable is queued. The password is not reloaded, so it must already be set. When
	 * connected, a Ping is sent and run is posted after the network delay; only distroy cancels
	 * that post, so run then disconnects and logs in again.
	 */
	Runnable mrunnable = new Runnable() {
		@Override
		public void run() {
			if (xmppCon != null) {
				if (!xmppCon.isConnected()) {
					if (mjid == null) {
						AppInfo appInfo = DataSupport
								.findFirst(AppInfo.class);
						mjid = appInfo.getUsername();
					}
					singleThreadPool.submit(loginRunnable);
				} else {
					int time = getnetworktype("ping");
					Ping iqPing = new Ping();
					iqPing.setType(IQ.Type.GET);
					xmppCon.sendPacket(iqPing);

					// Drops any other pending copy of this check, so repeated changestate calls do
					// not queue several probes.
					mhandler.removeCallbacks(mrunnable);
					mhandler.postDelayed(run, time * 1000);
				}
			}
		}
	};

	/**
	 * Disconnects and then logs in again, one after the other in the login pool (a disconnect on a
	 * thread of its own raced the new connect and closed the new socket instead of the old one).
	 */
	Runnable run = new Runnable() {
		// removeCallbacks clears the extra copies that sendIQ or the resend tasks posted while the
		// link was down. For example, three sends made offline post run three times, and the first
		// run cancels the other two before they queue duplicate logins.
		public void run() {
			singleThreadPool.submit(new logoutthread());
			singleThreadPool.submit(loginRunnable);
			mhandler.removeCallbacks(run);
		}
	};

	/**
	 * Holds the same monitor as sendIQ's list add and the synchronized deleteIqsFromArray, so
	 * replies removed on Smack's thread cannot shift the lists mid-walk. Each tick raises every
	 * pending count: at 1 the request is resent, and at 2 it is dropped. Example on Wi-Fi: sent at
	 * t, resent at t+4, and at t+8 dropped with a "TimePresence" Ping sent and timeoutRun
	 * scheduled for t+12, unless the Ping's reply cancels it first. iqs_ignore is never polled.
	 */
	Runnable TimeoutDetection = new Runnable() {
		public void run() {
			synchronized (XmppClient.this) {
			if (xmppCon != null
					&& iqs_normal.size() + iqs_retain.size() > 0) {
				// The list is walked from the end, so remove(i) does not move an entry that has
				// not been visited yet.
				for (int i = iqs_normal.size() - 1; i >= 0; i--) {
					final SendIQ myIq = iqs_normal.get(i);
					myIq.setRequestCount(myIq.getRequestCount() + 1);// 进行轮询
					if (myIq.getRequestCount() >= 2) {
						// 当发现服务器没有回复 则会去掉该报文
						iqs_normal.remove(i);

						// 发送心跳报文 发现网络情况 判断如果网络断线 进行重新连接
						if (xmppCon.isConnected()) {
							Ping iqPing = new Ping();
							iqPing.setType(IQ.Type.GET);
							iqPing.setPacketID("TimePresence");
							xmppCon.sendPacket(iqPing);
						}
						// 等待四秒钟
						mhandler.postDelayed(timeoutRun, 4000);
						continue;
					}
					// The resend goes to handler's thread and is sent only if the session is still
					// authenticated; otherwise the reconnect task run is posted instead.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (xmppCon.isAuthenticated()
									&& xmppCon.isConnected())
								xmppCon.sendPacket(myIq);
							else
								mhandler.post(run);
						}
					});
				}

				for (int j = iqs_retain.size() - 1; j >= 0; j--) {
					final SendIQ myIq = iqs_retain.get(j);
					myIq.setRequestCount(myIq.getRequestCount() + 1);// 进行轮询
					if (myIq.getRequestCount() >= 2) {
						// 当发现服务器没有回复 则会去掉该报文
						iqs_retain.remove(j);

						// 发送心跳报文 发现网络情况 判断如果网络断线 进行重新连接
						if (xmppCon.isConnected()) {
							Ping iqPing = new Ping();
							iqPing.setPacketID("TimePresence");
							iqPing.setType(IQ.Type.GET);
							xmppCon.sendPacket(iqPing);
						}
						// 等待四秒钟
						mhandler.postDelayed(timeoutRun, 4000);
						continue;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (xmppCon.isAuthenticated()
									&& xmppCon.isConnected())
								xmppCon.sendPacket(myIq);
							else
								mhandler.post(run);
						}
					});
				}
				// The check reschedules itself only while retained or normal requests remain; once
				// both lists are empty the chain stops until sendIQ starts it again.
				int time = getnetworktype("iq");
				mhandler.postDelayed(this, time * 1000);
			}
			}

		}
	};

	/**
	 * Called when the liveness Ping got no reply within 4 seconds. It closes the connection and
	 * then posts mrunnable to log in again.
	 */
	Runnable timeoutRun = new Runnable() {
		public void run() {
			Close();
			mhandler.post(mrunnable);
		}
	};

	/**
	 * Answers every packet parsed as a Ping, whatever its IQ type, with a RESULT Ping addressed
	 * back to the sender and carrying this session's full JID.
	 */
	class PingPacketListener implements PacketListener {
		@Override
		public void processPacket(Packet packet) {
			// 回复服务器的Ping
			if (xmppCon != null) {
				Ping iqPing = new Ping();
				iqPing.setType(IQ.Type.RESULT);
				iqPing.setTo(packet.getFrom());
				iqPing.setFrom(xmppCon.getUser());

				xmppCon.sendPacket(iqPing);

			}
		}
	}

	/**
	 * A listener is attached only to chats the remote side opened. Chats started locally are left
	 * alone.
	 */
	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		if (!createdLocally) {
			chat.addMessageListener(new MessageListener() {

				@Override
				public void processMessage(Chat chat, Message msg) {
					// 进行消息通知
					SharedPreferences gssetting = mcontext
							.getSharedPreferences(
									"gsiot_setting", 0);
					gssetting.edit().putBoolean("notification", true)
							.commit();
					Controller ctler = null;
					String froms[] = msg.getFrom().split("/");

					// 存储人员
					AppInfo appInfo = DataSupport.findFirst(AppInfo.class);
					List<User> users = DataSupport
							.where("username=?", appInfo.getUsername())
							.find(User.class);
					List<Controller> controllers = new ArrayList<>();
					// Without a stored User, no controllers are loaded, no new controller is saved
					// and no notification is sent, though the last-message JID is still saved.
					if (users.size() > 0)
						controllers = DataSupport.where(
								"user_id = ?",
								String.valueOf(users.get(0)
										.getId()))
								.find(Controller.class);
					// 判断是否存在
					HashMap<String, String> titles = null;
					boolean isexsit = false;
					for (int i = 0; i < controllers.size(); i++) {
						if (controllers.get(i).getJid().equals(froms[0])) {
							ctler = controllers.get(i);
							isexsit = true;
							break;
						}
					}

					// A new sender is stored as a controller of type 2 at the end of the sort
					// order, since sortNum equals the current count. Its display name is the JID
					// without "@iot.example", for example "abc".
					if (!isexsit && users.size() > 0) {
						Controller controller = new Controller();
						controller.setJid(froms[0]);
						String displayname = froms[0];
						if (froms[0].endsWith("@iot.example")) {
							displayname = froms[0].replace("@iot.example", "");

							if (froms[0].equals("system.iot@example"))
								displayname = "系统公告";
							if (froms[0].equals("webservice@iot.example"))
								displayname = "系统公告";
						}
						controller.setDisplayname(displayname);
						controller
								.setCtl_type(2);
						controller.setEnable(1);
						controller.setSortNum(controllers.size());
						controller.setUser(users.get(0));
						controller.save();
					}
					// 保存最后消息
					if (froms[0].equals("webservice@iot.example")) {
						titles = GSUtil.subtitle(msg.getSubject());
						if (titles.get("dev") != null)
							appInfo.setLastMsgJid(titles.get("dev"));
					} else {
						appInfo.setLastMsgJid(froms[0]);
					}
					appInfo.save();
					// Notification 0 on the user means alerts are on. A sender that was just
					// created has ctler null and so is never treated as blacklisted.
					if (users.size() > 0 && users.get(0).getNotification() == 0
							&& (ctler == null || ctler.getBlacklist() == 0)) {
						// 消息提醒
						if (titles == null)
							_handler.OnDeviceMessage(msg.getSubject(),
									msg.getBody(), froms[0]);
						else
							_handler.OnDeviceMessage(msg.getSubject(),
									msg.getBody(), titles.get("dev"));
					}
				}
			});
		}
	}

	/**
	 * xml包处理
	 */
	// 控制器升级
	public void request_controllerUpdate(IotUpdate update, String orderName,
			String request_type) {
		// Only the literal "get" sends a GET; any other request_type sends a SET.
		IQ.Type type = IQ.Type.GET;
		if (!request_type.equals("get")) {
			type = IQ.Type.SET;
		}
		String childxml = update.toXML();
		// Removing any pending request with the same ID before sending means the reply matches one
		// entry, and TimeoutDetection does not resend the superseded request. The senders below
		// follow the same pattern.
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/update", orderName, type,
				childxml, iqs_normal, "");
	}

	// 服务器发送心跳包
	public void request_heartbeat(int type, int id, String var, String to) {
		// Untracked and sent with an empty packet ID, so any reply is dropped by processPacket.
		// The packet is addressed to the given JID with the "/gsiot" resource.
		String childxml = "<heartbeat deviceid=\"" + id + "\" type= \"" + type + "\"/>";
		sendIQ("http://www.gswww.cn/protocol/heartbeat", "",
				IQ.Type.SET, childxml, null, to);
	}

	// 事件的添加 编辑 删除
	public void request_event(String orderName, Device device,
			IotEvent event, EventInfo info) {
		// Builds an event element holding the target device and, when the event has actions, a do
		// block with one element per action. A method attribute makes the request a SET; without
		// one it is a GET. For "edit" without actions, the state is taken from the third
		// dash-separated part of orderName, so an order "a-b-1" sends state 1.
		String[] partNames = new String[] { orderName };
		String method = "";
		String eventDoString = "";
		String eventStateString = "";
		String eventMethod=event.getMethod();
		if (event.getMethod() != null) {
			method = " method=\"" + event.getMethod() + "\"";
		}
		if (event.getEventDo() != null) {
			eventDoString += "<do>";
			List<IEventThing> things = event.getEventDo().getThings();
			for (int i = 0; i < things.size(); i++) {
				IEventThing thing = things.get(i);
				if (thing instanceof IotMessageThing) {
					// 消息类型集电器
					IotMessageThing msgThing = (IotMessageThing) thing;
					eventDoString += "<" + msgThing.getElementName();
					// A message action in "add" carries all its attributes, with user text
					// XML-escaped. For edit or delete, only its id is sent, plus an attribute
					// block taken from info or, for "sort" orders, the new position.
					if (eventMethod.equals("add")) {
						eventDoString += " enable=\"" + msgThing.getEnable()
								+ "\"" + " to=\"" + StringUtils.escapeForXML(msgThing.getTo()) + "\""
								+ " subject=\"" + StringUtils.escapeForXML(msgThing.getSubject()) + "\""
								+ " force=\"" + msgThing.getForce() + "\""
								+ " interval=\"" + msgThing.getInterval() + "\""
								+ " lv=\"" + msgThing.getLv() + "\"" 
								+ "><text>" + StringUtils.escapeForXML(msgThing.getText()) + "</text>";
					} else if (eventMethod != null) {
						// 编辑 删除
						eventDoString += " id=\"" + msgThing.getId() + "\"" + ">";
						if (info != null && !orderName.contains("sort")) {
							eventDoString += "<attribute>" 
									+ "<enable>" + info.getEnable() + "</enable>"
									+ "<force>" + info.getForce() + "</force>"
									+ "<to>" + StringUtils.escapeForXML(info.getTo()) + "</to>"
									+ "<interval>" + info.getInterval() + "</interval>"  
									+ "<text>" + StringUtils.escapeForXML(info.getContent()) + "</text>"
									+ "<subject>" + StringUtils.escapeForXML(info.getSubject()) + "</subject>"
									+ "</attribute>";
						} else if (orderName.contains("sort")) {
							// The new level is the action's 1-based position in the list, so the
							// third action is sent with lv 3.
							int lv = i + 1;
							eventDoString += "<attribute>" 
									+ "<lv>" + lv + "</lv>" 
									+ "</attribute>";
						}
					}
					eventDoString += "</" + msgThing.getElementName() + ">";
				} else if (thing instanceof IotDeviceThing) {
					IotDeviceThing deviceThing = (IotDeviceThing) thing;
					eventDoString += "<" + deviceThing.getElementName();
					// Device actions: "delete" sends only the id and closes the start tag, "add"
					// sends the attributes, and "edit" sends both the id and the attributes.
					// Control fields left at -1 or empty are omitted from the element.
					if (eventMethod.equals("delete")
							|| eventMethod.equals("edit")) {
						eventDoString += " id=\"" + deviceThing.getId() + "\"";
						if (eventMethod.equals("delete")) {
							eventDoString += ">";
						}
					}
					if (eventMethod.equals("add") || eventMethod.equals("edit")) {
						eventDoString += " enable="
								+ "\"" + deviceThing.getEnable() + "\""
								+ " force=\"" + deviceThing.getForce() + "\""
								+ " interval=\"" + deviceThing.getInterval() + "\""
								+ " lv=\"" + deviceThing.getLv() + "\"";
						if (deviceThing.getCtl_devtype() != -1)
							eventDoString += " ctl_devtype=\""
									+ deviceThing.getCtl_devtype() + "\"";
						if (deviceThing.getCtl_devid() != -1)
							eventDoString += " ctl_devid=\""
									+ deviceThing.getCtl_devid() + "\"";
						if (deviceThing.getCtl_addr() != -1)
							eventDoString += " ctl_addr=\""
									+ deviceThing.getCtl_addr() + "\"";
						if (deviceThing.getCtl_value() != null&&!deviceThing.getCtl_value().equals(""))
							eventDoString += " ctl_value=\""
									+ deviceThing.getCtl_value() + "\"";

						eventDoString += ">";
						// Only the "remoteStudy_addevent" order embeds the target device's own XML
						// inside the action.
						if (orderName.equals("remoteStudy_addevent"))
							eventDoString += deviceThing.getDevice().toXML();
					}
					if (eventMethod.equals("edit")) {
						if (orderName.contains("sort")) {
							int lv = i + 1;
							eventDoString += "<attribute>" 
									+ "<lv>" + lv + "</lv>" 
									+ "</attribute>";
						} else {
							// A non-sort edit reads enable, force and interval from info, so info
							// must be given for these edits.
							eventDoString += "<attribute><enable>"
									+ info.getEnable() + "</enable>"
									+ "<force>" + info.getForce() + "</force>"
									+ "<interval>" + info.getInterval() + "</interval></attribute>";
						}
					}
					eventDoString += "</" + deviceThing.getElementName() + ">";
				} else if (thing instanceof IotEventThing) {
					IotEventThing eventThing = (IotEventThing) thing;
					eventDoString += "<" + eventThing.getElementName();
					if (eventMethod.equals("delete") || eventMethod.equals("edit")) {
						eventDoString += " id=\"" + eventThing.getId() + "\"";
						if (eventMethod.equals("delete")) {
							eventDoString += ">";
						}
					}
					if (eventMethod.equals("add") || eventMethod.equals("edit") ) {
						// The boolean "all" flag is sent as "1" or "0". The optional nested device
						// is written as a self-closed element before the state.
						String allString = "0";
						if (eventThing.getAll())
							allString = "1";
						IotDevice iotDevice = eventThing.getDevice();
						eventDoString += " enable="
								+ "\"" + eventThing.getEnable() + "\""
								+ " force=\"" + eventThing.getForce() + "\""
								+ " lv=\"" + eventThing.getLv() + "\""
								+ " interval=\""+eventThing.getInterval()+"\""
								+ ">";
						if(iotDevice != null){
							eventDoString += "<device id=\""+iotDevice.getId()+"\"" 
								+ " type=\"" + iotDevice.getType() +"\"/>";
						}
						eventDoString += "<state>"
										+ eventThing.getState()
										+ "</state>" 
										+"<all>"+allString+"</all>";						
					}
					if (eventMethod.equals("edit")) {
						if (orderName.contains("sort")) {
							int lv = i + 1;
							eventDoString += "<attribute>" 
									+ "<lv>" + lv + "</lv>" 
									+ "</attribute>";
						} else {
							eventDoString += "<attribute><enable>"
									+ info.getEnable() + "</enable>"
									+ "<force>" + info.getForce() + "</force>"
									+ "<interval>" + info.getInterval() + "</interval></attribute>";
						}
					}
					eventDoString += "</" + eventThing.getElementName() + ">";
				} else {
					// An action of any other type replaces everything built so far with the whole
					// do block's own XML.
					eventDoString = event.getEventDo().toXML();
				}
			}
			// The closing tag is added only when the fallback XML above does not already end with
			// it.
			if (!eventDoString.endsWith("</do>"))
				eventDoString += "</do>";
		} else if (event.getMethod() != null && event.getMethod().equals("edit")) {
			String state = orderName.split("-")[2];
			eventStateString = "<attribute><state>" + state + "</state></attribute>";
		}
		String childxml = "<event" + method + ">" + "<device id=\""
				+ String.valueOf(device.getDevid()) + "\" type=\""
				+ String.valueOf(device.getType()) + "\"></device>"
				+ eventDoString + eventStateString + "</event>";
		// Both branches remove pending IDs that start with orderName, not only exact matches,
		// before sending.
		if (method.equals("")) {
			deleteIqsFromArray(null, partNames, iqs_normal);
			sendIQ("http://www.gswww.cn/protocol/event", orderName,
					IQ.Type.GET, childxml, iqs_normal, "");
		} else {
			deleteIqsFromArray(null, partNames, iqs_normal);
			sendIQ("http://www.gswww.cn/protocol/event", orderName,
					IQ.Type.SET, childxml, iqs_normal, "");
		}
	}

	// 获取历史事件
	public void request_playback(String ordername, Playback playback) {
		String[] partNames = new String[] { ordername };
		// The request body is whatever Playback.toString returns.
		String childxml = playback.toString();
		deleteIqsFromArray(null, partNames, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/playback", ordername,
				IQ.Type.GET, childxml, iqs_normal, "");
	}

	// 对讲
	public void request_talk(IotTalk talk, String ordername) {
		// Talk requests are tracked in iqs_ignore: a reply must still match a pending ID to be
		// dispatched, but TimeoutDetection never resends or expires them. Only "talk_quit" is a
		// SET. sendIQ gives these orders the "gstalk" element because their names start with
		// "talk_".
		String childxml = talk.toXML();
		IQ.Type type = IQ.Type.GET;
		if (ordername.equals("talk_quit")) {
			type = IQ.Type.SET;
		}
		deleteIqsFromArray(ordername, null, iqs_ignore);
		sendIQ("http://www.gswww.cn/protocol/talk", ordername, type,
				childxml, iqs_ignore, "");
	}

	// 获取报表
	public void request_getreport(String ordername, IotReport report) {
		String childxml = report.toXML();
		deleteIqsFromArray(ordername, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/report", ordername,
				IQ.Type.GET, childxml, iqs_normal, "");

	}

	// 获取设备状态
	public void request_getstate(String type, String value, IotState state,
								 String OrderName) {

		// "get" sends an empty state query. Any other type, including null, sends a SET with the
		// optional events text and alarm-guard XML. The "adEdit" order is ignored and nothing is
		// sent for it.
		if (type != null && type.equals("get") ) {
			String[] partNames = new String[] { OrderName };
			deleteIqsFromArray(null, partNames, iqs_retain);
			sendIQ("http://www.gswww.cn/protocol/device#state",
					OrderName, IQ.Type.GET, "", iqs_retain, "");
		} else {
			if (OrderName.equals("adEdit"))
				return;
			String[] partNames = new String[] { OrderName };
			String eventxml = "";
			String alarmxml = "";
			if (value != null)
				eventxml = "<events >" + value + "</events>";
			if (state.getAlarmguard() != null)
				alarmxml = state.getAlarmguard().toXML();
			String childxml = "<state>" + eventxml + alarmxml + "</state>";
			deleteIqsFromArray(null, partNames, iqs_retain);
			sendIQ("http://www.gswww.cn/protocol/device#state",
					OrderName, IQ.Type.SET, childxml, iqs_retain, "");
		}
	}

	// 查询jid是否支持物联网
	public void request_checkJid(String jid, String OrderName) {
		// A null order name defaults to "findiot". That name also makes sendIQ use the disco
		// "query" element and a disco#info reply comes back, which processPacket handles as
		// DiscoverInfo. Stale entries starting with "findiot" are cleared from iqs_normal, while
		// the new request is tracked in iqs_retain and addressed to jid plus "/gsiot".
		if (OrderName == null)
			OrderName = "findiot";
		String[] partNames = new String[] { "findiot" };
		deleteIqsFromArray(null, partNames, iqs_normal);
		sendIQ("http://jabber.org/protocol/disco#info", OrderName,
				IQ.Type.GET, "", iqs_retain, jid);
	}

	// 获取网关下所有设备
	public void request_getDevices(List<String> mType, String Ordername) {
		// An empty or null type list asks for all devices with no body. Pending IDs starting with
		// "getiotlist" are cleared from iqs_retain, whatever Ordername is.
		String[] partNames = new String[] { "getiotlist" };
		String childxml = "";
		if (mType != null && mType.size() > 0) {
			String typelistString = "";
			for (String item : mType) {
				typelistString += "<type>" + item + "</type>";
			}
			childxml = "<device><typelist>" + typelistString + "</typelist></device>";
		}
		deleteIqsFromArray(null, partNames, iqs_retain);
		sendIQ("http://www.gswww.cn/protocol/iot",
				Ordername, IQ.Type.GET, childxml, iqs_retain, "");
	}

	// 获取设备信息
	public void request_getDeviceInfo(int mid, int type, String orderName) {
		// Any pending info request whose ID starts with one of these four prefixes is cleared
		// before the new one is queued.
		String[] partNames = new String[] { "voiceDevInfo", "sensorInfo",
				"cameraInfo", "triggerDevInfo" };
		String childxml = "<device id=\"" + String.valueOf(mid) + "\" type=\""
				+ String.valueOf(type) + "\">" + "</device>";
		deleteIqsFromArray(null, partNames, iqs_retain);
		sendIQ("http://www.gswww.cn/protocol/device#info", orderName,
				IQ.Type.GET, childxml, iqs_retain, "");
	}

	// 获取所有授权人
	public void request_getUsers(String Ordername) {
		String[] partNames = new String[] { Ordername };
		deleteIqsFromArray(null, partNames, iqs_retain);
		sendIQ("http://www.gswww.cn/protocol/authority", Ordername,
				IQ.Type.GET, "", iqs_retain, "");
	}

	// 获取用户授权设备
	public void request_getUserAuthority(String userName, String method) {
		// The order name is always "userAuthority", so a new query supersedes any pending one.
		// method is added only when not null.
		String[] partNames = new String[] { "userAuthority" };
		String childxml = "<authority";
		if (method != null)
			childxml += " method=\"" + method + "\"";
		childxml += ">" + "<user " + "jid=\"" + userName + "\">"
				+ "</user>" + "</authority>";
		deleteIqsFromArray(null, partNames, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/authority#user",
				"userAuthority", IQ.Type.GET, childxml, iqs_normal, "");
	}

	// 设置用户授权设备
	public void request_setUserAuthority(IotUserAuthority userAuthority,
			String Ordername) {
		String[] partNames = new String[] { Ordername };
		String childxml = userAuthority.toXML();
		deleteIqsFromArray(null, partNames, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/authority", Ordername,
				IQ.Type.SET, childxml, iqs_normal, "");
	}

	// 摄像头播放
	public void request_cameraOperate(Scene scene, String url, String state,
			String orderName, String jid) {
		// "stopCamera" is untracked and sends no backup URL. The other orders add the stored
		// AppInfo server as url_backup and are tracked. "webCamera" also records jid for
		// addressing in sendIQ and adds a share flag. A null scene sends nothing.
		if (scene != null) {
			// 设备相关内容
			String part1 = "<device id=\"" + String.valueOf(scene.getMid())
					+ "\" type=\"" + String.valueOf(scene.getType())
					+ "\"><camera>" 
					+ "<protocol>rtmp</protocol>"
					+ "<url>" + url + "</url>"
					+ "<state>" + state + "</state>";
			String part2 = "</camera>";
			String part3 = "</device>";

			String childxml = "";
			if (orderName.equals("stopCamera")) {
				childxml = part1 + part2 + part3;
				sendIQ("http://www.gswww.cn/protocol/device#control",
						orderName, IQ.Type.SET, childxml, null, "");
			} else {				
				AppInfo appInfo = DataSupport
						.findFirst(AppInfo.class);
				String backupUrls = appInfo.getServer();
				String url_backup = "<url_backup>" + backupUrls + "</url_backup>";
				childxml = part1 + url_backup + part2;

				if (orderName.equals("webCamera")) {
					webJID = jid;
					String share = "<share>1</share>";
					childxml += share + part3;
					String[] partNames = new String[] { "webCamera" };
					deleteIqsFromArray(null, partNames, iqs_normal);
				} else {
					childxml += part3;
					String[] partNames = new String[] { "localCamera" };
					deleteIqsFromArray(null, partNames, iqs_normal);
				}
				sendIQ("http://www.gswww.cn/protocol/device#control",
						orderName, IQ.Type.SET, childxml, iqs_normal, "");
			}
		}
	}

	// 红外设备控制
	public void request_remoteControl(Unit unit, String ordername) {
		Device device = unit.getDevice();
		// The needret element is placed before the device element. The request is tracked in
		// iqs_ignore, so it is never resent on timeout.
		String childxml = "<needret>1</needret>"
				+ "<device id=\"" + String.valueOf(device.getDevid()) + "\" type=\""
				+ String.valueOf(device.getType()) + "\"><rfremote><button code=\""
				+ String.valueOf(unit.getMid()) + "\" type=\""
				+ String.valueOf(unit.getType()) + "\"></button>" 
				+ "</rfremote></device>";
		deleteIqsFromArray(ordername, null, iqs_ignore);
		sendIQ("http://www.gswww.cn/protocol/device#control",
				ordername, IQ.Type.SET, childxml, iqs_ignore, "");
	}

	// 摄像头控制
	public void request_cameraControl(Scene scene, String type, int value,
			boolean auto) {
		// In auto mode, the sign of value picks the auto code: positive sends the value with auto
		// -1, and zero or negative sends its absolute value with auto -2. For example, -3 becomes
		// command 3 with auto -2. A type other than "ptz" or "focal" sends an empty camera
		// command, and the request is untracked under the fixed ID "cameraControl".
		if (scene != null) {
			String element_child = "";
			if (type.equals("ptz")) {
				element_child = "<ptz>";
				if (!auto) {
					element_child += "<command>" + value + "</command>"
							+ "</ptz>";
				} else {
					if (Integer.valueOf(value) > 0)
						element_child += "<command>" + value + "</command>"
								+ "<auto>-1</auto>" + "</ptz>";
					else
						element_child += "<command>" + Math.abs(value)
								+ "</command>" + "<auto>-2</auto>" + "</ptz>";
				}
			} else if (type.equals("focal")) {
				element_child = "<focal>";
				if (!auto) {
					element_child += "<zoom>" + value + "</zoom>" + "</focal>";
				} else {
					if (Integer.valueOf(value) > 0)
						element_child += "<zoom>" + value + "</zoom>"
								+ "<auto>-1</auto>" + "</focal>";
					else
						element_child += "<zoom>" + Math.abs(value) + "</zoom>"
								+ "<auto>-2</auto>" + "</focal>";
				}
			}
			String childxml = "<device id=\"" + String.valueOf(scene.getMid())
					+ "\" type=\"" + String.valueOf(scene.getType())
					+ "\"><camera>"
					+ "<protocol>rtmp</protocol>" + element_child
					+ "</camera></device>";
			sendIQ("http://www.gswww.cn/protocol/device#control",
					"cameraControl", IQ.Type.SET, childxml, null, "");
		}
	}

	// 485设备控制
	public void request_rs485Control(Unit unit, String value,
			String ordername) {
		// Writes a value to one RS-485 address using command="6" and cur_value, whereas the read
		// requests below use command="3" without a value.
		String childxml = "<needret>1</needret>" + "<device id=\""
				+ String.valueOf(unit.getDevice().getDevid()) + "\" type=\""
				+ String.valueOf(unit.getDevice().getType()) + "\">"
				+ "<rs485device device_id=\"" + unit.getDevice().getRs485_id()
				+ "\" command=\"6\"><address data=\""
				+ String.valueOf(unit.getMid()) + "\" type=\""
				+ String.valueOf(unit.getType()) + "\" cur_value=\""
				+ value + "\"></address></rs485device></device>";
		deleteIqsFromArray(ordername, null, iqs_ignore);
		sendIQ("http://www.gswww.cn/protocol/device#control",
				ordername, IQ.Type.SET, childxml, iqs_ignore, "");
	}

	// 485单个设备刷新
	public void request_getRs485Info(Unit unit, String orderName) {
		// Nothing is sent for a unit without a device. The device_id attribute is left out when
		// the RS-485 id is empty. Pending entries with the same ID or an ID starting with
		// "sensorValue" are cleared first.
		if (orderName == null)
			orderName = "instantValue";
		String rs485idString = "";
		Device device = unit.getDevice();
		if (device != null) {
			if (device.getRs485_id() != null
					&& !device.getRs485_id().equals("")) {
				rs485idString = "device_id=\"" + device.getRs485_id()
						+ "\" ";
			}
			String childxml = "<device id=\""
					+ String.valueOf(device.getDevid()) + "\" type=\""
					+ String.valueOf(device.getType()) + "\">"
					+ "<rs485device " + rs485idString
					+ "command=\"3\"><address data=\""
					+ String.valueOf(unit.getMid()) + "\" type=\""
					+ String.valueOf(unit.getType())
					+ "\"></address></rs485device></device>";
			String[] partNames = new String[] { "sensorValue" };
			deleteIqsFromArray(orderName, partNames, iqs_normal);
			sendIQ("http://www.gswww.cn/protocol/device#control",
					orderName, IQ.Type.SET, childxml, iqs_normal, "");
		}
	}

	// 485设备刷新
	public void request_Refresh(ArrayList<Unit> units, String orderName) {
		// orderName grows on each pass because the suffix is appended to the previous value. With
		// a null name and units with ids 7 and 9, the IDs are "instantValue0_7_single" and then
		// "instantValue0_7_single1_9_single". Each request is tracked under its own ID.
		if (orderName == null)
			orderName = "instantValue";
		for (int i = 0; i < units.size(); i++) {
			Unit unit = units.get(i);
			orderName += i + "_" + unit.getId() + "_single";
			String rs485idString = "";
			if (unit.getDevice().getRs485_id() != null
					&& !unit.getDevice().getRs485_id().equals("")) {
				rs485idString = "device_id=\""
						+ unit.getDevice().getRs485_id() + "\" ";
			}
			String childxml = "<device id=\""
					+ String.valueOf(unit.getDevice().getDevid())
					+ "\" type=\""
					+ String.valueOf(unit.getDevice().getType()) + "\">"
					+ "<rs485device " + rs485idString
					+ "command=\"3\"><address data=\""
					+ String.valueOf(unit.getMid()) + "\" type=\""
					+ String.valueOf(unit.getType())
					+ "\"></address></rs485device></device>";
			String[] partNames = new String[] { "sensorValue" };
			deleteIqsFromArray(orderName, partNames, iqs_normal);
			sendIQ("http://www.gswww.cn/protocol/device#control",
					orderName, IQ.Type.SET, childxml, iqs_normal, "");
		}
	}

	// 设备状态管理 比如改名
	public void request_deviceManager(int mid, int type, Unit unit, String name) {
		// Three body shapes: with no unit, the controller or device itself is renamed; unit types
		// 8 and 504 are renamed as rfremote buttons; every other unit is renamed as an RS-485
		// address. The fixed ID "deviceManager" means a new rename supersedes a pending one.
		String childxml = "";
		if (unit == null) {
			// 控制器
			childxml = "<manager method=\"edit\">" + "<device id=\""
					+ String.valueOf(mid) + "\" type=\"" + String.valueOf(type)
					+ "\"><attribute><name>" + StringUtils.escapeForXML(name)
					+ "</name></attribute></device></manager>";
		} else {
			if (unit.getType() == 8 || unit.getType() == 504) {
				// 遥控唯一
				childxml = "<manager method=\"edit\">" + "<device id=\""
						+ String.valueOf(unit.getDevice().getDevid())
						+ "\" type=\""
						+ String.valueOf(unit.getDevice().getType())
						+ "\">"
						+ "<rfremote><button code=\""
						+ String.valueOf(unit.getMid())
						+ "\"><attribute><name>" + StringUtils.escapeForXML(name)
						+ "</name></attribute></button>"
						+ "</rfremote></device></manager>";

			} else {
				String rs485String = "";
				if (unit.getDevice().getRs485_id() != null
						&& !unit.getDevice().getRs485_id().equals("")) {
					rs485String = "device_id=\"" + unit.getDevice().getRs485_id() + "\"";
				}
				childxml = "<manager method=\"edit\">" + "<device id=\""
						+ String.valueOf(unit.getDevice().getDevid())
						+ "\" type=\""
						+ String.valueOf(unit.getDevice().getType())
						+ "\">"
						+ "<rs485device " + rs485String + ">" + "<address data=\""
						+ String.valueOf(unit.getMid()) + "\" type=\""
						+ String.valueOf(unit.getType())
						+ "\"><attribute><name>" + StringUtils.escapeForXML(name)
						+ "</name></attribute>" + "</address>"
						+ "</rs485device></device></manager>";
			}
		}
		String[] partNames = new String[] { "deviceManager" };
		deleteIqsFromArray(null, partNames, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/device#manager", "deviceManager",
				IQ.Type.SET, childxml, iqs_normal, "");
	}

	// 检查设备变换
	public void request_checkEquipmentChange(String OrderName) {
		// Tracked in iqs_retain under the caller's ID, so it is resent once if unanswered.
		deleteIqsFromArray(OrderName, null, iqs_retain);
		sendIQ("http://www.gswww.cn/protocol/change", OrderName, IQ.Type.GET,
				"", iqs_retain, "");
	}

	// 联动操作
	public void request_relationOperate(Scene scene, List<Device> devices,
			String OrderName) {
		// A non-null list, even an empty one, sends a SET replacing the scene's related devices. A
		// null list sends a GET for the current relations.
		if (devices != null) {
			// 编辑场景
			String relatedDevices = "";
			for (int i = 0; i < devices.size(); i++) {
				relatedDevices += String.format(
						"<device id=\"%d\" type=\"%d\"></device>",
						devices.get(i).getDevid(), devices.get(i).getType());
			}
			String childxml = "<relation>" + "<device id=\""
					+ String.valueOf(scene.getMid()) + "\" type=\""
					+ String.valueOf(scene.getType()) + "\">" + "</device>"
					+ "<child>" + relatedDevices + "</child>" + "</relation>";
			deleteIqsFromArray(OrderName, null, iqs_normal);
			sendIQ("http://www.gswww.cn/protocol/relation", OrderName,
					IQ.Type.SET, childxml, iqs_normal, "");
		} else {
			// 获取关联设备
			String childxml = "<relation>" + "<device id=\""
					+ String.valueOf(scene.getMid()) + "\" type=\""
					+ String.valueOf(scene.getType()) + "\">" + "</device>"
					+ "</relation>";
			deleteIqsFromArray(OrderName, null, iqs_normal);
			sendIQ("http://www.gswww.cn/protocol/relation", OrderName,
					IQ.Type.GET, childxml, iqs_normal, "");
		}
	}

	// 摄像头智能控制
	public void request_cameraInteligentControl(Scene scene, String mode,
			String method, String enable, String value_x, String value_y) {
		// A mode and method pair matching none of the four branches still sends an IQ with an
		// empty body. These requests are untracked under one fixed ID.
		String childxml = "";
		if (mode.equals("track") && method.equals("motion")) {
			// 自动跟踪
			childxml = "<device id=\"" + String.valueOf(scene.getMid())
					+ "\" type=\"" + String.valueOf(scene.getType())
					+ "\"><camera>"
					+ "<protocol>rtmp</protocol>"
					+ "<track method=\"motion\">" + "<enable>" + enable
					+ "</enable>" + "</track>" + "</camera></device>";
		} else if (mode.equals("parkaction")) {
			// 巡航
			childxml = "<device id=\"" + String.valueOf(scene.getMid())
					+ "\" type=\"" + String.valueOf(scene.getType())
					+ "\"><camera>"
					+ "<protocol>rtmp</protocol>"
					+ "<parkaction enable=\"" + enable + "\">"
					+ "</parkaction></camera></device>";
		} else if (mode.equals("track") && method.equals("manual")) {
			// 手动跟踪
			childxml = "<device id=\"" + String.valueOf(scene.getMid())
					+ "\" type=\"" + String.valueOf(scene.getType())
					+ "\"><camera>"
					+ "<protocol>rtmp</protocol>"
					+ "<track method=\"manual\">" + "<x>" + value_x + "</x>"
					+ "<y>" + value_y + "</y>" + "</track>" + "</camera></device>";
		} else if (mode.equals("ptzsel")) {
			// 定点控制
			childxml = "<device id=\"" + String.valueOf(scene.getMid())
					+ "\" type=\"" + String.valueOf(scene.getType())
					+ "\"><camera>"
					+ "<protocol>rtmp</protocol>"
					+ "<ptzsel>" + "<x>" + value_x + "</x>" + "<y>" + value_y
					+ "</y>" + "</ptzsel>" + "</camera></device>";
		}
		sendIQ("http://www.gswww.cn/protocol/device#control",
				"cameraInteligentControl", IQ.Type.SET, childxml, null, "");
	}

	// 场景操作
	public void request_sceneOperate(String method, String vobj,
			List<String> sceneTypes, String orderName) {
		// "get" sends an optional type list. "edit", "add" and "delete" send a SET with the given
		// vobj XML, or an empty list when it is null. Any other method sends a GET with an empty
		// body.
		String childxml = "";
		IQ.Type type = IQ.Type.GET;
		if (method.equals("get")) {
			String part1 = "<vobjmgr>";
			String part2 = "</vobjmgr>";
			if (sceneTypes != null && sceneTypes.size() > 0) {
				part1 += "<typelist>";
				part2 = "</typelist>" + part2;
				for (int i = 0; i < sceneTypes.size(); i++) {
					part1 += "<type>" + sceneTypes.get(i) + "</type>";
				}
			}
			childxml = part1 + part2;
		} else if (method.equals("edit") || method.equals("add") || method.equals("delete")) {
			type = IQ.Type.SET;
			childxml = "<vobjmgr method=\"" + method + "\"><vobjlist>" 
					+ (vobj == null ? "" : vobj ) + "</vobjlist></vobjmgr>";
		}
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/vobj", orderName, type,
				childxml, iqs_normal, "");
	}

	// 预置点操作
	public void request_presetPointOperate(String method, Scene scene,
			String presetPoints, String orderName) {
		// A null or empty method means a GET, and presetPoints is then left out of the body.
		IQ.Type type;
		String Str_method = "";
		if (method != null && !method.equals("")) {
			type = IQ.Type.SET;
			Str_method = " method=\"" + method + "\"";
		} else {
			type = IQ.Type.GET;
		}
		String part1 = "<preset" + Str_method + ">" + "<device id=\""
				+ String.valueOf(scene.getMid()) + "\" type=\""
				+ String.valueOf(scene.getType()) + "\"/>";
		String part2 = "</preset>";
		if (type != IQ.Type.GET) {
			part1 += presetPoints;
		}
		String childxml = part1 + part2;
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/preset", orderName, type,
				childxml, iqs_normal, "");
	}

	// 请求图片视频流
	public void getTrans(Scene scene, String orderName, String size,
			String ts, IotEvtPic evtPic, String to) {
		// The order name chooses the image element: names containing "realpic" or "realimg"
		// request a live picture with an optional timestamp, names containing "prepic" request a
		// preset picture, and any other name sends neither. The request goes to "to" with "/gsiot"
		// when it is given.
		String part1 = "", part2 = "", part3 = "";
		if (scene != null) {
			part1 = "<device id=\"" + String.valueOf(scene.getMid())
					+ "\" type=\"" + String.valueOf(scene.getType()) + "\"/>";
		}
		if (orderName.contains("realpic") || orderName.contains("realimg")) {
			part2 = "<realpic size =\"" + size + "\"";
			if (ts != null)
				part2 += " ts=\"" + ts + "\"";
			part2 += "/>";
		} else if (orderName.contains("prepic")) {
			part2 = "<prepic size =\"" + size + "\"" + "/>";
		}
		if (evtPic != null)
			part3 = evtPic.toXML();
		String childxml = "<trans>" 
				+ part1 
				+ part2 
				+ part3 
				+ "</trans>";
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/trans", orderName,
				IQ.Type.GET, childxml, iqs_normal, to);
	}

	// 消息内容 当前物联网系统不需要判断是否发送成功
	public synchronized void sendMessageForHelp(IotMessageForHelp msg,
			String orderName, String menbers) {
		String[] list = menbers.split("<=>");
		if (list.length > 0) {
			for (int i = 1; i < list.length; i++) {
				String tojidStr = list[i];
				if (!tojidStr.endsWith("@iot.example")) {
					tojidStr += "@iot.example";
				}
				msg.setTojid(tojidStr);
				String mOrderName;
				if (orderName.startsWith("msgtouser")) {
					mOrderName = orderName + "_" + i + "<=>" + tojidStr;
					sendMSG(mOrderName, msg);
				} else {
					mOrderName = orderName + "_" + i;
					String childxml = msg.toXML();
					sendIQ("http://www.gswww.cn/protocol/message",
							mOrderName, IQ.Type.SET, childxml, null, "");
				}
			}
		}
	}

	public void actbind(IotActBind actbind, String orderName, String to) {
		// Sent to "to", unless the order name contains "setactbind", in which case sendIQ takes
		// the target from the name.
		String childxml = actbind.toXML();
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/actbind", orderName,
				IQ.Type.SET, childxml, iqs_normal, to);
	}

	/**
	 * iq消息发送
	 * 
	 * @param namespace
	 *            命名空间
	 * @param orderName
	 *            消息接收id
	 * @param type
	 *            消息类型
	 * @param childxml
	 *            内容
	 * @param resourceList
	 *            等待内容队列
	 */
	public void sendIQ(String namespace, String orderName, IQ.Type type,
			String childxml, List<SendIQ> resourceList, String to) {

		// The stored AppInfo row is required, because its JID is the default target. The target is
		// chosen in order: the recorded web camera JID, the web service for "msgforhelp" orders,
		// the part after "<=>" for "msgtouser", the second dash-separated part for "setactbind",
		// then "to", and finally the controller. Each target except the web service gets the
		// "/gsiot" resource.
		AppInfo appInfo = DataSupport.findFirst(AppInfo.class);
		String controller = appInfo.getJid();
		SendIQ myIq = new SendIQ();
		myIq.setRequestCount(0);
		myIq.setNamespace(namespace);
		myIq.setPacketID(orderName);
		if (orderName.equals("webCamera")) {
			myIq.setTo(webJID + "/gsiot");
		} else if (orderName.startsWith("msgforhelp")) {
			myIq.setTo("webservice@iot.example/iotserver-side");
		} else if (orderName.startsWith("msgtouser")) {
			String tojid = orderName.split("<=>")[1];
			myIq.setTo(tojid + "/gsiot");
		} else if (orderName.contains("setactbind")) {
			String tojid = orderName.split("-")[1];
			myIq.setTo(tojid + "/gsiot");
		} else if (to != null && !to.equals("")) {
			myIq.setTo(to + "/gsiot");
		} else {
			myIq.setTo(controller + "/gsiot");
		}
		myIq.setType(type);
		// The child element name must match the providers registered in addProvider: "gstalk" for
		// talk orders, "query" for disco lookups, and "gsiot" for everything else.
		if (orderName.startsWith("talk_")) {
			myIq.setTag("gstalk");
		} else if (orderName.contains("findiot")) {
			myIq.setTag("query");
		} else {
			myIq.setTag("gsiot");
		}
		myIq.setChildxml(childxml);
		// Only requests with a list and a non-empty order name are tracked. The order name becomes
		// the packet ID used later to match the reply.
		// replies remove entries on Smack's listener thread (processPacket): one lock for both sides
		if (resourceList != null && !orderName.equals(""))
			synchronized (this) {
				resourceList.add(myIq);
			}

		// 判断网络状态
		if (xmppCon != null && xmppCon.isAuthenticated() && xmppCon.isConnected()) {
			// When the session is down, the request stays in its list (if tracked) and run is
			// posted to reconnect. Later TimeoutDetection passes resend it or expire it.
			xmppCon.sendPacket(myIq);

		} else {
			mhandler.post(run);
		}

		// The web user-state check runs on the first send after the flag is cleared. Every later
		// send posts webrunnable, which clears the flag after 60 seconds, so the check repeats at
		// most about once a minute while requests keep flowing.
		boolean getuserstate = gssetting.getBoolean(
				"getuserstate", false);
		if (!getuserstate) {
			if (mjid == null) {
				mjid = appInfo.getUsername();
			}

			// 进行用户验证
			gssetting.edit().putBoolean("getuserstate", true)
					.commit();
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("username", mjid);
			paramMap.put("password", mPassword);
			paramMap.put("devtoken", GSUtil.getUniversalID(mcontext));
			wservice.setMethod("UserState");
			wservice.request(paramMap);
		} else {
			handler.postDelayed(webrunnable, 60000);
		}

		// The timeout timer is restarted on each tracked send, so a steady stream of requests
		// keeps pushing the next check later. With no usable network (time 0), it is not started.
		if (resourceList != null && resourceList.size() > 0) {
			mhandler.removeCallbacks(TimeoutDetection);
			int time = getnetworktype("iq");
			if (time != 0)
				mhandler.postDelayed(TimeoutDetection, time * 1000);
		}
	}

	public void sendMSG(String orderName, IotMessageForHelp message) {
		// The recipient is the text after "<=>" in the order name. The message is sent only when a
		// connection object exists, and nothing is tracked.
		String tojid = orderName.split("<=>")[1];
		Message msg = new Message(tojid, Message.Type.normal);
		msg.setSubject(message.getSubject());
		msg.setBody(message.getBody());
		if (xmppCon != null)
			xmppCon.sendPacket(msg);
	}

	/**
	 * Clearing the flag lets the next sendIQ run the web user-state check again. removeCallbacks
	 * drops the other copies that sends queued in the meantime.
	 */
	Runnable webrunnable = new Runnable() {
		@Override
		public void run() {
			gssetting.edit().putBoolean("getuserstate", false)
					.commit();
			handler.removeCallbacks(this);
		}
	};

	@Override
	public void OnWebUserState(int mod) {
		handler.postDelayed(webrunnable, 60000);
		if (mod != -1) {
			if (mjid == null) {
				AppInfo appInfo = DataSupport
						.findFirst(AppInfo.class);
				mjid = appInfo.getUsername();
			}

			List<User> users = DataSupport
					.where("username=?", mjid).find(User.class);
			if (users.size() > 0) {
				User user = users.get(0);
				if (user.getSso() != 0
						&& user.getSso() != mod) {
					// 账号状态已变更，需要重新登陆
					ContentValues values = new ContentValues();
					values.put("password", "");
					DataSupport.updateAll(User.class, values,
							"username=?", mjid);

					ContentValues appinfpValues = new ContentValues();
					appinfpValues.put("jid", "");
					appinfpValues.put("displayname", "");
					DataSupport.update(AppInfo.class, appinfpValues,
							1);
					this.Logout();
					_handler.onSSO(R.string.hints,
							R.string.accountchangestate);
				}
			}
		}
	}

	@Override
	public void OnWebJids(String method, List<String> jids) {
	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {

	}

	@Override
	public void OnResult(String method, int code) {
		// Code 11019 from a "UserState" call is reported to the user as a password error; other
		// codes are ignored.
		if (method.startsWith("UserState")) {
			if (code == 11019) {
				_handler.onSSO(R.string.hints,
						R.string.error_pwd);
			}
		}
	}

	/**
	 * Walks the list from the end and removes each entry whose ID equals id or starts with any
	 * non-null prefix in partNames; the exact-ID test runs first. Returns how many entries were
	 * removed, which processPacket uses to decide whether a reply was expected. For example,
	 * prefix "sensorValue" removes a pending "sensorValue_3". Being synchronized, it shares the
	 * client's monitor with TimeoutDetection and sendIQ.
	 */
	public synchronized int deleteIqsFromArray(String id, String[] partNames,
			List<SendIQ> iqsArray) {
		int count = 0;
		for (int i = iqsArray.size() - 1; i >= 0; i--) {
			SendIQ myIQ = iqsArray.get(i);
			if (id!=null&&myIQ.getPacketID().equals(id)) {
				count++;
				iqsArray.remove(i);
			} else if (partNames != null) {
				for (String item_check : partNames) {
					if (item_check != null && myIQ.getPacketID().length()>=item_check.length()
							&& myIQ.getPacketID().substring(0,item_check.length())
							.equals(item_check)) {
						count++;
						iqsArray.remove(i);
						break;
					}
				}
			}
		}
		return count;
	}

	public void sendSystemSetting(String orderName, IotSystemSetting systemSetting) {
		IQ.Type type;
		// Only "getfun" and "getspec" are queries; every other method is sent as a SET.
		if (systemSetting.getMethod().equals("getfun")
				|| systemSetting.getMethod().equals("getspec")) {
			type = IQ.Type.GET;
		} else {
			type = IQ.Type.SET;
		}
		String childxml = systemSetting.toXML();
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/setting", orderName,
				type, childxml, iqs_normal, "");
	}

	public void sendRemoteStudy(String orderName, IotRemoteStudy remoteStudy) {
		// Replies to these orders are matched against the pending lists by processPacket only when
		// their ID contains "Study".
		String childxml = remoteStudy.toXML();
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/remotestudy", orderName,
				IQ.Type.SET, childxml, iqs_normal, "");
	}

	public void sendShowHide(String orderName, String info) {
		String childxml = "<showhide";
		// info is split at "_"; for example, "x_12_34_5" gives dtp 12, did 34 and aid 5. "getHide"
		// sends dtp only when info has more than one part. setShow, setHide and delete need at
		// least three parts, and a name matching none of these sends a bare showhide element.
		String[] infoStrings = info.split("_");
		if (orderName.contains("getHide")) {
			childxml += " cmd=\"gethide\"";
			if (infoStrings.length != 1) {
				childxml += " dtp=\"" + infoStrings[1] + "\"";
			}
		} else if (orderName.contains("setShow")
				|| orderName.contains("setHide") || orderName.contains("delete")) {
			String cmd = "";
			if (orderName.contains("setShow")) {
				cmd = "setshow";
			} else if (orderName.contains("setHide")) {
				cmd = "sethide";
			} else if (orderName.contains("delete")) {
				cmd = "delete";
			}
			childxml += " cmd=\"" + cmd + "\"" 
					+ " dtp=\"" + infoStrings[1] + "\"" 
					+ " did=\"" + infoStrings[2] + "\"";
			if (infoStrings.length > 3) {
				childxml += " aid=\"" + infoStrings[3] + "\"";
			}
		}
		childxml += "></showhide>";
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/showhide", orderName,
				IQ.Type.SET, childxml, iqs_normal, "");

	}
	
	public void sendLinkage(String orderName, IotLinkage linkage) {
		// Tracked in iqs_normal under the caller's ID, like the other SET senders.
		String childxml = linkage.toXML();
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/linkage", orderName,
				IQ.Type.SET, childxml, iqs_normal, "");
	}
	
	public void sendPreCfg(String orderName, IotPreCfg preCfg) {
		// Unlike the other settings senders, preset configuration is sent as a GET.
		String childxml=preCfg.toXML();
		deleteIqsFromArray(orderName, null, iqs_normal);
		sendIQ("http://www.gswww.cn/protocol/precfg", orderName,
				IQ.Type.GET, childxml, iqs_normal,"");
	}

}

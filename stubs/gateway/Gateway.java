/*
 * Stand-in for the IoT gateways (the devices the app talks to over XMPP). The devices are not rebuilt:
 * this is a plain working stand-in that answers the app's gateway IQs from an in-memory state
 * (no canned transcripts), run in its own JVM with Smack 3.2.1:
 *   java -cp "$(cat target/classpath.txt)" stubs/gateway/Gateway.java
 * It logs in to 127.0.0.1:5222 (service iot.example, legacy jabber:iq:auth, no TLS) as ctl001 (security
 * gateway), gie001 (robot gateway), ctl002 (unbound gateway for binding, when its account exists), all with
 * resource gsiot, and as webservice/iotserver-side; then prints READY.
 * Bind and unbind requests must carry the app's signature made with the gateway's activation code and the
 * user's password, which it reads from the web stand-in (the vendor's server holds the accounts).
 * Also: UDP Wi-Fi pairing responder on 127.0.0.1:21680 and a control port on 127.0.0.1:18091
 * (reset | chat <gw> <user> <subject>\t<body> | log | value <gw> <id>/<type>/<addr> <cur> | offline <gw> | online <gw>).
 * Every request is printed as "REQ <gw> <from> <type> <id> <ns> <xml>" (empty id as "-"), every reply or push as
 * "RES <gw> <to> <type> <id> <ns> <xml>"; other lines: LOGIN, READY, CONTROL, CHAT, MSGFORHELP, UDP, ... .
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

/**
 * Logs in over XMPP as each gateway in GATEWAYS and as the web service, and answers their IQs from
 * memory rather than from devices. Each gateway's State, built by fixtures at start and again on a
 * control-port reset, holds its devices, users, rules and settings. dispatch sends a request to
 * the handler for its namespace, which reads or changes that State under LOCK and returns
 * {namespace, child xml} for onPacket to send back as a result. Sets resent within ten seconds get
 * the cached first answer. A UDP responder acknowledges Wi-Fi pairing, and a TCP control port lets
 * tests reset, read the log, send chats, change readings or take gateways offline.
 */
public class Gateway {
	static final String DOMAIN = "iot.example";
	static final String P = "http://www.gswww.cn/protocol/";
	static final String DISCO = "http://jabber.org/protocol/disco#info";
	static final String[] PROTOCOLS = { "iot", "device#control", "heartbeat", "device#info", "event", "device#manager",
			"playback", "relation", "result", "device#state", "talk", "update", "authority", "authority#user", "preset",
			"report", "change", "vobj", "trans", "message", "actbind", "applyowner", "setting", "remotestudy",
			"showhide", "linkage", "precfg" };
	static final String[] GATEWAYS = { "ctl001", "gie001", "ctl002" };
	static final String OWNER = "13800000000@" + DOMAIN;
	static final String SUBUSER = "13900000000@" + DOMAIN;
	static final String PASSWORD = "gateway";
	static final int UDP_PORT = 21680, CONTROL_PORT = 18091;
	// the loopback address of this set of hosts (stubs/start.sh: IOT_IP)
	static final String IP = System.getenv().getOrDefault("IOT_IP", "127.0.0.1");

	static final Object LOCK = new Object();
	static final Map<String, Gw> gws = new LinkedHashMap<>();
	static Gw web;
	static final Deque<String> recent = new ArrayDeque<>();
	static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	static PrintStream out;
	static DocumentBuilder db;
	static String picSmall, picLarge;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		db = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder();
		// no file-transfer proxy socket (Smack would listen on port 7777)
		org.jivesoftware.smack.SmackConfiguration.setLocalSocks5ProxyEnabled(false);
		// Every picture that trans serves (real, preset or event) is one of these two generated
		// colour gradients, 96x72 for size "s" and 320x240 for any other size, and never a frame
		// from a camera.
		picSmall = jpeg(96, 72);
		picLarge = jpeg(320, 240);
		ProviderManager pm = ProviderManager.getInstance();
		RawProvider raw = new RawProvider();
		for (String p : PROTOCOLS)
			for (String tag : new String[] { "gsiot", "gstalk", "query" })
				pm.addIQProvider(tag, P + p, raw);
		pm.addIQProvider("query", DISCO, raw);

		for (String name : GATEWAYS) {
			Gw gw = new Gw(name, "gsiot");
			gw.st = State.fixtures(name);
			gws.put(name, gw);
		}
		web = new Gw("webservice", "iotserver-side");
		startUdp();
		startControl();
		for (Gw gw : gws.values()) {
			boolean needed = !gw.name.equals("ctl002");
			if (!gw.connect(needed ? 150 : 3) && needed)
				throw new IllegalStateException(gw.name + " could not log in");
		}
		if (!web.connect(150))
			throw new IllegalStateException("webservice could not log in");
		print("READY");
		// Smack's and our threads are daemons: main keeps the JVM alive until stop.sh ends it
		while (true)
			Thread.sleep(60000);
	}

	// ---------------------------------------------------------------------------------------------
	// XMPP plumbing

	/** An IQ whose child element is kept as an XML string (requests in, replies and pushes out). */
	static class RawIQ extends IQ {
		final String tag, ns, xml;

		RawIQ(String tag, String ns, String xml) {
			this.tag = tag;
			this.ns = ns;
			this.xml = xml;
		}

		@Override
		public String getChildElementXML() {
			return xml;
		}
	}

	/** Captures the child element as XML, so Smack delivers the IQ instead of answering feature-not-implemented. */
	static class RawProvider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser p) throws Exception {
			String tag = p.getName(), ns = p.getNamespace();
			StringBuilder sb = new StringBuilder();
			startTag(sb, p, ns, true);
			int depth = 1;
			Deque<String> nss = new ArrayDeque<>();
			nss.push(ns);
			while (depth > 0) {
				int ev = p.next();
				if (ev == XmlPullParser.START_TAG) {
					startTag(sb, p, nss.peek(), false);
					nss.push(p.getNamespace());
					depth++;
				} else if (ev == XmlPullParser.END_TAG) {
					sb.append("</").append(p.getName()).append('>');
					nss.pop();
					depth--;
				} else if (ev == XmlPullParser.TEXT) {
					sb.append(esc(p.getText()));
				} else if (ev == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			return new RawIQ(tag, ns, sb.toString());
		}

		private static void startTag(StringBuilder sb, XmlPullParser p, String parentNs, boolean root) {
			sb.append('<').append(p.getName());
			String ns = p.getNamespace();
			if (root || (ns != null && !ns.equals("") && !ns.equals(parentNs)))
				sb.append(" xmlns=\"").append(esc(ns)).append('"');
			for (int i = 0; i < p.getAttributeCount(); i++)
				sb.append(' ').append(p.getAttributeName(i)).append("=\"").append(esc(p.getAttributeValue(i))).append('"');
			sb.append('>');
		}
	}

	/** One logged-in jid: a gateway (resource gsiot) or the web service. */
	static class Gw {
		final String name, resource;
		XMPPConnection conn;
		State st;
		final Map<String, Object[]> cache = new LinkedHashMap<>();

		Gw(String name, String resource) {
			this.name = name;
			this.resource = resource;
		}

		boolean connect(int tries) {
			for (int i = 0; i < tries; i++) {
				XMPPConnection x = null;
				try {
					ConnectionConfiguration c = new ConnectionConfiguration(IP, 5222, DOMAIN);
					c.setSASLAuthenticationEnabled(false);
					c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
					c.setCompressionEnabled(false);
					c.setReconnectionAllowed(true);
					c.setDebuggerEnabled(false);
					c.setRosterLoadedAtLogin(false);
					x = new XMPPConnection(c);
					x.connect();
					x.addPacketListener(pk -> onPacket(this, (RawIQ) pk), new PacketTypeFilter(RawIQ.class));
					x.addConnectionListener(new ConnectionListener() {
						public void connectionClosed() {
							print("DISCONNECTED " + name);
						}

						public void connectionClosedOnError(Exception e) {
							print("DISCONNECTED " + name + " " + e.getMessage());
						}

						public void reconnectingIn(int s) {
						}

						public void reconnectionSuccessful() {
							print("RECONNECTED " + name);
						}

						public void reconnectionFailed(Exception e) {
						}
					});
					x.login(name, PASSWORD, resource);
					conn = x;
					print("LOGIN " + name + "@" + DOMAIN + "/" + resource);
					return true;
				} catch (Exception e) {
					if (x != null)
						x.disconnect();
					if (i == tries - 1)
						print("LOGINFAIL " + name + " " + e.getMessage());
					sleep(200);
				}
			}
			return false;
		}

		void disconnect() {
			if (conn != null) {
				XMPPConnection c = conn;
				conn = null;
				c.disconnect();
			}
		}

		void send(String to, IQ.Type type, String id, String ns, String xml) {
			RawIQ iq = new RawIQ("", ns, xml);
			iq.setType(type);
			iq.setPacketID(id);
			iq.setTo(to);
			XMPPConnection c = conn;
			if (c != null && c.isConnected()) {
				c.sendPacket(iq);
				log("RES " + name + " " + to + " " + type + " " + id + " " + ns + " " + xml, false);
			}
		}
	}

	static void onPacket(Gw gw, RawIQ iq) {
		IQ.Type type = iq.getType();
		if (type != IQ.Type.GET && type != IQ.Type.SET)
			return;
		String id = iq.getPacketID() == null ? "" : iq.getPacketID();
		String from = iq.getFrom();
		// an empty id (heartbeat, playback keepalive) is logged as "-"
		log("REQ " + gw.name + " " + from + " " + type + " " + (id.equals("") ? "-" : id) + " " + iq.ns + " " + iq.xml, true);
		String[] reply;
		synchronized (LOCK) {
			// A resent set (same sender, id and body) gets the first answer again instead of being applied twice.
			String key = from + "|" + id + "|" + iq.xml;
			long now = System.currentTimeMillis();
			for (Iterator<Object[]> it = gw.cache.values().iterator(); it.hasNext();)
				if (now - (Long) it.next()[0] > 10000)
					it.remove();
			Object[] hit = type == IQ.Type.SET ? gw.cache.get(key) : null;
			if (hit != null) {
				reply = (String[]) hit[1];
			} else {
				try {
					Element root = db.parse(new InputSource(new StringReader(iq.xml))).getDocumentElement();
					Req r = new Req(gw, from, type == IQ.Type.SET, id, iq.ns, root);
					reply = gw.st == null ? web(r) : dispatch(r);
				} catch (Exception e) {
					print("ERROR " + gw.name + " " + id + " " + e);
					e.printStackTrace(out);
					reply = null;
				}
				// reads sent as sets (linkage get_list, showhide gethide) always get the current state
				if (type == IQ.Type.SET && reply != null && !iq.xml.contains("cmd=\"get"))
					gw.cache.put(key, new Object[] { now, reply });
			}
		}
		if (reply != null && !id.equals(""))
			gw.send(from, IQ.Type.RESULT, id, reply[0], reply[1]);
	}

	/** One request: who asked, what, and the parsed child element. */
	static class Req {
		final Gw gw;
		final State st;
		final String from, bare, id, ns;
		final boolean set;
		final Element root;

		Req(Gw gw, String from, boolean set, String id, String ns, Element root) {
			this.gw = gw;
			this.st = gw.st;
			this.from = from;
			this.bare = from == null ? "" : from.split("/")[0].toLowerCase(Locale.ROOT);
			this.set = set;
			this.id = id;
			this.ns = ns;
			this.root = root;
		}

		/** The request element: the first descendant with this name (requests may be nested), else the root. */
		Element el(String name) {
			NodeList l = root.getElementsByTagName(name);
			return l.getLength() > 0 ? (Element) l.item(0) : root;
		}

		Element find(String name) {
			NodeList l = root.getElementsByTagName(name);
			return l.getLength() > 0 ? (Element) l.item(0) : null;
		}
	}

	// reply helpers: {namespace, child xml}
	static String[] gsiot(String ns, String inner) {
		return new String[] { ns, "<gsiot xmlns=\"" + ns + "\">" + inner + "</gsiot>" };
	}

	static String[] result(String ns, int code, String message) {
		return gsiot(P + "result", "<result><namespace>" + esc(ns) + "</namespace><code>" + code + "</code><message>"
				+ message + "</message></result>");
	}

	static String[] noPermission(Req r) {
		return result(r.ns, -5, "fail");
	}

	// ---------------------------------------------------------------------------------------------
	// State

	static class Addr {
		int data, type, readtype, datatype;
		String name, cur, unit, min, max;

		Addr(int data, int type, String name, int readtype, int datatype, String cur, String unit, String min, String max) {
			this.data = data;
			this.type = type;
			this.name = name;
			this.readtype = readtype;
			this.datatype = datatype;
			this.cur = cur;
			this.unit = unit;
			this.min = min;
			this.max = max;
		}

		String xml() {
			return "<address" + a("data", data) + a("type", type) + a("name", name) + a("readtype", readtype)
					+ a("datatype", datatype) + a("cur_value", cur) + a("unit", unit) + a("min_value", min)
					+ a("max_value", max) + "/>";
		}
	}

	static class Btn {
		int code, extype;
		String name;

		Btn(int code, String name) {
			this.code = code;
			this.name = name;
		}

		String xml() {
			return "<button" + a("code", code) + a("name", name) + a("extype", extype) + "/>";
		}
	}

	static class Dev {
		int id, type, readtype = -1, useable = 1, lastctl = -1, busId = 1;
		String name;
		boolean hidden;
		// camera
		String url, camState = "stop";
		int ptzAng = 90, park = 0;
		boolean track = true;
		final List<int[]> presets = new ArrayList<>(); // {id}
		final List<String> presetNames = new ArrayList<>();
		final List<int[]> children = new ArrayList<>(); // relation {id,type}
		// rs485 / can / rfremote
		final List<Addr> addrs = new ArrayList<>();
		final List<Btn> btns = new ArrayList<>();
		// event
		int evState = 0;
		final List<Element> things = new ArrayList<>();

		Dev(int id, int type, String name) {
			this.id = id;
			this.type = type;
			this.name = name;
		}

		String head(boolean close) {
			return "<device" + a("id", id) + a("type", type) + a("name", name)
					+ (readtype >= 0 ? a("readtype", readtype) : "") + a("useable", useable)
					+ (lastctl >= 0 ? a("lastctl", lastctl) : "") + (close ? "/>" : ">");
		}

		String control() {
			switch (type) {
			case 7:
				return "<camera><protocol>rtmp</protocol><url>" + esc(url) + "</url><state>" + camState
						+ "</state><buffertime>2</buffertime><talk/><sound>1</sound><record>1</record>"
						+ "<ptz" + a("ang", ptzAng) + "/><focal/><track><enable>" + track + "</enable></track>"
						+ "<parkaction" + a("enable", park) + "/><ptzsel/></camera>";
			case 12: {
				StringBuilder sb = new StringBuilder("<rs485device" + a("device_id", busId) + a("command", 3) + ">");
				for (Addr ad : addrs)
					sb.append(ad.xml());
				return sb.append("</rs485device>").toString();
			}
			case 10: {
				StringBuilder sb = new StringBuilder("<candevice" + a("device_id", busId) + a("pro_id", 1)
						+ a("addr_count", addrs.size()) + a("command", 3) + a("protocol", "can") + a("var", "0") + ">");
				for (Addr ad : addrs)
					sb.append(ad.xml());
				return sb.append("</candevice>").toString();
			}
			case 8: {
				StringBuilder sb = new StringBuilder("<rfremote>");
				for (Btn b : btns)
					sb.append(b.xml());
				return sb.append("</rfremote>").toString();
			}
			default:
				return "";
			}
		}

		Addr addr(int data) {
			for (Addr ad : addrs)
				if (ad.data == data)
					return ad;
			return null;
		}

		Btn btn(int code) {
			for (Btn b : btns)
				if (b.code == code)
					return b;
			return null;
		}
	}

	static class User {
		String jid, name;
		int enable = 1;
		String u = "al", d = "al", m = "al";
		final Map<String, Integer> devs = new LinkedHashMap<>(); // "id-type" -> authority
		final Map<String, Integer> mods = new LinkedHashMap<>(); // module type -> authority

		User(String jid, String name, int enable) {
			this.jid = jid;
			this.name = name;
			this.enable = enable;
		}

		String xml(boolean simple, String resultXml) {
			StringBuilder sb = new StringBuilder("<user" + a("jid", jid) + a("name", name) + a("enable", enable) + ">");
			sb.append("<ov" + a("u", u) + a("d", d) + a("m", m) + "/>");
			if (!simple) {
				for (Map.Entry<String, Integer> e : devs.entrySet()) {
					String[] k = e.getKey().split("-");
					sb.append("<device" + a("id", k[0]) + a("type", k[1]) + a("authority", e.getValue()) + "/>");
				}
				for (Map.Entry<String, Integer> e : mods.entrySet())
					sb.append("<module" + a("type", e.getKey()) + a("authority", e.getValue()) + "/>");
			}
			if (resultXml != null)
				sb.append(resultXml);
			return sb.append("</user>").toString();
		}
	}

	static class State {
		String gw, owner, cfg, talkUser, captcha = "1234", version = "2.3.5", latest = "2.4.0", update = "update";
		String actcode; // the activation code printed on the gateway
		int cfgVer = 1, nextThing = 10, nextPreset = 10, nextRule = 10, nextVobj = 10, nextKey = 1, updatePolls;
		int board = 1, mobile = 1, events = 1, curstate = 1;
		long started = System.currentTimeMillis() / 1000;
		Document doc = db.newDocument();
		Element alarmguard;
		final LinkedHashMap<String, String> funs = new LinkedHashMap<>();
		final List<Dev> devs = new ArrayList<>();
		final List<Dev> vobjs = new ArrayList<>();
		final List<User> users = new ArrayList<>();
		final List<Element> rules = new ArrayList<>();
		final Map<Integer, Dev> keys = new HashMap<>();
		final List<Dev> ruleDevs = new ArrayList<>(); // the actions of linkage rules (type 8003)
		// remote study
		String study = "idle", studyTo;
		int studyMod = 1, studySig = 1, studyFreq = 315, studyPass = 0, nextSignal = 1, pushes;
		final List<int[]> learned = new ArrayList<>(); // {id, same}
		ScheduledFuture<?> studyTask;

		void bump() {
			cfgVer++;
			cfg = gw + "-" + cfgVer;
		}

		Dev dev(int id, int type) {
			for (Dev d : devs)
				if (d.id == id && d.type == type)
					return d;
			if (type == 8001)
				for (Dev d : vobjs)
					if (d.id == id)
						return d;
			if (type == 8003 && rule(this, String.valueOf(id)) != null) {
				for (Dev d : ruleDevs)
					if (d.id == id)
						return d;
				Dev d = new Dev(id, 8003, "");
				ruleDevs.add(d);
				return d;
			}
			return null;
		}

		User user(String jid) {
			if (jid == null)
				return null;
			// the app names users on several domains (@iot.example, @fennenia.cn, cut short): the account is the local part
			String j = jid.split("@")[0];
			for (User u : users)
				if (u.jid.split("@")[0].equalsIgnoreCase(j))
					return u;
			return null;
		}

		/** Listed users other than the owner are restricted; unknown users (not managed here) act like the owner. */
		boolean restricted(String bare) {
			User u = user(bare);
			return u != null && !u.jid.equalsIgnoreCase(owner == null ? "" : owner);
		}

		int devAuth(String bare, int id, int type) {
			if (!restricted(bare))
				return 3;
			User u = user(bare);
			Integer all = u.devs.get("0-999");
			if (all != null && all != 0)
				return all;
			Integer v = u.devs.get(id + "-" + type);
			return v == null ? 0 : v;
		}

		int modAuth(String bare, String module) {
			if (!restricted(bare))
				return 3;
			User u = user(bare);
			Integer all = u.mods.get("all");
			if (all != null && all != 0)
				return all;
			Integer v = u.mods.get(module);
			return v == null ? 0 : v;
		}

		static State fixtures(String gw) {
			State s = new State();
			s.gw = gw;
			s.cfg = gw + "-1";
			s.owner = gw.equals("ctl002") ? null : OWNER;
			s.actcode = gw.equals("ctl002") ? "123456" : "654321";
			s.funs.put("Picpre", "1");
			s.funs.put("TrigAlmInt", "30");
			s.funs.put("WLAN", "f=1,ssid=home,signal=80");
			s.funs.put("IP", "192.0.2.20,192.0.2.21,198.51.100.20");
			s.funs.put("NetPrority", "type=1,notify=0");
			s.funs.put("BakNet", "type=2,notify=1");
			s.funs.put("captcha", "1");

			Dev cam = new Dev(1, 7, "客厅摄像机");
			cam.url = "rtmp://media.example/gslive/" + gw + "-cam1";
			String[] pn = { "门口", "窗户", "沙发" };
			for (int i = 0; i < pn.length; i++) {
				cam.presets.add(new int[] { i + 1 });
				cam.presetNames.add(pn[i]);
			}
			cam.children.add(new int[] { 3, 12 });
			cam.children.add(new int[] { 4, 8 });
			cam.children.add(new int[] { 6, 12 });
			s.devs.add(cam);

			Dev door = new Dev(2, 6, "前门门磁");
			door.evState = 1;
			door.things.add(s.xml("<messagething id=\"1\" enable=\"1\" to=\"13800000000@fennenia.cn\" subject=\"门磁报警/s:door\""
					+ " force=\"0\" interval=\"0\" lv=\"1\"><text>前门打开</text></messagething>"));
			door.things.add(s.xml("<devicething id=\"2\" enable=\"1\" force=\"0\" interval=\"0\" lv=\"2\""
					+ " ctl_devtype=\"12\" ctl_devid=\"3\" ctl_addr=\"1\" ctl_value=\"1\"/>"));
			s.devs.add(door);

			Dev panel = new Dev(3, 12, "智能控制面板");
			panel.readtype = 2;
			panel.busId = 1;
			panel.addrs.add(new Addr(1, 3, "客厅灯", 2, 0, "0", "", "0", "1"));
			panel.addrs.add(new Addr(2, 4, "温度", 1, 1, "24.5", "℃", "-20", "60"));
			panel.addrs.add(new Addr(3, 5, "湿度", 1, 1, "55", "%", "0", "100"));
			panel.addrs.add(new Addr(4, 16, "PM2.5", 1, 1, "35", "μg/m³", "0", "500"));
			panel.addrs.add(new Addr(5, 3, "阳台灯", 2, 0, "0", "", "0", "1")); // the sensor has one too: a voice choice
			s.devs.add(panel);

			Dev remote = new Dev(4, 8, "客厅空调遥控");
			remote.readtype = 2;
			String[] bn = { "开机", "关机", "制冷", "制热" };
			for (int i = 0; i < bn.length; i++)
				remote.btns.add(new Btn(i + 1, bn[i]));
			s.devs.add(remote);

			Dev can = new Dev(5, 10, "CAN总线模块");
			can.readtype = 2;
			can.addrs.add(new Addr(1, 3, "走廊灯", 2, 0, "0", "", "0", "1"));
			can.addrs.add(new Addr(2, 3, "阳台灯", 2, 0, "1", "", "0", "1"));
			s.devs.add(can);

			Dev sensor = new Dev(6, 12, "环境传感器");
			sensor.readtype = 1;
			sensor.busId = 2;
			sensor.addrs.add(new Addr(1, 4, "室外温度", 1, 1, "18.0", "℃", "-40", "80"));
			sensor.addrs.add(new Addr(2, 5, "室外湿度", 1, 1, "60", "%", "0", "100"));
			sensor.addrs.add(new Addr(3, 15, "二氧化碳", 1, 1, "600", "ppm", "0", "5000"));
			sensor.addrs.add(new Addr(4, 3, "阳台灯", 2, 0, "0", "", "0", "1"));
			s.devs.add(sensor);

			Dev tv = new Dev(7, 8, "卧室电视遥控");
			tv.readtype = 2;
			tv.hidden = true;
			tv.btns.add(new Btn(1, "电源"));
			tv.btns.add(new Btn(2, "音量加"));
			s.devs.add(tv);
			Dev win = new Dev(8, 6, "阳台窗磁");
			win.hidden = true;
			s.devs.add(win);

			Dev home = new Dev(1, 8001, "回家模式");
			home.children.add(new int[] { 3, 12 });
			home.children.add(new int[] { 4, 8 });
			s.vobjs.add(home);

			StringBuilder ag = new StringBuilder("<alarmguard>");
			for (int w = 1; w <= 7; w++) {
				ag.append("<w").append(w).append(" ad=\"1\">");
				if (w <= 5)
					ag.append("<t f=\"1\" bh=\"0\" bm=\"0\" eh=\"7\" em=\"59\"/><t f=\"1\" bh=\"18\" bm=\"0\" eh=\"23\" em=\"59\"/>");
				else
					ag.append("<t f=\"1\" bh=\"0\" bm=\"0\" eh=\"23\" em=\"59\"/>");
				ag.append("</w").append(w).append('>');
			}
			s.alarmguard = s.xml(ag.append("</alarmguard>").toString());

			s.rules.add(s.xml("<rule id=\"1\" name=\"温度过高开空调\" enable=\"1\" inter=\"60\" apval=\"0\">"
					+ "<cont f=\"1\" bh=\"8\" bm=\"0\" eh=\"22\" em=\"0\"/><conv f=\"0\"><cmp c1=\"&gt;\" v1=\"30\"/>"
					+ "<obj dtp=\"12\" did=\"3\" atp=\"4\" aid=\"2\"/></conv></rule>"));

			if (s.owner != null) {
				User o = new User(OWNER, "主人", 1);
				o.devs.put("0-999", 3);
				o.mods.put("all", 3);
				s.users.add(o);
				User f = new User(SUBUSER, "家人", 1);
				f.u = "no";
				f.d = "pt";
				f.m = "pt";
				f.devs.put("0-999", 0);
				f.devs.put("1-7", 3);
				f.devs.put("2-6", 1);
				f.devs.put("3-12", 3);
				f.devs.put("4-8", 0);
				f.devs.put("5-10", 0);
				f.devs.put("6-12", 1);
				String[] mods = { "all", "authority", "record", "system", "manager", "event" };
				int[] auth = { 0, 0, 1, 0, 0, 3 };
				for (int i = 0; i < mods.length; i++)
					f.mods.put(mods[i], auth[i]);
				s.users.add(f);
				User g = new User("guest@" + DOMAIN, "游客", 0);
				g.u = "no";
				g.d = "no";
				g.m = "no";
				g.devs.put("0-999", 0);
				g.mods.put("all", 0);
				s.users.add(g);
				if (gw.equals("ctl001")) {
					// ForegroundActivity's visitor account (跳过 on the login screen): may watch the camera
					User v = new User("sample_visitor@" + DOMAIN, "访客", 1);
					v.u = "no";
					v.d = "pt";
					v.m = "no";
					v.devs.put("0-999", 0);
					v.devs.put("1-7", 1);
					v.mods.put("all", 0);
					s.users.add(v);
				}
			}
			return s;
		}

		Element xml(String s) {
			try {
				Element e = db.parse(new InputSource(new StringReader(s))).getDocumentElement();
				return (Element) doc.importNode(e, true);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Dispatch

	static String[] dispatch(Req r) throws Exception {
		String p = r.ns.startsWith(P) ? r.ns.substring(P.length()) : r.ns;
		switch (p) {
		case DISCO:
			return new String[] { DISCO, "<query xmlns=\"" + DISCO + "\"><identity category=\"client\" type=\"pc\""
					+ a("name", r.gw.name) + "/><feature var=\"" + P + "setting\"/><feature var=\"" + P
					+ "iot\"/></query>" };
		case "iot":
			return deviceList(r);
		case "device#info":
			return deviceInfo(r);
		case "device#control":
			return deviceControl(r);
		case "heartbeat":
			return null;
		case "event":
			return event(r);
		case "device#manager":
			return manager(r);
		case "playback":
			return playback(r);
		case "relation":
			return relation(r);
		case "device#state":
			return state(r);
		case "talk":
			return talk(r);
		case "update":
			return update(r);
		case "authority":
			return authority(r);
		case "authority#user":
			return authorityUser(r);
		case "preset":
			return preset(r);
		case "report":
			return report(r);
		case "change":
			return gsiot(r.ns, "<change" + a("cfg", r.st.cfg) + "/>");
		case "vobj":
			return vobj(r);
		case "trans":
			return trans(r);
		case "message":
			return message(r);
		case "actbind":
			return actbind(r);
		case "setting":
			return setting(r);
		case "remotestudy":
			return remoteStudy(r);
		case "showhide":
			return showHide(r);
		case "linkage":
			return linkage(r);
		// The preset configuration list is fixed: the same two objects come back whatever the
		// request asks, and nothing in State changes them.
		case "precfg":
			return gsiot(r.ns, "<precfg cmd=\"getall\" count=\"2\"><begin did=\"0\" dtp=\"0\" aid=\"0\"/><result>1</result>"
					+ "<objlist><obj dtp=\"7\" did=\"1\" v=\"1\"/><obj dtp=\"8001\" did=\"1\" v=\"1\"/></objlist></precfg>");
		default:
			return null; // result, applyowner: never requests
		}
	}

	/** The web service jid: logs the help message (msgforhelp) and echoes it. */
	static String[] web(Req r) {
		if (!r.ns.equals(P + "message"))
			return null;
		return message(r);
	}

	static String[] message(Req r) {
		Element m = r.el("message");
		print("MSGFORHELP " + r.gw.name + " from=" + r.from + " type=" + text(m, "type") + " iotjid=" + text(m, "iotjid")
				+ " tojid=" + text(m, "tojid") + " subject=" + text(m, "subject") + " body=" + text(m, "body"));
		return gsiot(r.ns, ser(m));
	}

	static String[] deviceList(Req r) {
		List<Integer> types = new ArrayList<>();
		Element tl = r.find("typelist");
		if (tl != null)
			for (Element t : children(tl, "type"))
				types.add(Integer.parseInt(t.getTextContent().trim()));
		StringBuilder sb = new StringBuilder();
		for (Dev d : r.st.devs)
			if (!d.hidden && (types.isEmpty() || types.contains(d.type)))
				sb.append(d.head(true));
		return gsiot(r.ns, sb.toString());
	}

	static String[] deviceInfo(Req r) {
		Element e = r.find("device");
		Dev d = e == null ? null : r.st.dev(intAttr(e, "id", -1), intAttr(e, "type", -1));
		if (d == null || d.type == 8001)
			return result(r.ns, -2, "fail");
		return gsiot(r.ns, d.head(false) + d.control() + "</device>");
	}

	static String[] deviceControl(Req r) {
		State st = r.st;
		Element e = r.find("device");
		Dev d = e == null ? null : st.dev(intAttr(e, "id", -1), intAttr(e, "type", -1));
		if (d == null)
			return result(r.ns, -2, "fail");
		int auth = st.devAuth(r.bare, d.id, d.type);
		Element cam = first(e, "camera"), rs = first(e, "rs485device"), can = first(e, "candevice"),
				rf = first(e, "rfremote");
		if (cam != null) {
			if (auth == 0)
				return noPermission(r);
			// Play or stop is only stored in camState. The reply returns the request's url, or the
			// configured rtmp url when the request gives none, and no stream is started here.
			if (first(cam, "state") != null) {
				String state = text(cam, "state");
				d.camState = state.equals("play") ? "play" : "stop";
				String url = text(cam, "url");
				String playUrl = url.equals("") ? d.url : url;
				String share = first(e, "share") != null ? "<share>1</share>" : "";
				return gsiot(r.ns, d.head(false) + "<camera><protocol>rtmp</protocol><url>" + esc(playUrl) + "</url><state>"
						+ d.camState + "</state></camera>" + share + "</device>");
			}
			Element tr = first(cam, "track"), pk = first(cam, "parkaction");
			if (tr != null && first(tr, "enable") != null) {
				String en = text(tr, "enable");
				d.track = en.equals("true") || en.equals("1");
			}
			if (pk != null && pk.hasAttribute("enable"))
				d.park = pk.getAttribute("enable").equals("1") || pk.getAttribute("enable").equals("true") ? 1 : 0;
			return result(r.ns, 1, "succeed");
		}
		Element bus = rs != null ? rs : can;
		if (bus != null) {
			String command = bus.getAttribute("command");
			List<Element> ads = children(bus, "address");
			if (command.equals("6")) {
				if (auth != 2 && auth != 3)
					return noPermission(r);
				for (Element ad : ads) {
					Addr x = d.addr(intAttr(ad, "data", -1));
					if (x == null)
						return result(r.ns, -2, "fail");
					// Writing an address (command 6) only stores the new cur_value text in the
					// Addr; nothing goes out on a bus. Later reads and report then use that stored
					// value.
					x.cur = ad.getAttribute("cur_value");
				}
				return result(r.ns, 2, "succeed");
			}
			if (auth == 0)
				return noPermission(r);
			StringBuilder sb = new StringBuilder();
			for (Element ad : ads) {
				Addr x = d.addr(intAttr(ad, "data", -1));
				if (x == null)
					return result(r.ns, -2, "fail");
				sb.append(x.xml());
			}
			if (ads.isEmpty())
				for (Addr x : d.addrs)
					sb.append(x.xml());
			String el = bus.getTagName();
			String head = el.equals("rs485device") ? "<rs485device" + a("device_id", d.busId) + a("command", 3) + ">"
					: "<candevice" + a("device_id", d.busId) + a("pro_id", 1) + a("addr_count", d.addrs.size())
							+ a("command", 3) + a("protocol", "can") + a("var", "0") + ">";
			return gsiot(r.ns, d.head(false) + head + sb + "</" + el + "></device>");
		}
		if (rf != null) {
			if (auth != 2 && auth != 3)
				return noPermission(r);
			Element b = first(rf, "button");
			Btn x = b == null ? null : d.btn(intAttr(b, "code", -1));
			if (x == null)
				return result(r.ns, -2, "fail");
			// A button press is only kept as lastctl and printed as REMOTE; no radio or infrared
			// signal is sent.
			d.lastctl = x.code;
			print("REMOTE " + r.gw.name + " device=" + d.id + " button=" + x.code + " " + x.name);
			return result(r.ns, 1, "succeed");
		}
		return result(r.ns, -2, "fail");
	}

	static String[] event(Req r) {
		State st = r.st;
		Element ev = r.el("event");
		Element de = first(ev, "device");
		Dev d = de == null ? null : st.dev(intAttr(de, "id", -1), intAttr(de, "type", -1));
		// a combination key (a remote's button, type 504) keeps its own list of actions
		if (d == null && de != null && intAttr(de, "type", -1) == 504)
			d = st.keys.computeIfAbsent(intAttr(de, "id", -1), k -> new Dev(k, 504, ""));
		if (d == null)
			return result(r.ns, -2, "fail");
		String method = ev.hasAttribute("method") ? ev.getAttribute("method") : null;
		List<Element> shown = d.things; // a set answers with the actions it named, each with its result
		if (method != null) {
			if (st.modAuth(r.bare, "event") < 2)
				return noPermission(r);
			Element dO = first(ev, "do");
			if (dO == null) {
				Element at = first(ev, "attribute");
				if (at != null && first(at, "state") != null)
					d.evState = Integer.parseInt(text(at, "state"));
			} else {
				shown = new ArrayList<>();
				for (Element t : children(dO, null)) {
					Element done = editThing(st, d, t, method);
					if (done != null)
						shown.add(done);
				}
				d.things.sort((x, y) -> Integer.compare(intAttr(x, "lv", 99), intAttr(y, "lv", 99)));
			}
		}
		StringBuilder sb = new StringBuilder("<event" + (method != null ? a("method", method) : "") + ">");
		sb.append("<device" + a("id", d.id) + a("type", d.type) + "/><do>");
		for (Element t : shown) {
			Element c = named(st, t);
			if (method != null)
				c.appendChild(st.doc.createElement("result")).setTextContent("succeed");
			sb.append(ser(c));
		}
		sb.append("</do><state>").append(d.evState).append("</state></event>");
		return gsiot(r.ns, sb.toString());
	}

	/** An action as the gateway shows it: a copy with the device and unit names the protocol carries. */
	static Element named(State st, Element t) {
		Element c = (Element) t.cloneNode(true);
		Dev x = st.dev(intAttr(c, "ctl_devid", -1), intAttr(c, "ctl_devtype", -1));
		if (x != null) {
			c.setAttribute("ctl_devname", x.name);
			String unit = unitName(x, intAttr(c, "ctl_addr", -1));
			if (unit != null)
				c.setAttribute("ctl_addrname", unit);
		}
		for (Element de : children(c, "device")) {
			Dev y = st.dev(intAttr(de, "id", -1), intAttr(de, "type", -1));
			if (y == null)
				continue;
			de.setAttribute("name", y.name);
			NodeList units = de.getElementsByTagName("*");
			for (int i = 0; i < units.getLength(); i++) {
				Element u = (Element) units.item(i);
				String n = unitName(y, intAttr(u, u.getTagName().equals("button") ? "code" : "data", -1));
				if ((u.getTagName().equals("address") || u.getTagName().equals("button")) && n != null)
					u.setAttribute("name", n);
			}
		}
		return c;
	}

	/** The name of a device's address, button or preset n; null if it has none. */
	static String unitName(Dev d, int n) {
		if (d.addr(n) != null)
			return d.addr(n).name;
		if (d.btn(n) != null)
			return d.btn(n).name;
		for (int i = 0; i < d.presets.size(); i++)
			if (d.presets.get(i)[0] == n)
				return d.presetNames.get(i);
		return null;
	}

	/** Applies one action of a set; returns it as it now stands (the removed one for delete), null if unknown. */
	static Element editThing(State st, Dev d, Element t, String method) {
		if (method.equals("add")) {
			Element n = (Element) st.doc.importNode(t, true);
			for (Element at : children(n, "attribute"))
				n.removeChild(at);
			n.setAttribute("id", String.valueOf(st.nextThing++));
			if (!n.hasAttribute("lv") || n.getAttribute("lv").equals("-1"))
				n.setAttribute("lv", String.valueOf(d.things.size() + 1));
			d.things.add(n);
			return n;
		}
		Element cur = null;
		for (Element x : d.things)
			if (x.getTagName().equals(t.getTagName()) && x.getAttribute("id").equals(t.getAttribute("id")))
				cur = x;
		if (cur == null)
			return null;
		if (method.equals("delete")) {
			d.things.remove(cur);
			return cur;
		}
		NamedNodeMap as = t.getAttributes();
		for (int i = 0; i < as.getLength(); i++)
			if (!as.item(i).getNodeName().equals("id"))
				cur.setAttribute(as.item(i).getNodeName(), as.item(i).getNodeValue());
		for (Element c : children(t, null)) {
			if (c.getTagName().equals("attribute")) {
				for (Element f : children(c, null)) {
					Element old = first(cur, f.getTagName());
					if (old != null)
						old.setTextContent(f.getTextContent());
					else if (f.getTagName().equals("text"))
						cur.appendChild(st.doc.importNode(f, true));
					else
						cur.setAttribute(f.getTagName(), f.getTextContent());
				}
			} else {
				Element old = first(cur, c.getTagName());
				Node n = st.doc.importNode(c, true);
				if (old != null)
					cur.replaceChild(n, old);
				else
					cur.appendChild(n);
			}
		}
		return cur;
	}

	static String[] manager(Req r) {
		State st = r.st;
		Element m = r.el("manager");
		Element de = first(m, "device");
		Dev d = de == null ? null : st.dev(intAttr(de, "id", -1), intAttr(de, "type", -1));
		if (d == null)
			return result(r.ns, -2, "fail");
		if (st.modAuth(r.bare, "manager") < 2)
			return noPermission(r);
		String method = m.hasAttribute("method") ? m.getAttribute("method") : "edit";
		Element rf = first(de, "rfremote"), bus = first(de, "rs485device");
		if (bus == null)
			bus = first(de, "candevice");
		String body;
		if (rf != null) {
			Element b = first(rf, "button");
			Btn x = b == null ? null : d.btn(intAttr(b, "code", -1));
			if (x == null)
				return result(r.ns, -2, "fail");
			x.name = nameOf(b, x.name);
			body = "<device" + a("id", d.id) + a("type", d.type) + a("name", d.name) + "><rfremote><button"
					+ a("code", x.code) + a("name", x.name) + "><result>succeed</result></button></rfremote></device>";
		} else if (bus != null) {
			Element ad = first(bus, "address");
			Addr x = ad == null ? null : d.addr(intAttr(ad, "data", -1));
			if (x == null)
				return result(r.ns, -2, "fail");
			x.name = nameOf(ad, x.name);
			body = "<device" + a("id", d.id) + a("type", d.type) + a("name", d.name) + "><" + bus.getTagName()
					+ a("device_id", d.busId) + ">" + x.xml() + "</" + bus.getTagName() + "><result>succeed</result></device>";
		} else {
			d.name = nameOf(de, d.name);
			body = "<device" + a("id", d.id) + a("type", d.type) + a("name", d.name) + "><result>succeed</result></device>";
		}
		st.bump();
		print("RENAME " + r.gw.name + " " + ser(de));
		return gsiot(r.ns, "<manager" + a("method", method) + ">" + body + "</manager>");
	}

	static String nameOf(Element e, String old) {
		for (Element at : children(e, "attribute"))
			if (first(at, "name") != null)
				return text(at, "name");
		return old;
	}

	static String[] playback(Req r) {
		State st = r.st;
		Element pb = r.el("playback");
		Element de = first(pb, "device");
		Dev d = de == null ? null : st.dev(intAttr(de, "id", -1), intAttr(de, "type", -1));
		if (d == null || d.type != 7)
			return result(r.ns, -2, "fail");
		if (st.modAuth(r.bare, "record") == 0)
			return noPermission(r);
		String url = text(pb, "url");
		String key = text(pb, "key");
		if (key.equals(""))
			key = r.gw.name + "-pb" + st.nextKey++;
		String state = text(pb, "state");
		return gsiot(r.ns, "<playback><device" + a("id", d.id) + a("type", d.type) + "/><startdate>"
				+ esc(text(pb, "startdate")) + "</startdate><enddate>" + esc(text(pb, "enddate")) + "</enddate><url>"
				+ esc(url.equals("") ? d.url : url) + "</url><key>" + esc(key) + "</key><state>"
				+ (state.equals("") ? "start" : esc(state)) + "</state></playback>");
	}

	static String[] relation(Req r) {
		State st = r.st;
		Element rel = r.el("relation");
		Element de = first(rel, "device");
		Dev d = de == null ? null : st.dev(intAttr(de, "id", -1), intAttr(de, "type", -1));
		if (d == null)
			return result(r.ns, -2, "fail");
		Element ch = first(rel, "child");
		String res = "";
		if (r.set && ch != null) {
			if (st.modAuth(r.bare, "manager") < 2)
				return noPermission(r);
			d.children.clear();
			for (Element c : children(ch, "device"))
				d.children.add(new int[] { intAttr(c, "id", 0), intAttr(c, "type", 0) });
			res = "<result>succeed</result>";
		}
		StringBuilder sb = new StringBuilder("<relation><device" + a("id", d.id) + a("type", d.type) + "/><child>");
		for (int[] c : d.children)
			sb.append("<device" + a("id", c[0]) + a("type", c[1]) + "/>");
		sb.append("</child>").append(res).append("</relation>");
		return gsiot(r.ns, sb.toString());
	}

	static String[] state(Req r) {
		State st = r.st;
		if (r.set && st.modAuth(r.bare, "system") < 2)
			return noPermission(r);
		if (r.set) {
			Element s = r.el("state");
			Element ev = first(s, "events");
			if (ev != null && !ev.getTextContent().trim().equals("")) {
				st.events = Integer.parseInt(ev.getTextContent().trim());
				st.curstate = st.events;
			}
			Element ag = first(s, "alarmguard");
			if (ag != null)
				mergeGuard(st, ag);
			// a set is answered with a result (LeftMenu, SecurityTimes and CustomTimes wait for succeed 1)
			return result(r.ns, 1, "succeed");
		}
		long now = System.currentTimeMillis() / 1000;
		StringBuilder sb = new StringBuilder("<state><board>" + st.board + "</board><mobile>" + st.mobile
				+ "</mobile><events" + a("curstate", st.curstate) + ">" + st.events + "</events><starttime>" + st.started
				+ "</starttime><curtime>" + now + "</curtime>" + ser(st.alarmguard) + "<eventlist>");
		for (Dev d : st.devs)
			if (d.type == 6 && !d.hidden)
				sb.append("<dev" + a("type", d.type) + a("id", d.id) + a("st", d.evState) + "/>");
		sb.append("</eventlist></state>");
		return gsiot(r.ns, sb.toString());
	}

	/** The days a set names (w1..w7) replace those days; the other days stay. */
	static void mergeGuard(State st, Element ag) {
		for (Element w : children(ag, null)) {
			Element old = first(st.alarmguard, w.getTagName());
			Node n = st.doc.importNode(w, true);
			if (old != null)
				st.alarmguard.replaceChild(n, old);
			else
				st.alarmguard.appendChild(n);
		}
	}

	static String[] talk(Req r) {
		State st = r.st;
		Element t = r.el("gstalk");
		String cmd = text(t, "command"), answer;
		// No audio is carried. A talk belongs to the first requester until a quit or forcequit
		// clears talkUser, so a second jid asking meanwhile gets reject, while session and
		// keepalive are only echoed back.
		switch (cmd) {
		case "request":
			if (st.talkUser != null && !st.talkUser.equals(r.from))
				answer = "reject";
			else {
				st.talkUser = r.from;
				answer = "accept";
			}
			break;
		case "session":
			answer = "session";
			break;
		case "keepalive":
			answer = "keepalive";
			break;
		default: // quit, forcequit
			st.talkUser = null;
			answer = "quit";
		}
		String ns = P + "talk";
		return new String[] { ns, "<gstalk xmlns=\"" + ns + "\"><type>voice</type><command>" + answer
				+ "</command><result>1</result></gstalk>" };
	}

	static String[] update(Req r) {
		State st = r.st;
		String asked = text(r.el("update"), "state");
		if (r.set || asked.equals("update")) {
			if (st.modAuth(r.bare, "system") < 2)
				return noPermission(r);
			// No firmware is fetched. A start moves update to progress, and the next get that does
			// not itself ask for update raises updatePolls to 1 and reports updated, with version
			// set to latest, so 2.3.5 becomes 2.4.0 after a single poll. Later gets then report
			// latest.
			if (st.update.equals("update")) {
				st.update = "progress";
				st.updatePolls = 0;
			}
		} else if (st.update.equals("progress")) {
			if (++st.updatePolls >= 1) {
				st.update = "latest";
				st.version = st.latest;
				return gsiot(r.ns, "<update><state>updated</state><version>" + st.version + "</version><latest>"
						+ st.latest + "</latest></update>");
			}
		}
		return gsiot(r.ns, "<update><state>" + st.update + "</state><version>" + st.version + "</version><latest>"
				+ st.latest + "</latest></update>");
	}

	static String[] authority(Req r) {
		State st = r.st;
		if (st.modAuth(r.bare, "authority") == 0)
			return noPermission(r);
		Element au = r.el("authority");
		String method = au.hasAttribute("method") ? au.getAttribute("method") : null;
		StringBuilder sb = new StringBuilder("<authority" + (method != null ? a("method", method) : "") + ">");
		if (!r.set || method == null) {
			for (User u : st.users)
				sb.append(u.xml(false, null));
			return gsiot(r.ns, sb.append("</authority>").toString());
		}
		if (st.modAuth(r.bare, "authority") < 2)
			return noPermission(r);
		for (Element ue : children(au, "user")) {
			String jid = ue.getAttribute("jid");
			User u = st.user(jid);
			if ((u != null && u.jid.equalsIgnoreCase(st.owner == null ? "" : st.owner)) || r.bare.equalsIgnoreCase(jid)
					|| (u != null && u.jid.equalsIgnoreCase(r.bare))) {
				User shown = u != null ? u : new User(jid, ue.getAttribute("name"), 1);
				sb.append(shown.xml(true, "<result code=\"-8\">fail</result>"));
				continue;
			}
			if (method.equals("delete")) {
				if (u == null) {
					sb.append(new User(jid, ue.getAttribute("name"), 0).xml(true, "<result code=\"-2\">fail</result>"));
					continue;
				}
				st.users.remove(u);
				sb.append(u.xml(true, "<result code=\"0\">succeed</result>"));
				continue;
			}
			if (u == null) {
				u = new User(jid.contains("@") ? jid : jid + "@" + DOMAIN, ue.getAttribute("name"), 1);
				u.u = "no";
				u.d = "pt";
				u.m = "pt";
				st.users.add(u);
			}
			if (ue.hasAttribute("name") && !ue.getAttribute("name").equals(""))
				u.name = ue.getAttribute("name");
			if (ue.hasAttribute("enable"))
				u.enable = intAttr(ue, "enable", u.enable);
			for (Element de : children(ue, "device"))
				u.devs.put(intAttr(de, "id", 0) + "-" + intAttr(de, "type", 0), intAttr(de, "authority", 0));
			for (Element me : children(ue, "module"))
				u.mods.put(me.getAttribute("type"), intAttr(me, "authority", 0));
			Integer all = u.devs.get("0-999");
			u.d = all != null && all == 3 ? "al" : "pt";
			Integer mall = u.mods.get("all");
			u.m = mall != null && mall == 3 ? "al" : "pt";
			sb.append(u.xml(false, "<result code=\"0\">succeed</result>"));
		}
		return gsiot(r.ns, sb.append("</authority>").toString());
	}

	static String[] authorityUser(Req r) {
		State st = r.st;
		Element au = r.el("authority");
		String method = au.hasAttribute("method") ? au.getAttribute("method") : null;
		Element ue = first(au, "user");
		String jid = ue == null ? r.bare : ue.getAttribute("jid");
		User u = st.user(jid);
		if (u == null) {
			// Users this gateway does not manage (e.g. bound through the web) have full rights.
			u = new User(jid.contains("@") ? jid : jid + "@" + DOMAIN, jid.split("@")[0], 1);
			u.devs.put("0-999", 3);
			u.mods.put("all", 3);
		}
		return gsiot(r.ns, "<authority" + (method != null ? a("method", method) : "") + ">"
				+ u.xml("getsimple".equals(method), null) + "</authority>");
	}

	static String[] preset(Req r) {
		State st = r.st;
		Element pr = r.el("preset");
		Element de = first(pr, "device");
		Dev d = de == null ? null : st.dev(intAttr(de, "id", -1), intAttr(de, "type", -1));
		String method = pr.hasAttribute("method") ? pr.getAttribute("method") : null;
		String dev = de == null ? "" : "<device" + a("id", de.getAttribute("id")) + a("type", de.getAttribute("type")) + "/>";
		String head = "<preset" + (method != null ? a("method", method) : "") + ">" + dev;
		if (d == null || d.type != 7)
			return gsiot(r.ns, head + "<retcode>-7</retcode></preset>");
		if (method == null)
			return gsiot(r.ns, head + "<retcode>0</retcode>" + presetList(d, null) + "</preset>");
		if (st.devAuth(r.bare, d.id, d.type) < 2)
			return gsiot(r.ns, head + "<retcode>-5</retcode></preset>");
		List<Element> req = new ArrayList<>();
		Element pl = first(pr, "presetlist");
		if (pl != null)
			req = children(pl, "preset");
		List<Integer> touched = new ArrayList<>();
		switch (method) {
		case "add":
			for (Element p : req) {
				int id = st.nextPreset++;
				d.presets.add(new int[] { id });
				d.presetNames.add(p.getAttribute("name"));
				touched.add(id);
			}
			st.bump();
			break;
		case "edit":
			for (Element p : req) {
				int i = presetIndex(d, intAttr(p, "id", -1));
				if (i >= 0) {
					d.presetNames.set(i, p.getAttribute("name"));
					touched.add(d.presets.get(i)[0]);
				}
			}
			st.bump();
			break;
		case "del":
			for (Element p : req) {
				int i = presetIndex(d, intAttr(p, "id", -1));
				if (i >= 0) {
					touched.add(-1 - d.presets.get(i)[0]);
					print("PRESET " + r.gw.name + " del " + d.presets.get(i)[0]);
				}
			}
			break;
		case "sort": {
			List<int[]> ids = new ArrayList<>();
			List<String> names = new ArrayList<>();
			for (Element p : req) {
				int i = presetIndex(d, intAttr(p, "id", -1));
				if (i >= 0) {
					ids.add(d.presets.get(i));
					names.add(d.presetNames.get(i));
				}
			}
			for (int i = 0; i < d.presets.size(); i++)
				if (!ids.contains(d.presets.get(i))) {
					ids.add(d.presets.get(i));
					names.add(d.presetNames.get(i));
				}
			d.presets.clear();
			d.presets.addAll(ids);
			d.presetNames.clear();
			d.presetNames.addAll(names);
			touched = null;
			break;
		}
		// Going to or saving a preset (setnew, goto) moves no camera: the matching ids are only
		// printed as PRESET and listed back, and unknown ids are left out of both.
		default: // setnew, goto
			for (Element p : req) {
				int i = presetIndex(d, intAttr(p, "id", -1));
				if (i >= 0)
					touched.add(d.presets.get(i)[0]);
			}
			print("PRESET " + r.gw.name + " " + method + " " + touched);
		}
		String list;
		if (method.equals("del")) {
			StringBuilder sb = new StringBuilder("<presetlist>");
			for (int t : touched) {
				int i = presetIndex(d, -1 - t);
				sb.append("<preset" + a("id", -1 - t) + a("name", d.presetNames.get(i)) + "/>");
				d.presets.remove(i);
				d.presetNames.remove(i);
			}
			list = sb.append("</presetlist>").toString();
			st.bump();
		} else
			list = presetList(d, touched);
		return gsiot(r.ns, head + "<retcode>1</retcode>" + list + "</preset>");
	}

	static int presetIndex(Dev d, int id) {
		for (int i = 0; i < d.presets.size(); i++)
			if (d.presets.get(i)[0] == id)
				return i;
		return -1;
	}

	static String presetList(Dev d, List<Integer> only) {
		StringBuilder sb = new StringBuilder("<presetlist>");
		for (int i = 0; i < d.presets.size(); i++)
			if (only == null || only.contains(d.presets.get(i)[0]))
				sb.append("<preset" + a("id", d.presets.get(i)[0]) + a("name", d.presetNames.get(i)) + "/>");
		return sb.append("</presetlist>").toString();
	}

	static String[] vobj(Req r) {
		State st = r.st;
		Element vm = r.el("vobjmgr");
		String method = vm.hasAttribute("method") ? vm.getAttribute("method") : null;
		if (method == null || method.equals("get")) {
			List<Integer> types = new ArrayList<>();
			Element tl = first(vm, "typelist");
			if (tl != null)
				for (Element t : children(tl, "type"))
					types.add(Integer.parseInt(t.getTextContent().trim()));
			StringBuilder sb = new StringBuilder("<vobjmgr><retcode>0</retcode><vobjlist>");
			for (Dev v : st.vobjs)
				if (types.isEmpty() || types.contains(v.type))
					sb.append(vobjXml(v));
			return gsiot(r.ns, sb.append("</vobjlist></vobjmgr>").toString());
		}
		String head = "<vobjmgr" + a("method", method) + ">";
		if (st.modAuth(r.bare, "manager") < 2)
			return gsiot(r.ns, head + "<retcode>-5</retcode><vobjlist/></vobjmgr>");
		StringBuilder sb = new StringBuilder();
		Element vl = first(vm, "vobjlist");
		for (Element ve : vl == null ? new ArrayList<Element>() : children(vl, "vobj")) {
			String nm = ve.hasAttribute("nm") ? ve.getAttribute("nm") : null;
			Dev v = null;
			for (Dev x : st.vobjs)
				if (x.id == intAttr(ve, "id", -1))
					v = x;
			if (nm != null && !method.equals("delete"))
				for (Dev x : st.vobjs)
					if (x != v && x.name.equals(nm))
						return gsiot(r.ns, head + "<retcode>-23</retcode><vobjlist/></vobjmgr>");
			if (method.equals("add")) {
				v = new Dev(st.nextVobj++, intAttr(ve, "type", 8001), nm == null ? "" : nm);
				v.useable = intAttr(ve, "en", 1);
				st.vobjs.add(v);
			} else if (v == null) {
				return gsiot(r.ns, head + "<retcode>-2</retcode><vobjlist/></vobjmgr>");
			} else if (method.equals("edit")) {
				if (nm != null)
					v.name = nm;
				v.useable = intAttr(ve, "en", v.useable);
			} else if (method.equals("delete")) {
				st.vobjs.remove(v);
			}
			sb.append(vobjXml(v));
		}
		st.bump();
		return gsiot(r.ns, head + "<retcode>1</retcode><vobjlist>" + sb + "</vobjlist></vobjmgr>");
	}

	static String vobjXml(Dev v) {
		return "<vobj" + a("id", v.id) + a("type", v.type) + a("nm", v.name) + a("en", v.useable) + "/>";
	}

	static String[] trans(Req r) {
		Element tr = r.el("trans");
		Element de = first(tr, "device"), rp = first(tr, "realpic"), pp = first(tr, "prepic"), ep = first(tr, "evtpic");
		StringBuilder sb = new StringBuilder("<trans><result>1</result>");
		if (de != null)
			sb.append("<device" + a("id", de.getAttribute("id")) + a("type", de.getAttribute("type")) + "/>");
		long ts = System.currentTimeMillis() / 1000;
		String size = "s";
		if (rp != null) {
			size = rp.getAttribute("size");
			sb.append("<realpic" + a("size", size) + a("filetype", "jpg") + a("filename", ts + ".jpg") + a("ts", ts) + "/>");
		} else if (pp != null) {
			size = pp.getAttribute("size");
			sb.append("<prepic" + a("size", size) + a("filetype", "jpg") + a("filename", "pre.jpg") + "/>");
		}
		if (ep != null)
			size = ep.getAttribute("size");
		String pic = "s".equals(size) ? picSmall : picLarge;
		sb.append("<base64>").append(pic).append("</base64>");
		if (ep != null) {
			// "77-p1" stays as it is; "77-1" (the ps list entry without p) becomes "77-p1"
			String picid = ep.getAttribute("picid");
			int dash = picid.indexOf('-');
			if (dash > 0 && !picid.substring(dash + 1).startsWith("p"))
				picid = picid.substring(0, dash + 1) + "p" + picid.substring(dash + 1);
			sb.append("<evtpic" + a("cmd", "get") + a("picid", picid) + a("size", size) + a("filetype", "jpg")
					+ a("len", Base64.getDecoder().decode(pic).length) + "/>");
		}
		return gsiot(r.ns, sb.append("</trans>").toString());
	}

	static String[] actbind(Req r) {
		State st = r.st;
		Element ab = r.el("actbind");
		String method = ab.getAttribute("method");
		String user = ab.getAttribute("binduser");
		String jid = user.contains("@") ? user.toLowerCase(Locale.ROOT) : user.toLowerCase(Locale.ROOT) + "@" + DOMAIN;
		String res;
		if (!ab.hasAttribute("captcha") && !ab.getAttribute("actsign").equals(actsign(st, ab, user)))
			res = "-3"; // not signed with the activation code
		else if (method.equalsIgnoreCase("ACTBind")) {
			st.owner = jid;
			if (st.user(jid) == null) {
				User o = new User(jid, user.split("@")[0], 1);
				o.devs.put("0-999", 3);
				o.mods.put("all", 3);
				st.users.add(0, o);
			}
			res = "1";
			print("BIND " + r.gw.name + " owner=" + jid + " sn=" + ab.getAttribute("sn"));
		} else if (method.equalsIgnoreCase("ActUnbind")) {
			if (ab.hasAttribute("captcha") && !ab.getAttribute("captcha").equals(st.captcha))
				res = "-3";
			else {
				st.owner = null;
				st.users.clear();
				res = "1";
				print("UNBIND " + r.gw.name + " by=" + jid);
				// the server learns it too: its list of the user's gateways (web getjid) drops this one
				web("unbind?jid=" + r.gw.name + "@" + DOMAIN);
			}
		} else
			res = "-16";
		StringBuilder sb = new StringBuilder("<actbind");
		NamedNodeMap as = ab.getAttributes();
		for (int i = 0; i < as.getLength(); i++)
			sb.append(a(as.item(i).getNodeName(), as.item(i).getNodeValue()));
		return gsiot(r.ns, sb + "><result>" + res + "</result></actbind>");
	}

	/**
	 * The signature the app makes (GSUtil.combinationSign): the request's fields sorted by name as name=value
	 * joined by "&", then the user's login password and the md5 of this gateway's activation code, md5 of it all.
	 */
	static String actsign(State st, Element ab, String user) {
		java.util.TreeMap<String, String> f = new java.util.TreeMap<>();
		for (String n : new String[] { "method", "ts", "rv", "sn", "devjid" })
			if (ab.hasAttribute(n))
				f.put(n, ab.getAttribute(n));
		f.put("binduser", ab.getAttribute("method").equals("ACTBind") ? user.toLowerCase(Locale.ROOT) : user);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : f.entrySet())
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		return md5(sb + web("password?user=" + user) + md5(st.actcode));
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the web stand-in's control path answers (as the vendor's server, which holds the accounts). */
	static String web(String path) {
		try {
			java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(IP, 18080));
			try (java.io.InputStream in = new java.net.URL("http://stub.control/" + path).openConnection(proxy).getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			print("WEBERROR " + e);
			return "";
		}
	}

	static final Map<String, String> FUN_NAMES = new HashMap<>();
	static {
		for (String n : new String[] { "Picpre", "TrigAlmInt", "WLAN", "IP", "NetPrority", "BakNet", "captcha", "reboot",
				"shutdown" })
			FUN_NAMES.put(n.toLowerCase(Locale.ROOT), n);
	}

	static String[] setting(Req r) {
		State st = r.st;
		Element se = r.el("setting");
		String method = se.getAttribute("method");
		List<Element> asked = new ArrayList<>();
		Element fl = first(se, "funlist");
		if (fl != null)
			asked = children(fl, "fun");
		String head = "<setting" + a("method", method) + a("prover", "19032901") + a("devver", st.version) + ">";
		StringBuilder funs = new StringBuilder("<funlist>");
		String res = "";
		if (method.equals("getfun")) {
			for (Map.Entry<String, String> f : st.funs.entrySet())
				funs.append(fun(f.getKey(), f.getValue()));
		} else if (method.equals("getspec")) {
			for (Element f : asked) {
				String n = canonical(f.getAttribute("nm"));
				if (n.equals("captcha"))
					funs.append(fun(n, st.captcha));
				else if (st.funs.containsKey(n))
					funs.append(fun(n, st.funs.get(n)));
			}
		} else if (method.equals("setfun")) {
			if (st.modAuth(r.bare, "system") < 2)
				return noPermission(r);
			for (Element f : asked) {
				String n = canonical(f.getAttribute("nm"));
				String v = f.hasAttribute("v") ? f.getAttribute("v") : "";
				switch (n) {
				// Network settings are modelled, not applied. Turning Wi-Fi off leaves the single
				// fixed address. Turning it on restores the three fixture addresses with signal
				// 80, and the ssid is the one asked for, else the old one, else home.
				case "WLAN": {
					Map<String, String> kv = kv(v), old = kv(st.funs.get("WLAN"));
					if ("0".equals(kv.get("f"))) {
						st.funs.put("WLAN", "f=0");
						st.funs.put("IP", "192.0.2.20");
					} else {
						String ssid = kv.containsKey("ssid") ? kv.get("ssid") : old.getOrDefault("ssid", "home");
						st.funs.put("WLAN", "f=1,ssid=" + ssid + ",signal=80");
						st.funs.put("IP", "192.0.2.20,192.0.2.21,198.51.100.20");
					}
					funs.append(fun("WLAN", st.funs.get("WLAN"))).append(fun("IP", st.funs.get("IP")));
					break;
				}
				case "NetPrority":
				case "BakNet": {
					Map<String, String> kv = kv(v), old = kv(st.funs.get(n));
					String type = kv.getOrDefault("type", old.get("type"));
					String notify = kv.getOrDefault("notify", old.get("notify"));
					st.funs.put(n, "type=" + type + ",notify=" + notify);
					funs.append(fun(n, st.funs.get(n)));
					break;
				}
				// Reboot and shutdown are only printed. The gateway stays logged in and its state
				// is kept.
				case "reboot":
				case "shutdown":
					print(n.toUpperCase(Locale.ROOT) + " " + r.gw.name);
					funs.append(fun(n, "1"));
					break;
				default:
					st.funs.put(n, v);
					funs.append(fun(n, v));
				}
			}
			res = "<result>1</result>";
		} else {
			res = "<result>-16</result>";
		}
		return gsiot(r.ns, head + res + funs + "</funlist></setting>");
	}

	static String canonical(String nm) {
		String n = FUN_NAMES.get(nm.toLowerCase(Locale.ROOT));
		return n == null ? nm : n;
	}

	static String fun(String nm, String v) {
		return "<fun" + a("nm", nm) + a("v", v) + a("w", 0) + "/>";
	}

	static Map<String, String> kv(String v) {
		Map<String, String> m = new HashMap<>();
		for (String p : v.split(",")) {
			String[] x = p.split("=", 2);
			if (x.length == 2)
				m.put(x[0].trim(), x[1].trim());
		}
		return m;
	}

	static String[] remoteStudy(Req r) {
		State st = r.st;
		Element rs = r.el("remotestudy");
		String cmd = rs.getAttribute("cmd");
		if (st.modAuth(r.bare, "manager") < 2)
			return noPermission(r);
		StringBuilder sb = new StringBuilder("<remotestudy" + a("cmd", cmd) + ">");
		Element se = first(rs, "state");
		if (se != null) {
			st.studyMod = intAttr(se, "mod", st.studyMod);
			st.studySig = intAttr(se, "sigtype", st.studySig);
			st.studyFreq = intAttr(se, "freq", st.studyFreq);
			st.studyPass = intAttr(se, "passisexist", st.studyPass);
		}
		switch (cmd) {
		case "init":
			st.study = "ready";
			st.learned.clear();
			st.pushes = 0;
			st.studyTo = r.from;
			sb.append("<result>1</result>").append(studyState(st));
			break;
		// Learning catches no real signal: startPushes makes up a new signal id every two seconds
		// and reports it to the requester. Since pushes is reset only by init, at most six ids
		// come after one init, however often the study is paused and resumed.
		case "run":
		case "resume":
			st.study = "learning";
			st.studyTo = r.from;
			startPushes(r.gw);
			sb.append("<result>1</result>").append(studyState(st));
			break;
		case "pause":
			if (st.study.equals("learning"))
				st.study = "paused";
			stopPushes(st);
			sb.append("<result>1</result>");
			break;
		case "uninit":
			st.study = "idle";
			stopPushes(st);
			sb.append("<result>1</result>");
			break;
		case "sync":
			if (st.study.equals("idle")) {
				sb.append("<result>-30</result>");
				break;
			}
			sb.append("<result>1</result><sync>");
			for (int[] s : st.learned)
				sb.append("<sd" + a("id", s[0]) + a("same", s[1]) + a("isexist", 0) + "/>");
			sb.append("</sync>");
			break;
		case "test": {
			if (st.study.equals("idle")) {
				sb.append("<result>-30</result>");
				break;
			}
			Element t = first(rs, "test");
			int item = t == null ? 1 : intAttr(t, "itemid", 1);
			// A test always scores sc 3 and avg 80, whatever item is named.
			sb.append("<result>1</result><test" + a("itemid", item) + a("sc", 3) + a("avg", 80) + "/>");
			print("STUDYTEST " + r.gw.name + " item=" + item);
			break;
		}
		case "complete": {
			Element c = first(rs, "complete");
			int dtp = intAttr(c, "dtp", 8), did = intAttr(c, "did", 0), aid = intAttr(c, "aid", 0);
			Dev d = st.dev(did, dtp);
			// When did is 0, a learned signal creates a device whose id is one more than the
			// highest existing id (at least 1). With the fixtures' ids 1 to 8, that is 9.
			if (d == null && did == 0) { // did 0: the signal becomes a new device named dnm
				did = 1;
				for (Dev x : st.devs)
					did = Math.max(did, x.id + 1);
				d = new Dev(did, dtp, c.getAttribute("dnm"));
				d.readtype = 2;
				st.devs.add(d);
			}
			if (d == null) {
				sb.append("<result>-2</result>");
				break;
			}
			String anm = c.getAttribute("anm");
			aid = learnUnit(d, aid, anm);
			st.bump();
			sb.append("<result>1</result><complete" + (c.hasAttribute("itemid") ? a("itemid", c.getAttribute("itemid")) : "")
					+ a("dtp", dtp) + a("did", did) + a("atp", intAttr(c, "atp", 504)) + a("aid", aid)
					+ a("dnm", d.name) + a("anm", anm) + "/>");
			break;
		}
		case "adddev": {
			Element c = first(rs, "adddev");
			int dtp = intAttr(c, "dtp", 8);
			int did = 1;
			for (Dev x : st.devs)
				did = Math.max(did, x.id + 1);
			Dev d = new Dev(did, dtp, c.hasAttribute("dnm") ? c.getAttribute("dnm") : "新设备" + did);
			d.readtype = 2;
			st.devs.add(d);
			st.bump();
			sb.append("<result>1</result><adddev" + (c.hasAttribute("addtype") ? a("addtype", c.getAttribute("addtype")) : "")
					+ a("dtp", dtp) + a("did", did) + a("dnm", d.name) + "/>");
			break;
		}
		case "addchild":
		case "modifychild": {
			Element c = first(rs, cmd);
			int dtp = intAttr(c, "dtp", 8), did = intAttr(c, "did", 0), aid = intAttr(c, "aid", 0);
			Dev d = st.dev(did, dtp);
			if (d == null) {
				sb.append("<result>-2</result>");
				break;
			}
			String anm = c.getAttribute("anm");
			aid = learnUnit(d, aid, anm);
			if (c.getAttribute("addtype").equals("cmbctl_btn") && d.btn(aid) != null)
				d.btn(aid).extype = 506; // a combination key
			st.bump();
			sb.append("<result>1</result><" + cmd + a("dtp", dtp) + a("did", did) + a("atp", intAttr(c, "atp", 504))
					+ a("aid", aid) + a("dnm", d.name) + a("anm", anm) + "/>");
			break;
		}
		default:
			sb.append("<result>-16</result>");
		}
		return gsiot(r.ns, sb.append("</remotestudy>").toString());
	}

	static String studyState(State st) {
		return "<state" + a("state", st.study) + a("count", st.learned.size()) + a("mod", st.studyMod)
				+ a("sigtype", st.studySig) + a("freq", st.studyFreq) + a("passisexist", st.studyPass) + "/>";
	}

	/** Adds (aid 0 or unknown) or renames a learned unit of a device; returns its id. */
	static int learnUnit(Dev d, int aid, String name) {
		if (d.type == 12 || d.type == 10) {
			Addr x = d.addr(aid);
			if (x != null) {
				x.name = name;
				return aid;
			}
			int n = 1;
			for (Addr y : d.addrs)
				n = Math.max(n, y.data + 1);
			d.addrs.add(new Addr(n, 3, name, 2, 0, "0", "", "0", "1"));
			return n;
		}
		Btn b = d.btn(aid);
		if (b != null) {
			b.name = name;
			return aid;
		}
		int n = 1;
		for (Btn y : d.btns)
			n = Math.max(n, y.code + 1);
		d.btns.add(new Btn(n, name));
		return n;
	}

	/** While learning, the gateway reports each newly caught signal (ids without "Study"), at most 6. */
	static void startPushes(Gw gw) {
		State st = gw.st;
		stopPushes(st);
		st.studyTask = timer.scheduleAtFixedRate(() -> {
			String to, xml;
			synchronized (LOCK) {
				if (gw.st != st || !st.study.equals("learning") || st.pushes >= 6) {
					stopPushes(st);
					return;
				}
				st.pushes++;
				int id = st.nextSignal++;
				st.learned.add(new int[] { id, 1 });
				to = st.studyTo;
				xml = "<gsiot xmlns=\"" + P + "remotestudy\"><remotestudy cmd=\"report_dataitem\"><result>1</result>"
						+ "<report_dataitem><sd" + a("id", id) + a("same", 1) + a("isexist", 0)
						+ "/></report_dataitem></remotestudy></gsiot>";
			}
			gw.send(to, IQ.Type.SET, "report_dataitem_" + gw.name + "_" + st.pushes, P + "remotestudy", xml);
		}, 2, 2, TimeUnit.SECONDS);
	}

	static void stopPushes(State st) {
		if (st.studyTask != null) {
			st.studyTask.cancel(false);
			st.studyTask = null;
		}
	}

	static String[] showHide(Req r) {
		State st = r.st;
		Element sh = r.el("showhide");
		String cmd = sh.getAttribute("cmd");
		String head = "<showhide" + a("cmd", cmd) + (sh.hasAttribute("dtp") ? a("dtp", sh.getAttribute("dtp")) : "")
				+ (sh.hasAttribute("did") ? a("did", sh.getAttribute("did")) : "")
				+ (sh.hasAttribute("aid") ? a("aid", sh.getAttribute("aid")) : "") + ">";
		if (cmd.equals("gethide")) {
			int dtp = intAttr(sh, "dtp", -1);
			StringBuilder sb = new StringBuilder(head + "<result>1</result><objlist>");
			for (Dev d : st.devs)
				if (d.hidden && (dtp < 0 || d.type == dtp))
					sb.append("<obj" + a("show", 0) + a("dtp", d.type) + a("did", d.id) + a("atp", 0) + a("aid", 0)
							+ a("name", d.name) + "/>");
			return gsiot(r.ns, sb.append("</objlist></showhide>").toString());
		}
		if (st.modAuth(r.bare, "manager") < 2)
			return gsiot(r.ns, head + "<result>-5</result></showhide>");
		Dev d = st.dev(intAttr(sh, "did", -1), intAttr(sh, "dtp", -1));
		if (d == null)
			return gsiot(r.ns, head + "<result>-2</result></showhide>");
		int aid = intAttr(sh, "aid", 0);
		switch (cmd) {
		case "setshow":
			d.hidden = false;
			break;
		case "sethide":
			d.hidden = true;
			break;
		case "delete":
			if (aid != 0) {
				d.addrs.removeIf(x -> x.data == aid);
				d.btns.removeIf(x -> x.code == aid);
			} else {
				st.devs.remove(d);
			}
			break;
		default:
			return gsiot(r.ns, head + "<result>-16</result></showhide>");
		}
		st.bump();
		print("SHOWHIDE " + r.gw.name + " " + cmd + " " + d.type + "_" + d.id + (aid != 0 ? "_" + aid : ""));
		return gsiot(r.ns, head + "<result>1</result></showhide>");
	}

	static String[] linkage(Req r) {
		State st = r.st;
		Element lk = r.el("linkage");
		String cmd = lk.getAttribute("cmd");
		List<Element> asked = new ArrayList<>();
		Element ll = first(lk, "linkagelist");
		if (ll != null)
			asked = children(ll, "rule");
		StringBuilder sb = new StringBuilder("<linkage" + a("cmd", cmd) + "><linkagelist>");
		int res = 1;
		if (!cmd.startsWith("get") && st.modAuth(r.bare, "event") < 2) {
			res = -5;
		} else if (cmd.equals("get_list")) {
			for (Element e : st.rules)
				sb.append(ser(e));
		} else if (cmd.equals("get_full")) {
			for (Element q : asked) {
				Element e = rule(st, q.getAttribute("id"));
				if (e != null)
					sb.append(ser(e));
			}
			if (asked.isEmpty())
				for (Element e : st.rules)
					sb.append(ser(e));
		} else if (cmd.equals("new")) {
			for (Element q : asked) {
				Element e = (Element) st.doc.importNode(q, true);
				e.setAttribute("id", String.valueOf(st.nextRule++));
				st.rules.add(e);
				sb.append(ser(e));
			}
		} else if (cmd.equals("set_full")) {
			for (Element q : asked) {
				Element e = rule(st, q.getAttribute("id"));
				if (e == null) {
					res = -2;
					continue;
				}
				Element n = (Element) st.doc.importNode(q, true);
				st.rules.set(st.rules.indexOf(e), n);
				sb.append(ser(n));
			}
		} else if (cmd.equals("delete")) {
			for (Element q : asked) {
				Element e = rule(st, q.getAttribute("id"));
				if (e == null)
					res = -2;
				else
					st.rules.remove(e);
			}
		} else {
			res = -16;
		}
		return gsiot(r.ns, sb.append("</linkagelist><result>").append(res).append("</result></linkage>").toString());
	}

	static Element rule(State st, String id) {
		for (Element e : st.rules)
			if (e.getAttribute("id").equals(id))
				return e;
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Report: statistics generated for the requested range (up to now), from the unit's current value.

	static String[] report(Req r) {
		State st = r.st;
		Element rep = r.el("report");
		String method = rep.getAttribute("method");
		Element b = first(rep, "begin"), e = first(rep, "end"), obj = first(rep, "obj");
		int y = intAttr(b, "y", 2024), bm = intAttr(b, "m", 1), bd = intAttr(b, "d", 1), bh = intAttr(b, "h", 0);
		int em = intAttr(e, "m", bm), en = intAttr(e, "n", 59), eh = intAttr(e, "h", 23);
		int dtp = intAttr(obj, "dtp", 0), did = intAttr(obj, "did", 0), atp = intAttr(obj, "atp", 0), aid = intAttr(obj, "aid", 0);
		double base = 20;
		Dev d = st.dev(did, dtp);
		Addr ad = d == null ? null : d.addr(aid);
		if (ad != null)
			try {
				base = Double.parseDouble(ad.cur);
			} catch (NumberFormatException ex) {
				base = 0;
			}
		double amp = Math.max(1, Math.abs(base) * 0.15);
		ZoneId z = ZoneId.systemDefault();
		long now = System.currentTimeMillis() / 1000;
		String head = "<report" + a("method", method);
		String echo = "<obj" + a("dtp", dtp) + a("did", did) + a("atp", atp) + a("aid", aid) + "/>" + "<begin"
				+ a("y", y) + a("m", bm) + a("d", bd) + a("h", bh) + a("n", 0) + "/><end" + a("y", y) + a("m", em)
				+ a("d", intAttr(e, "d", bd)) + a("h", eh) + a("n", en) + "/>";
		String body;
		Stat all = new Stat();
		boolean statday = "1".equals(text(rep, "getstatday"));
		try {
			if (method.equals("hour")) {
				StringBuilder sb = new StringBuilder("<statminute>");
				LocalDateTime t0 = LocalDateTime.of(y, bm, bd, bh, 0);
				for (int n = 0; n <= Math.min(59, en); n++) {
					Stat s = Stat.of(t0.plusMinutes(n), t0.plusMinutes(n + 1), z, now, base, amp);
					if (s == null)
						break;
					all.add(s);
					sb.append("<n" + a("n", n) + s.attrs() + "/>");
				}
				body = sb.append("</statminute>").toString();
			} else if (method.equals("day")) {
				StringBuilder sb = new StringBuilder();
				LocalDateTime t0 = LocalDateTime.of(y, bm, bd, 0, 0);
				for (int h = 0; h <= Math.min(23, eh); h++) {
					Stat s = Stat.of(t0.plusHours(h), t0.plusHours(h + 1), z, now, base, amp);
					if (s == null)
						break;
					all.add(s);
					sb.append("<h" + a("h", h) + s.attrs() + "/>");
				}
				body = "<statday><d" + a("y", y) + a("m", bm) + a("d", bd) + all.attrs() + ">" + sb + "</d></statday>";
			} else if (statday) { // a month, day by day
				StringBuilder sb = new StringBuilder();
				LocalDateTime t0 = LocalDateTime.of(y, bm, 1, 0, 0);
				int days = t0.toLocalDate().lengthOfMonth();
				for (int dd = 1; dd <= days; dd++) {
					Stat s = Stat.of(t0.plusDays(dd - 1), t0.plusDays(dd), z, now, base, amp);
					if (s == null)
						break;
					all.add(s);
					sb.append("<d" + a("y", y) + a("m", bm) + a("d", dd) + s.attrs() + "/>");
				}
				body = "<statmonth><m" + a("y", y) + a("m", bm) + all.attrs() + "/></statmonth><statday>" + sb + "</statday>";
			} else { // a year, month by month
				StringBuilder sb = new StringBuilder("<statmonth>");
				for (int m = bm; m <= Math.min(12, em); m++) {
					LocalDateTime t0 = LocalDateTime.of(y, m, 1, 0, 0);
					Stat s = Stat.of(t0, t0.plusMonths(1), z, now, base, amp);
					if (s == null)
						break;
					all.add(s);
					sb.append("<m" + a("y", y) + a("m", m) + s.attrs() + "/>");
				}
				body = sb.append("</statmonth>").toString();
			}
		} catch (java.time.DateTimeException ex) {
			all = new Stat();
			body = "";
		}
		if (all.n == 0)
			return gsiot(r.ns, head + a("ret", -26) + ">" + echo + "</report>");
		String statbase = "<statbase" + a("max_t", all.maxT) + a("max", f1(all.max)) + a("min_t", all.minT)
				+ a("min", f1(all.min)) + a("avg", f1(all.sum / all.n)) + a("avg_n", all.n) + "/>";
		return gsiot(r.ns, head + a("ret", 1) + ">" + echo + "<result>" + statbase + body + "</result></report>");
	}

	static class Stat {
		double max = -Double.MAX_VALUE, min = Double.MAX_VALUE, sum;
		long maxT, minT;
		int n;

		/** Six samples spread over [from, to), skipping the future; null when none is in the past. */
		static Stat of(LocalDateTime from, LocalDateTime to, ZoneId z, long now, double base, double amp) {
			long t0 = from.atZone(z).toEpochSecond(), t1 = to.atZone(z).toEpochSecond();
			Stat s = new Stat();
			for (int i = 0; i < 6; i++) {
				// Sample i lies at (2i+1)/12 of the span, which is the middle of each of six equal
				// parts. For an hour starting at t0, that puts the samples at t0+300, t0+900 and
				// so on up to t0+3300 seconds.
				long t = t0 + (2 * i + 1) * (t1 - t0) / 12;
				if (t > now)
					break;
				double day = 2 * Math.PI * ((t % 86400) / 86400.0);
				long h = (t / 60) * 2654435761L;
				double noise = ((h >>> 8) % 1000) / 1000.0 - 0.5;
				double v = Math.round((base + amp * Math.sin(day - Math.PI / 2) + amp * 0.3 * noise) * 10) / 10.0;
				s.put(v, t);
			}
			return s.n == 0 ? null : s;
		}

		void put(double v, long t) {
			if (v > max) {
				max = v;
				maxT = t;
			}
			if (v < min) {
				min = v;
				minT = t;
			}
			sum += v;
			n++;
		}

		void add(Stat o) {
			if (o.max > max) {
				max = o.max;
				maxT = o.maxT;
			}
			if (o.min < min) {
				min = o.min;
				minT = o.minT;
			}
			sum += o.sum;
			n += o.n;
		}

		String attrs() {
			return a("a", 1) + a("max_t", maxT) + a("max", f1(max)) + a("min_t", minT) + a("min", f1(min))
					+ a("avg", f1(sum / n)) + a("avg_n", n);
		}
	}

	static String f1(double v) {
		return String.format(Locale.ROOT, "%.1f", v);
	}

	// ---------------------------------------------------------------------------------------------
	// UDP pairing responder and control port

	static void startUdp() throws Exception {
		DatagramSocket sock = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(IP), UDP_PORT));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (true) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					sock.receive(p);
					byte[] in = java.util.Arrays.copyOf(p.getData(), p.getLength());
					String payload = in.length > 18 ? new String(in, 18, in.length - 18, StandardCharsets.ISO_8859_1) : "";
					print("UDP " + p.getSocketAddress() + " " + hex(in) + " " + payload);
					// the length field: 4 bytes little-endian after the header and command
					int len = in.length >= 18 ? (in[14] & 0xff) | (in[15] & 0xff) << 8 | (in[16] & 0xff) << 16 | (in[17] & 0xff) << 24 : -1;
					Map<String, String> wifi = new HashMap<>();
					for (String kv : payload.split(","))
						if (kv.indexOf('=') > 0)
							wifi.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
					if (new String(in, 0, Math.min(4, in.length), StandardCharsets.ISO_8859_1).equals("GSKJ")
							&& len == in.length - 18 && wifi.containsKey("ssid") && wifi.containsKey("key")) {
						// the gateway in pairing mode answers with the same header, command 14 e0, no payload
						byte[] reply = new byte[18];
						System.arraycopy(in, 0, reply, 0, 12);
						reply[12] = 0x14;
						reply[13] = (byte) 0xe0;
						sock.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
						print("UDPREPLY " + hex(reply));
					}
				} catch (Exception e) {
					print("UDPERROR " + e);
				}
			}
		}, "udp");
		t.setDaemon(true);
		t.start();
	}

	static void startControl() throws Exception {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(IP), CONTROL_PORT));
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					Thread c = new Thread(() -> control(s), "control-client");
					c.setDaemon(true);
					c.start();
				} catch (Exception e) {
					print("CONTROLERROR " + e);
				}
			}
		}, "control");
		t.setDaemon(true);
		t.start();
	}

	static void control(Socket s) {
		try (Socket sock = s;
				BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter w = new PrintWriter(new java.io.OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.equals(""))
					continue;
				print("CONTROL " + line);
				w.println(command(line));
			}
		} catch (Exception e) {
			print("CONTROLERROR " + e);
		}
	}

	static String command(String line) {
		String[] p = line.split(" ", 4);
		switch (p[0]) {
		case "reset":
			synchronized (LOCK) {
				for (Gw gw : gws.values()) {
					if (gw.st != null)
						stopPushes(gw.st);
					gw.st = State.fixtures(gw.name);
					gw.cache.clear();
				}
			}
			synchronized (recent) { // "log" tells of this test only
				recent.clear();
			}
			return "OK";
		case "log": {
			StringBuilder sb = new StringBuilder();
			synchronized (recent) {
				for (String l : recent)
					sb.append(l).append('\n');
			}
			return sb.append("OK").toString();
		}
		case "chat": {
			if (p.length < 4)
				return "ERR usage: chat <gw> <user> <subject>\\t<body>";
			Gw gw = gateway(p[1]);
			if (gw == null || gw.conn == null || !gw.conn.isConnected())
				return "ERR " + p[1] + " not online";
			String[] sb = p[3].split("\t", 2);
			String to = p[2].contains("@") ? p[2] : p[2] + "@" + DOMAIN;
			Message m = new Message(to, Message.Type.chat);
			m.setSubject(sb[0]);
			m.setBody(sb.length > 1 ? sb[1] : "");
			gw.conn.sendPacket(m);
			print("CHAT " + gw.name + " -> " + to + " subject=" + sb[0] + " body=" + m.getBody());
			return "OK";
		}
		case "value": {
			// value <gw> <dev id>/<dev type>/<address> <cur>: a sensor reads a new value
			String[] k = p.length > 3 ? p[2].split("/") : new String[0];
			Gw gw = p.length > 3 ? gateway(p[1]) : null;
			synchronized (LOCK) {
				Dev d = gw == null || k.length < 3 ? null : gw.st.dev(Integer.parseInt(k[0]), Integer.parseInt(k[1]));
				Addr x = d == null ? null : d.addr(Integer.parseInt(k[2]));
				if (x == null)
					return "ERR usage: value <gw> <dev id>/<dev type>/<address> <cur>";
				x.cur = p[3];
			}
			return "OK";
		}
		case "offline": {
			Gw gw = p.length > 1 ? gateway(p[1]) : null;
			if (gw == null)
				return "ERR unknown gateway";
			gw.disconnect();
			print("OFFLINE " + gw.name);
			return "OK";
		}
		case "online": {
			Gw gw = p.length > 1 ? gateway(p[1]) : null;
			if (gw == null)
				return "ERR unknown gateway";
			if (gw.conn != null && gw.conn.isConnected())
				return "OK";
			return gw.connect(20) ? "OK" : "ERR login failed";
		}
		default:
			return "ERR unknown command";
		}
	}

	static Gw gateway(String name) {
		String n = name.split("@")[0];
		return n.equals("webservice") ? web : gws.get(n);
	}

	// ---------------------------------------------------------------------------------------------
	// small helpers

	static String jpeg(int w, int h) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, ((x * 255 / w) << 16) | ((y * 255 / h) << 8) | 0x60);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bo);
		return Base64.getEncoder().encodeToString(bo.toByteArray());
	}

	static String a(String name, Object value) {
		return value == null ? "" : " " + name + "=\"" + esc(String.valueOf(value)) + "\"";
	}

	static String esc(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		return sb.toString();
	}

	/** Serialises a DOM element (no declaration, xmlns attributes of requests dropped). */
	static String ser(Node n) {
		StringBuilder sb = new StringBuilder();
		ser(n, sb);
		return sb.toString();
	}

	static void ser(Node n, StringBuilder sb) {
		if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
			sb.append(esc(n.getNodeValue()));
			return;
		}
		if (n.getNodeType() != Node.ELEMENT_NODE)
			return;
		Element e = (Element) n;
		sb.append('<').append(e.getTagName());
		NamedNodeMap as = e.getAttributes();
		for (int i = 0; i < as.getLength(); i++)
			if (!as.item(i).getNodeName().equals("xmlns"))
				sb.append(a(as.item(i).getNodeName(), as.item(i).getNodeValue()));
		if (!e.hasChildNodes()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			ser(c, sb);
		sb.append("</").append(e.getTagName()).append('>');
	}

	/** Element children (all, or those with this name). */
	static List<Element> children(Element e, String name) {
		List<Element> l = new ArrayList<>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && (name == null || c.getNodeName().equals(name)))
				l.add((Element) c);
		return l;
	}

	/** First descendant with this name, or null. */
	static Element first(Element e, String name) {
		if (e == null)
			return null;
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() > 0 ? (Element) l.item(0) : null;
	}

	static String text(Element e, String name) {
		Element c = first(e, name);
		return c == null ? "" : c.getTextContent().trim();
	}

	static int intAttr(Element e, String name, int def) {
		if (e == null || !e.hasAttribute(name))
			return def;
		try {
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static void log(String line, boolean request) {
		line = line.replace('\n', ' ').replace('\r', ' ');
		if (request)
			synchronized (recent) {
				recent.addLast(line);
				while (recent.size() > 300)
					recent.removeFirst();
			}
		print(line);
	}

	static void print(String line) {
		synchronized (Gateway.class) {
			out.println(line);
			out.flush();
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

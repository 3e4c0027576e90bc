/*
 * Stand-in for the vendor's web service, a host program that is not rebuilt: api.vendor.example / api.iot.example
 * (iot.ashx: getjid, GetCaptcha and the WebService methods; message.ashx; cloud.ashx) and dl.updates.example
 * (android_update.xml and the APK). A small working replacement with in-memory state, no canned answers.
 * It owns the XMPP accounts: RegMobileUser/ResetPWD/ChangeUserPWD run `prosodyctl --config <cfg> register`.
 * Accounts at start: 13800000000 and 13900000000 (password 123456), and the visitor account that
 * ForegroundActivity logs in with (sample_visitor, its password as given there), a sub-user of ctl001.
 *
 * Run: java -cp "$(cat target/classpath.txt)" stubs/web/WebStub.java <prosody cfg> [port, default 18080] [key]
 * Raw-socket HTTP/1.1 on 127.0.0.1 only, used as the app JVM's http proxy (absolute URLs in the request line;
 * JDK HttpServer rejects the app's URLs, which hold raw '"' characters). One connection per request.
 * Also the https proxy when key (a PKCS12 file, password KEY_PASSWORD, made by stubs/start.sh) is given:
 * CONNECT host:443 is answered 200, then the connection turns TLS with that key and its one request is
 * served as over http (host from its Host header); the log shows it as https://host/path.
 * Wire format of iot.ashx: see src/main/java/cn/fennenia/iot/system/WebService.java (its top comment).
 *
 * Control (GET through the proxy, host stub.control):
 *   /reset                         initial state (and Prosody passwords of changed/created accounts)
 *   /update?versioncode=N          version code offered by android_update.xml (default 1: no update)
 *   /account?mobile=N              N becomes a registered account (password 123456)
 *   /smscode?mobile=N              last SMS code sent to N (plain text, 404 if none)
 *   /captcha?devtoken=X            current captcha of device X (plain text, 404 if none)
 *   /password?user=N               login password of account N (md5(plain)[8:24]; the gateway checks activation signatures)
 *   /unbind?jid=J                  gateway J unbound from its owner (as after ActUnbind)
 *   /addmessage?jid=J&subject=S&message=M[&datetime=D]   new message of gateway J, answers its id
 *   /log                           requests since start/reset, one a line
 * Java 7 syntax on purpose: stubs/ is also a source root of the Maven build (-source 1.7).
 */

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class WebStub {

	static final String DOMAIN = "iot.example";
	static final String[] INITIAL_USERS = { "13800000000", "13900000000" };
	static final String INITIAL_PWD = md5("123456").substring(8, 24);
	// ForegroundActivity's visitor: it logs in (UserState, XMPP) with this password as it is
	static final String VISITOR = "sample_visitor";
	static final String VISITOR_PWD = "PASSWORD_PLACEHOLDER";
	static final String KEY_PASSWORD = "iotstub";
	static final String APK_NAME = "gsiot.apk";
	static final long SMS_INTERVAL = 60 * 1000L; // 同一号码两次短信的最小间隔
	static final int SMS_DAILY_LIMIT = 5;
	static final String CAPTCHA_CHARS = "23456789abcdefghjkmnpqrstuvwxyz";

	static String cfg;
	static SSLContext tls; // null: no https
	static final Object lock = new Object();
	static final SecureRandom random = new SecureRandom();
	static final byte[] apk = makeApk();

	// 状态
	static Map<String, Account> accounts;
	static Map<String, Gateway> gateways; // jid -> gateway
	static List<Msg> messages;
	static int nextMessageId;
	static Map<String, String> captchas; // devtoken -> code
	static Map<String, Sms> sms; // mobile -> last sms
	static int updateVersion;
	static List<String> requestLog;
	static Set<String> touchedAccounts = new LinkedHashSet<String>(); // Prosody accounts changed since start

	static class Account {
		String name;
		String pwd; // md5(plain)[8:24], also the XMPP password
		int mode = 1; // SSO mode
		Set<String> blacklist = new LinkedHashSet<String>();

		Account(String name, String pwd) {
			this.name = name;
			this.pwd = pwd;
		}
	}

	static class Gateway {
		String jid, displayname, srcname, sn, actcode, owner;
		List<String> subusers = new ArrayList<String>();

		Gateway(String jid, String displayname, String srcname, String sn, String actcode, String owner) {
			this.jid = jid;
			this.displayname = displayname;
			this.srcname = srcname;
			this.sn = sn;
			this.actcode = actcode;
			this.owner = owner;
		}

		boolean access(String user) {
			return user.equals(owner) || subusers.contains(user);
		}
	}

	static class Msg {
		int id;
		String gw; // local part of the gateway jid
		String datetime, flag, subject, text;
	}

	static class Sms {
		String code, purpose;
		long time;
		int count;
	}

	static class Response {
		int status;
		String type;
		byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		cfg = args.length > 0 ? args[0] : null;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		if (args.length > 2) {
			try {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(args[2])) {
					ks.load(in, KEY_PASSWORD.toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, KEY_PASSWORD.toCharArray());
				tls = SSLContext.getInstance("TLS");
				tls.init(kmf.getKeyManagers(), null, null);
			} catch (Exception e) {
				throw new IOException("key " + args[2], e);
			}
		}
		synchronized (lock) {
			initState();
		}
		String ip = System.getenv().getOrDefault("IOT_IP", "127.0.0.1");
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(ip));
		System.out.println("WebStub listening on " + ip + ":" + port + " cfg=" + cfg);
		while (true) {
			final Socket socket = server.accept();
			new Thread(new Runnable() {
				@Override
				public void run() {
					serve(socket);
				}
			}).start();
		}
	}

	static void initState() {
		accounts = new LinkedHashMap<String, Account>();
		for (String u : INITIAL_USERS) {
			accounts.put(u, new Account(u, INITIAL_PWD));
		}
		accounts.put(VISITOR, new Account(VISITOR, VISITOR_PWD));
		gateways = new LinkedHashMap<String, Gateway>();
		addGateway(new Gateway("ctl001@" + DOMAIN, "家", "GS-1", "gs0001", "654321", "13800000000"));
		gateway("ctl001").subusers.add(VISITOR);
		addGateway(new Gateway("gie001@" + DOMAIN, "看护机器人", "GIE-1", "gie0001", "654321", "13800000000"));
		addGateway(new Gateway("ctl002@" + DOMAIN, "", "GS-2", "gs0002", "123456", null));
		messages = new ArrayList<Msg>();
		nextMessageId = 101;
		addMessage("ctl001", "2024-01-01 10:00:00", "门磁报警/s:door/dev:ctl001/i:77/ps:p1;p2", "前门打开");
		addMessage("ctl001", "2024-01-01 22:15:00", "红外报警/s:107/dev:ctl001/i:78/ps:p1", "客厅有人移动");
		addMessage("ctl001", "2024-01-02 08:30:00", "窗磁报警/s:window/dev:ctl001/i:79/ps:p1;p2;p3", "卧室窗户打开");
		addMessage("ctl001", "2024-01-02 12:05:00", "烟雾报警/s:108/dev:ctl001/i:80/ps:p1", "厨房烟雾浓度过高");
		addMessage("ctl001", "2024-01-03 09:40:00", "门磁报警/s:door/dev:ctl001/i:77/ps:p1;p2", "前门打开");
		addMessage("gie001", "2024-01-02 15:20:00", "看护提醒/s:107/dev:gie001/i:81/ps:p1", "老人长时间未活动");
		addMessage("gie001", "2024-01-03 07:10:00", "跌倒报警/s:108/dev:gie001/i:82/ps:p1;p2", "检测到有人跌倒");
		captchas = new LinkedHashMap<String, String>();
		sms = new LinkedHashMap<String, Sms>();
		updateVersion = 1;
		requestLog = new ArrayList<String>();
	}

	static void addGateway(Gateway g) {
		gateways.put(g.jid, g);
	}

	static int addMessage(String gw, String datetime, String subject, String text) {
		Msg m = new Msg();
		m.id = nextMessageId++;
		m.gw = gw;
		// message.ashx gives the time as a millisecond timestamp (LogAdapter formats it with TimeFormat)
		try {
			m.datetime = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datetime).getTime());
		} catch (java.text.ParseException e) {
			m.datetime = datetime;
		}
		m.flag = "2";
		m.subject = subject;
		m.text = text;
		messages.add(m);
		return m.id;
	}

	// ---------------------------------------------------------------- HTTP

	static void serve(Socket socket) {
		try {
			socket.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.trim().isEmpty()) {
				return;
			}
			Map<String, String> headers = new LinkedHashMap<String, String>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int pos = line.indexOf(':');
				if (pos > 0) {
					headers.put(line.substring(0, pos).trim().toLowerCase(), line.substring(pos + 1).trim());
				}
			}
			String[] parts = requestLine.split(" ");
			String method = parts[0];
			String target = parts.length > 1 ? parts[1] : "/";
			// A standard proxy answers CONNECT by relaying raw bytes to host:443. Here nothing is
			// relayed. This stub ends TLS itself with the key from args[2], reads the one request
			// inside the tunnel and answers it from its own state, so the client has to accept
			// that key. Without a key, CONNECT is handled like any other request and gets 404.
			if (method.equals("CONNECT") && tls != null) {
				// https through the proxy: the tunnel ends here, its request is read after the TLS handshake
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
				ssl.setUseClientMode(false);
				serve(ssl);
				return;
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			byte[] body = new byte[0];
			// A standard HTTP/1.1 server also decodes bodies sent with chunked Transfer-Encoding.
			// Here only Content-Length is honoured, so a chunked body counts as empty and its form
			// fields are lost. readFully also returns the full-length array, padded with zero
			// bytes, if the peer closes early.
			if (headers.containsKey("content-length")) {
				body = readFully(in, Integer.parseInt(headers.get("content-length")));
			}

			String host;
			String pathQuery;
			// A forwarding proxy would pass absolute-URL requests on to their origin server. Here
			// no request leaves the process: route() answers each one from the in-memory state,
			// and an unknown host or path gets 404 instead of a forwarded reply.
			if (target.startsWith("http://")) {
				String rest = target.substring(7);
				int slash = rest.indexOf('/');
				host = slash < 0 ? rest : rest.substring(0, slash);
				pathQuery = slash < 0 ? "/" : rest.substring(slash);
			} else {
				host = headers.containsKey("host") ? headers.get("host") : "";
				pathQuery = target;
			}
			if (host.indexOf(':') >= 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			host = host.toLowerCase();
			int q = pathQuery.indexOf('?');
			String path = q < 0 ? pathQuery : pathQuery.substring(0, q);
			Map<String, String> params = new LinkedHashMap<String, String>();
			if (q >= 0) {
				parseForm(pathQuery.substring(q + 1), params);
			}
			if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}

			String logLine = method + " " + (socket instanceof SSLSocket ? "https://" : "") + host + path + " " + params;
			System.out.println(logLine);
			Response r;
			synchronized (lock) {
				if (!host.equals("stub.control")) {
					requestLog.add(logLine);
				}
				r = route(method, host, path, params);
			}
			StringBuilder head = new StringBuilder();
			head.append("HTTP/1.1 ").append(r.status).append(r.status == 200 ? " OK" : r.status == 404 ? " Not Found"
					: " Error").append("\r\n");
			head.append("Content-Type: ").append(r.type).append("\r\n");
			head.append("Content-Length: ").append(r.body.length).append("\r\n");
			// A standard HTTP/1.1 server keeps connections alive by default. Here each connection
			// carries exactly one request and is closed in the finally block, so a client has to
			// reconnect for every request.
			head.append("Connection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (r.body == apk && !method.equals("HEAD")) {
				// the APK comes as over a slow line (about 1.6 s), so a download can be cancelled midway
				for (int off = 0; off < apk.length; off += 4096) {
					out.write(apk, off, Math.min(4096, apk.length - off));
					out.flush();
					Thread.sleep(50);
				}
			} else if (!method.equals("HEAD")) {
				out.write(r.body);
			}
			out.flush();
		} catch (Exception e) {
			System.out.println("error: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				buf.write(c);
			}
		}
		if (c == -1 && buf.size() == 0) {
			return null;
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	static byte[] readFully(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int off = 0;
		while (off < length) {
			int n = in.read(data, off, length - off);
			if (n < 0) {
				break;
			}
			off += n;
		}
		return data;
	}

	static void parseForm(String s, Map<String, String> params) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(k), decode(v));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static Response route(String method, String host, String path, Map<String, String> p) {
		if (host.equals("stub.control")) {
			return control(path, p);
		}
		if (path.endsWith("/iot.ashx")) {
			return iot(p);
		}
		if (path.endsWith("/message.ashx")) {
			return xml(messageList(p));
		}
		if (path.endsWith("/cloud.ashx")) {
			return xml(cloud(p.get("type")));
		}
		if (host.equals("dl.updates.example") && path.equals("/android_update.xml")) {
			return xml("<update><versioncode>" + updateVersion + "</versioncode><name>" + APK_NAME
					+ "</name><description>修复已知问题，提升稳定性。</description><downloadurl>http://dl.updates.example/"
					+ APK_NAME + "</downloadurl></update>");
		}
		if (host.equals("dl.updates.example") && path.equals("/" + APK_NAME)) {
			return new Response(200, "application/vnd.android.package-archive", apk);
		}
		return text(404, "not found");
	}

	static Response xml(String s) {
		return new Response(200, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + s).getBytes(StandardCharsets.UTF_8));
	}

	static Response text(int status, String s) {
		return new Response(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- control

	static Response control(String path, Map<String, String> p) {
		if (path.equals("/reset")) {
			initState();
			// changed accounts get their first password back, created ones go
			for (String u : touchedAccounts) {
				if (accounts.containsKey(u)) {
					prosody("register", u, DOMAIN, accounts.get(u).pwd);
				} else {
					prosody("deluser", u + "@" + DOMAIN);
				}
			}
			touchedAccounts.clear();
			return text(200, "OK");
		} else if (path.equals("/update")) {
			updateVersion = Integer.parseInt(p.get("versioncode"));
			return text(200, "OK");
		} else if (path.equals("/account")) {
			// a registered account (as RegMobileUser leaves it), password 123456
			Account a = new Account(p.get("mobile"), INITIAL_PWD);
			accounts.put(a.name, a);
			prosodyAccount(a);
			return text(200, "OK");
		} else if (path.equals("/smscode")) {
			Sms s = sms.get(p.get("mobile"));
			return s == null ? text(404, "") : text(200, s.code == null ? "" : s.code);
		} else if (path.equals("/captcha")) {
			String code = captchas.get(p.get("devtoken"));
			return code == null ? text(404, "") : text(200, code);
		} else if (path.equals("/password")) {
			// an account's login password, for a gateway checking an activation signature
			Account a = accounts.get(p.get("user"));
			return a == null ? text(404, "") : text(200, a.pwd);
		} else if (path.equals("/unbind")) {
			Gateway g = gateway(p.get("jid"));
			if (g == null) {
				return text(404, "no such gateway");
			}
			g.owner = null;
			g.subusers.clear();
			return text(200, "OK");
		} else if (path.equals("/addmessage")) {
			String datetime = p.containsKey("datetime") ? p.get("datetime")
					: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			int id = addMessage(local(p.get("jid")), datetime, p.get("subject"), p.get("message"));
			return text(200, String.valueOf(id));
		} else if (path.equals("/log")) {
			StringBuilder sb = new StringBuilder();
			for (String l : requestLog) {
				sb.append(l).append('\n');
			}
			return text(200, sb.toString());
		}
		return text(404, "unknown control");
	}

	// ---------------------------------------------------------------- iot.ashx

	static Response iot(Map<String, String> p) {
		String method = p.containsKey("method") ? p.get("method") : "";
		if (method.equals("getjid")) {
			return xml(getjid(p.get("user")));
		}
		if (method.equals("GetCaptcha")) {
			return captcha(p.containsKey("devtoken") ? p.get("devtoken") : "");
		}
		return xml(webMethod(method, p));
	}

	// GSIOTAPIXmlParser: <iotapi><error/><item jid displayname srcname append sn/>…</iotapi>
	static String getjid(String user) {
		if (user == null || !accounts.containsKey(user)) {
			return "<iotapi><error>2</error></iotapi>";
		}
		StringBuilder sb = new StringBuilder("<iotapi><error>0</error>");
		for (Gateway g : gateways.values()) {
			if (g.access(user)) {
				sb.append("<item jid=\"").append(esc(g.jid)).append("\" displayname=\"").append(esc(g.displayname))
						.append("\" srcname=\"").append(esc(g.srcname)).append("\" append=\"")
						.append(user.equals(g.owner) ? 0 : 1).append("\" sn=\"").append(esc(g.sn)).append("\"/>");
			}
		}
		return sb.append("</iotapi>").toString();
	}

	// WebService: <result><error/><suffix/><mode/><jid/>…<subuser/>…</result>
	static String result(int error, String suffix, int mode, List<String> jids, List<String> subusers) {
		StringBuilder sb = new StringBuilder("<result><error>").append(error).append("</error>");
		if (suffix != null) {
			sb.append("<suffix>").append(esc(suffix)).append("</suffix>");
		}
		if (mode >= 0) {
			sb.append("<mode>").append(mode).append("</mode>");
		}
		if (jids != null) {
			for (String j : jids) {
				sb.append("<jid>").append(esc(j)).append("</jid>");
			}
		}
		if (subusers != null) {
			for (String s : subusers) {
				sb.append("<subuser>").append(esc(s)).append("</subuser>");
			}
		}
		return sb.append("</result>").toString();
	}

	static String code(int error) {
		return result(error, null, -1, null, null);
	}

	static String webMethod(String m, Map<String, String> p) {
		if (m.equals("UserState")) {
			Account a = login(p);
			return a == null ? code(11019) : result(0, null, a.mode, null, null);
		}
		if (m.equals("SendSMSCode")) {
			return sendSms(p);
		}
		if (m.equals("RegMobileUser") || m.equals("ResetPWD")) {
			return setPasswordBySms(m, p);
		}
		if (m.equals("ChangeUserPWD")) {
			Account a = login(p);
			if (a == null) {
				return code(11001);
			}
			a.pwd = md5(str(p, "newpassword")).substring(8, 24);
			prosodyAccount(a);
			return code(0);
		}
		// 以下都要帐号和密码
		Account a = login(p);
		if (a == null) {
			return code(11002);
		}
		if (m.equals("GetACTBindJid")) {
			Gateway g = null;
			for (Gateway x : gateways.values()) {
				if (x.sn.equals(lower(p.get("sn")))) {
					g = x;
				}
			}
			if (g == null) {
				return code(11003);
			}
			if (!g.actcode.equals(str(p, "activation_code"))) {
				return code(11008);
			}
			if (g.owner != null && !g.owner.equals(a.name)) {
				return code(11021);
			}
			g.owner = a.name;
			g.subusers.remove(a.name);
			return result(0, g.jid, -1, null, null);
		}
		if (m.equals("DevSubGet") || m.equals("DevSubUser") || m.equals("SetDevDisplayName")) {
			Gateway g = gateway(p.containsKey("devjid") ? p.get("devjid") : p.get("jid"));
			if (g == null) {
				return code(11003);
			}
			String sub = local(lower(p.get("subuser")));
			if (m.equals("DevSubUser") && "unbind".equals(p.get("opt")) && a.name.equals(sub)) {
				// 被分享的用户自己退出
				g.subusers.remove(sub);
				return code(0);
			}
			if (!g.access(a.name)) {
				return code(11002);
			}
			if (m.equals("DevSubGet")) {
				return result(0, null, -1, null, g.subusers);
			}
			if (m.equals("SetDevDisplayName")) {
				g.displayname = str(p, "displayname");
				return code(0);
			}
			if (!a.name.equals(g.owner)) {
				return code(11002);
			}
			if ("bind".equals(p.get("opt"))) {
				if (!accounts.containsKey(sub)) {
					return code(11003);
				}
				if (sub.equals(g.owner) || g.subusers.contains(sub)) {
					return code(11004);
				}
				g.subusers.add(sub);
				return code(0);
			} else if ("unbind".equals(p.get("opt"))) {
				g.subusers.remove(sub);
				return code(0);
			}
			return code(11001);
		}
		if (m.equals("GetFromList")) {
			List<String> jids = new ArrayList<String>();
			jids.add("system");
			jids.add("webservice");
			for (Gateway g : gateways.values()) {
				if (g.access(a.name)) {
					jids.add(local(g.jid));
				}
			}
			return result(0, null, -1, jids, null);
		}
		if (m.equals("Blacklist")) {
			String opt = str(p, "opt");
			String jid = str(p, "optjid");
			jid = jid.equals("(all)") ? jid : local(lower(jid));
			if (opt.equals("add")) {
				a.blacklist.add(jid);
			} else if (opt.equals("del")) {
				a.blacklist.remove(jid);
			} else if (!opt.equals("get")) {
				return code(11001);
			}
			return result(0, null, -1, new ArrayList<String>(a.blacklist), null);
		}
		return code(11001);
	}

	/** 帐号和密码（md5[8:24]）都对时返回帐号 */
	static Account login(Map<String, String> p) {
		Account a = accounts.get(str(p, "username"));
		return a != null && a.pwd.equals(str(p, "password")) ? a : null;
	}

	static String sendSms(Map<String, String> p) {
		String mobile = str(p, "mobile");
		String purpose = str(p, "purpose");
		String devtoken = str(p, "devtoken");
		String captcha = str(p, "captcha");
		if (purpose.equals("RegMobileUser") && accounts.containsKey(mobile)) {
			return code(11004);
		}
		if (purpose.equals("ResetPWD") && !accounts.containsKey(mobile)) {
			return code(11003);
		}
		if (!purpose.equals("RegMobileUser") && !purpose.equals("ResetPWD")) {
			return code(11001);
		}
		Sms s = sms.get(mobile);
		long now = System.currentTimeMillis();
		if (s != null && s.count >= SMS_DAILY_LIMIT) {
			return code(11013);
		}
		if (s != null && now - s.time < SMS_INTERVAL) {
			return code(11007);
		}
		// 总要图形验证码："0"表示还没有输入
		String expected = captchas.get(devtoken);
		if (captcha.equals("0") || expected == null || !expected.equalsIgnoreCase(captcha)) {
			if (!captcha.equals("0")) {
				captchas.remove(devtoken);
			}
			return code(11017);
		}
		captchas.remove(devtoken);
		if (s == null) {
			s = new Sms();
			sms.put(mobile, s);
		}
		s.code = String.format("%06d", random.nextInt(1000000));
		s.purpose = purpose;
		s.time = now;
		s.count++;
		System.out.println("SMS " + mobile + " " + s.code);
		return code(0);
	}

	static String setPasswordBySms(String m, Map<String, String> p) {
		String mobile = str(p, "mobile");
		String newpwd = str(p, "newpwd");
		boolean exists = accounts.containsKey(mobile);
		if (m.equals("RegMobileUser") && exists) {
			return code(11004);
		}
		if (m.equals("ResetPWD") && !exists) {
			return code(11003);
		}
		Sms s = sms.get(mobile);
		if (s == null || s.code == null || !s.purpose.equals(m) || !s.code.equals(str(p, "smscode"))) {
			return code(11017);
		}
		if (newpwd.length() != 32) {
			return code(11001);
		}
		s.code = null;
		Account a = accounts.get(mobile);
		if (a == null) {
			a = new Account(mobile, newpwd.substring(8, 24));
			accounts.put(mobile, a);
		} else {
			a.pwd = newpwd.substring(8, 24);
		}
		prosodyAccount(a);
		return m.equals("RegMobileUser") ? result(0, mobile, -1, null, null) : code(0);
	}

	static void prosodyAccount(Account a) {
		touchedAccounts.add(a.name);
		prosody("register", a.name, DOMAIN, a.pwd);
	}

	static void prosody(String... args) {
		if (cfg == null) {
			System.out.println("prosodyctl skipped (no cfg): " + java.util.Arrays.toString(args));
			return;
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add("prosodyctl");
		cmd.add("--config");
		cmd.add(cfg);
		Collections.addAll(cmd, args);
		try {
			Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = proc.getInputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			int rc = proc.waitFor();
			System.out.println("prosodyctl " + args[0] + " " + args[1] + " rc=" + rc
					+ (rc == 0 ? "" : " " + new String(out.toByteArray(), StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ")));
		} catch (Exception e) {
			System.out.println("prosodyctl failed: " + e);
		}
	}

	// 图形验证码：新码，画成PNG
	static Response captcha(String devtoken) {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			code.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
		}
		captchas.put(devtoken, code.toString());
		BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(240, 240, 230));
		g.fillRect(0, 0, 100, 40);
		g.setStroke(new BasicStroke(1));
		for (int i = 0; i < 4; i++) {
			g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
		}
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
		for (int i = 0; i < code.length(); i++) {
			g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
			g.drawString(String.valueOf(code.charAt(i)), 8 + i * 22, 28 + random.nextInt(6) - 3);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("captcha " + devtoken + " " + code);
		return new Response(200, "image/png", out.toByteArray());
	}

	// ---------------------------------------------------------------- message.ashx, cloud.ashx

	// MessageParser: <messages><code/><unread/><count/><message id datetime flag from subject>text</message>…</messages>
	static String messageList(Map<String, String> p) {
		String gw = local(lower(p.get("jid")));
		String user = local(lower(p.get("tojid")));
		Gateway g = gateway(gw);
		if (g == null || !accounts.containsKey(user) || !g.access(user)) {
			return "<messages><code>1</code><unread>0</unread><count>0</count></messages>";
		}
		final boolean desc = !"0".equals(p.get("order"));
		String startid = str(p, "startid").replace("\"", "").trim();
		int start = startid.isEmpty() ? (desc ? Integer.MAX_VALUE : Integer.MIN_VALUE) : Integer.parseInt(startid);
		int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 20;
		String flag = p.get("flag");
		List<Msg> all = new ArrayList<Msg>();
		for (Msg m : messages) {
			if (m.gw.equals(gw) && (flag == null || flag.equals(m.flag))) {
				all.add(m);
			}
		}
		Collections.sort(all, new Comparator<Msg>() {
			@Override
			public int compare(Msg a, Msg b) {
				return desc ? b.id - a.id : a.id - b.id;
			}
		});
		List<Msg> page = new ArrayList<Msg>();
		for (Msg m : all) {
			if (page.size() < count && (desc ? m.id <= start : m.id >= start)) {
				page.add(m);
			}
		}
		StringBuilder sb = new StringBuilder("<messages><code>0</code><unread>").append(all.size())
				.append("</unread><count>").append(page.size()).append("</count>");
		for (Msg m : page) {
			sb.append("<message id=\"").append(m.id).append("\" datetime=\"").append(esc(m.datetime))
					.append("\" flag=\"").append(esc(m.flag)).append("\" from=\"").append(esc(g.jid))
					.append("\" subject=\"").append(esc(m.subject)).append("\">").append(esc(m.text))
					.append("</message>");
		}
		return sb.append("</messages>").toString();
	}

	// ServerInfoParser: code first, then the server at index code+1
	static String cloud(String type) {
		if ("media".equals(type)) {
			return "<cloud><code>0</code><server>media.example</server></cloud>";
		} else if ("talk".equals(type)) {
			return "<cloud><code>0</code><server>talk.example</server></cloud>";
		}
		return "<cloud><code>1</code></cloud>";
	}

	// ---------------------------------------------------------------- helpers

	static byte[] makeApk() {
		// 128 KB, so the app's 1 KB reads advance the download progress one percent at a time
		byte[] b = new byte[128 * 1024];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i * 31 + 7);
		}
		b[0] = 'P';
		b[1] = 'K';
		b[2] = 3;
		b[3] = 4;
		return b;
	}

	static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static String lower(String s) {
		return s == null ? "" : s.toLowerCase();
	}

	/** 按jid（任何域名）或本地名找网关 */
	static Gateway gateway(String jid) {
		return gateways.get(local(lower(jid)) + "@" + DOMAIN);
	}

	/** jid的本地部分 */
	static String local(String jid) {
		if (jid == null) {
			return "";
		}
		int at = jid.indexOf('@');
		return at < 0 ? jid : jid.substring(0, at);
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Parses sample device replies with Smack's PacketParserUtils, using the IQ providers that
 * constructing XmppClient registers, then casts the results to the app's extension types. Most
 * tests also send the parsed objects through a Parcel, as they travel in Intent extras, and check
 * that nested lists, attributes, escaped text and elements after nested children survive. The last
 * test calls sendIQ with different namespaces and checks the child element and addressing of each
 * request it builds. setUp must run before reply is used, because the providers exist only once a
 * client has been created.
 */
package cn.fennenia.iot.xmpp;

import static org.junit.Assert.*;

import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.xmpp.extension.IotChangeExtension;
import cn.fennenia.iot.xmpp.extension.IotDeviceInfoExtension;
import cn.fennenia.iot.xmpp.extension.IotLinkageExtension;
import cn.fennenia.iot.xmpp.extension.IotPresetExtension;
import cn.fennenia.iot.xmpp.extension.IotVobjExtension;
import cn.fennenia.iot.xmpp.extension.SendIQ;

import android.app.Application;
import android.os.Parcel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

// Device replies read through the providers XmppClient registers, and the
// child element of the requests it sends.
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	/**
	 * Each protocol namespace is this prefix plus a suffix, both in the replies parsed here and in
	 * the requests sent by sendIQ.
	 */
	private static final String P = "http://www.gswww.cn/protocol/";
	private XmppClient client;

	@Before
	public void setUp() {
		// A fresh client is built for each test with a null first argument and the Robolectric
		// application; the last test sends its requests through it.
		client = new XmppClient(null, RuntimeEnvironment.getApplication());
	}

	// as Smack's PacketReader: MXParser with namespaces, positioned on <iq>, then parseIQ
	private static IQ reply(String ns, String child) throws Exception {
		XmlPullParser p = new MXParser();
		// Namespace processing must be on so that the gsiot element's xmlns is seen as its
		// namespace, which the provider lookup uses.
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(new StringReader("<iq type=\"result\" id=\"r1\" from=\"ctl001@iot.example/gsiot\""
				+ " to=\"13800000000@iot.example/client\"><gsiot xmlns=\"" + P + ns + "\">" + child
				+ "</gsiot></iq>"));
		// One next() moves from the start of the document onto the iq start tag, the position
		// parseIQ expects.
		p.next();
		return PacketParserUtils.parseIQ(p, null);
	}

	// IotService hands devices to the screens in the "device" extra
	private static IotDevice trip(IotDevice d) {
		Parcel p = Parcel.obtain();
		d.writeToParcel(p, 0);
		p.setDataPosition(0);
		IotDevice out = IotDevice.CREATOR.createFromParcel(p);
		p.recycle();
		return out;
	}

	@Test
	public void cameraCapsSurviveParseAndParcel() throws Exception {
		IotDeviceInfoExtension iq = (IotDeviceInfoExtension) reply("device#info",
				"<device id=\"1\" type=\"7\" name=\"门口\"><camera><protocol>rtmp</protocol>"
						+ "<ptz ang=\"355\"><command>1</command></ptz><focal><zoom>1</zoom></focal>"
						+ "<track><enable>1</enable></track><parkaction enable=\"1\"></parkaction><ptzsel/>"
						+ "<talk/><url>rtmp://media.example/gslive/abc</url><state>play</state></camera></device>");
		// The camera child comes out as an IotCameraControl, and every nested element checked
		// below is still present after the Parcel trip.
		IotCameraControl cam = (IotCameraControl) trip(iq.getDevice()).getDeviceControl();
		assertEquals(355, cam.getPtz().getAng());
		assertNotNull(cam.getFocal());
		assertTrue(cam.getTrack().getEnable());
		assertEquals(1, cam.getParkaction().getEnable());
		assertNotNull(cam.getPtzsel());
		// elements after the nested ones are still read
		assertTrue(cam.getTalk());
		assertEquals("rtmp://media.example/gslive/abc", cam.getUrl());
		assertEquals("play", cam.getState());
		// a device's attributes cross the parcel too
		IotDevice dev = iq.getDevice();
		dev.addAttr("state", "1");
		// An attribute added after parsing crosses the Parcel and is written back as one attribute
		// element with a child per key.
		assertEquals("<attribute><state>1</state></attribute>", trip(dev).getAttrXml());
	}

	@Test
	public void rs485AddressesSurviveParseAndParcel() throws Exception {
		IotDeviceInfoExtension iq = (IotDeviceInfoExtension) reply("device#info",
				"<device id=\"3\" type=\"12\"><rs485device device_id=\"5\" command=\"3\">"
						+ "<address data=\"1\" type=\"2\" name=\"温度\" readtype=\"1\" datatype=\"0\" cur_value=\"25.5\""
						+ " unit=\"℃\" min_value=\"0\" max_value=\"50\"/>"
						+ "<address data=\"2\" type=\"3\" name=\"湿度\" cur_value=\"40\"></address></rs485device></device>");
		IotDevice dev = trip(iq.getDevice());
		assertEquals(3, dev.getId());
		IotRS485DeviceControl rs = (IotRS485DeviceControl) dev.getDeviceControl();
		assertEquals(5, rs.getDeviceId());
		List<IotDeviceAddress> a = rs.getDeviceAddressesList();
		assertEquals(2, a.size());
		assertEquals("温度", a.get(0).getName());
		assertEquals("25.5", a.get(0).getCurValue());
		assertEquals(2, a.get(1).getData());
		assertEquals("湿度", a.get(1).getName());
	}

	@Test
	public void presetListInsidePresetIsRead() throws Exception {
		IotPresetMain m = ((IotPresetExtension) reply("preset",
				"<preset method=\"sort\"><device id=\"1\" type=\"7\"/><presetlist><preset id=\"2\" name=\"门口\"/>"
						+ "<preset id=\"5\" name=\"窗&amp;台\"></preset></presetlist></preset>")).preset();
		assertEquals("sort", m.getMethod());
		assertEquals(1, m.getDevice().getId());
		List<IotPreset> ps = m.child().presets();
		assertEquals(2, ps.size());
		assertEquals(2, ps.get(0).getId());
		assertEquals(5, ps.get(1).getId());
		assertEquals("窗&台", ps.get(1).getName());
	}

	@Test
	public void presetRequestSurvivesTheIntent() {
		// a screen sends "iotpreset" to IotService, which puts child().toXML() in the request
		IotPreset pt = new IotPreset();
		pt.setId(2);
		pt.setName("窗&台");
		IotPresetlist list = new IotPresetlist();
		list.addPreset(pt);
		IotPresetMain m = new IotPresetMain();
		m.setMethod("edit");
		m.setPresetlist(list);
		Parcel p = Parcel.obtain();
		m.writeToParcel(p, 0);
		p.setDataPosition(0);
		IotPresetMain got = IotPresetMain.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals("edit", got.getMethod());
		// On the way out, & is escaped back to &amp; and an empty preset is written as a
		// self-closing tag.
		assertEquals("<presetlist><preset id=\"2\" name=\"窗&amp;台\"/></presetlist>", got.child().toXML());
	}

	@Test
	public void vobjReplyListsObjectsAndRetcode() throws Exception {
		IotVobjmgr m = ((IotVobjExtension) reply("vobj",
				"<vobjmgr method=\"add\"><retcode>-23</retcode><vobjlist>"
						+ "<vobj id=\"3\" type=\"8001\" nm=\"空调\" en=\"1\"/>"
						+ "<vobj id=\"4\" type=\"8001\" nm=\"风扇\" en=\"0\"></vobj></vobjlist></vobjmgr>")).vobjmgr();
		// A negative retcode keeps its sign, and the vobj element given as an open and close pair
		// is read like the self-closing one.
		assertEquals(-23, m.getRetcode());
		List<IotVobj> v = m.getVobjlist().getVobjs();
		assertEquals(2, v.size());
		assertEquals(3, v.get(0).getId());
		assertEquals(8001, v.get(0).getType());
		assertEquals("空调", v.get(0).getNm());
		assertEquals(1, v.get(0).getEn());
		assertEquals(4, v.get(1).getId());
	}

	@Test
	public void changeCfgSurvivesTheBroadcast() throws Exception {
		// cfg is kept as the exact string, which is what the screens compare.
		IotChange change = ((IotChangeExtension) reply("change", "<change cfg=\"20240101-7\"></change>")).change();
		// IotService puts it in the "change" extra; screens compare getCfg() with the stored value
		Parcel p = Parcel.obtain();
		change.writeToParcel(p, 0);
		p.setDataPosition(0);
		assertEquals("20240101-7", IotChange.CREATOR.createFromParcel(p).getCfg());
		p.recycle();
	}

	@Test
	public void linkageRuleReadsContThenConvAndSurvivesParcel() throws Exception {
		IotLinkage l = ((IotLinkageExtension) reply("linkage",
				"<linkage cmd=\"get_full\"><result>1</result><linkagelist>"
						+ "<rule id=\"1\" name=\"热\" enable=\"1\" inter=\"60\" apval=\"0\">"
						+ "<cont f=\"0\" bh=\"8\" bm=\"0\" eh=\"18\" em=\"30\"/><conv f=\"1\"><cmp c1=\"1\" v1=\"30\"/>"
						+ "<obj dtp=\"12\" did=\"3\" atp=\"2\" aid=\"1\"/></conv></rule></linkagelist></linkage>"))
				.linkage();
		// IotService.onLinkage hands it on in the "linkage" extra
		Parcel p = Parcel.obtain();
		l.writeToParcel(p, 0);
		p.setDataPosition(0);
		// The rule is taken after both the parse and the Parcel trip; the cont hours and minutes
		// come back as strings, while f is an int.
		IotRule r = IotLinkage.CREATOR.createFromParcel(p).getLinkageList().rules().get(0);
		p.recycle();
		IotCont c = r.getCont();
		assertEquals(0, c.getF());
		assertEquals("8", c.getBh());
		assertEquals("0", c.getBm());
		assertEquals("18", c.getEh());
		assertEquals("30", c.getEm());
		assertEquals(1, r.getConv().getF());
		assertNotNull(r.getConv().getObj());
	}

	@Test
	public void requestChildTagFollowsTheOrderName() {
		AppInfo info = new AppInfo();
		info.setUsername("13800000000");
		info.setJid("ctl001@iot.example");
		// The saved jid comes back as the to address of the third request, whose target argument
		// is empty.
		assertTrue(info.save());
		// skip the UserState web call of the first send
		Application app = RuntimeEnvironment.getApplication();
		// The flag is committed before the first sendIQ so that the web call named above is
		// skipped.
		app.getSharedPreferences("gsiot_setting", 0).edit().putBoolean("getuserstate", true).commit();
		List<SendIQ> sent = new ArrayList<SendIQ>();
		// The arguments are namespace, packet id, type, child body, the list that collects each
		// built request, and the target jid.
		client.sendIQ(P + "talk", "talk_request", IQ.Type.GET, "<type>voice</type><command>request</command>", sent, "");
		client.sendIQ("http://jabber.org/protocol/disco#info", "AddControl_findiot", IQ.Type.GET, "", sent,
				"gie002@iot.example");
		client.sendIQ(P + "iot", "getiotlist_changecontrol", IQ.Type.GET, "", sent, "");
		assertEquals("<gstalk xmlns=\"" + P + "talk\"><type>voice</type><command>request</command></gstalk>",
				sent.get(0).getChildElementXML());
		assertEquals("<query xmlns=\"http://jabber.org/protocol/disco#info\"></query>",
				sent.get(1).getChildElementXML());
		// With an empty target, the request goes to the saved AppInfo jid with the /gsiot
		// resource, and the iot namespace gives a gsiot child.
		assertEquals("<iq id=\"getiotlist_changecontrol\" to=\"ctl001@iot.example/gsiot\" type=\"get\">"
				+ "<gsiot xmlns=\"" + P + "iot\"></gsiot></iq>", sent.get(2).toXML());
	}
}

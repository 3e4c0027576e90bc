/*
 * IQ packet whose child element is an empty disco#info query, asking another entity which features
 * it supports; the IQ base class supplies addressing and type.
 */
package cn.fennenia.iot.xmpp.extension;

import org.jivesoftware.smack.packet.IQ;

/**
 * 服务发现（disco#info）查询，用来确认对方是否支持 iot 协议。
 */
public class InfoDiscoExtension extends IQ {
	public static final String NAMESPACE = "http://jabber.org/protocol/disco#info";

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"" + NAMESPACE + "\"></query>";
	}
}

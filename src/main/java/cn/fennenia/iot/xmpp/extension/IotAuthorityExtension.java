/*
 * Serializes an IotUserAuthority payload as a gsiot IQ child element. The namespace comes from
 * getNamespace, so a subclass can switch it without rewriting the XML builder.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotUserAuthority;

/**
 * 获取,设置用户权限信息
 */
public class IotAuthorityExtension extends IotExtension {
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/authority";
	private IotUserAuthority _authority;

	public IotUserAuthority authority() {
		return _authority;
	}

	public void setAuthority(IotUserAuthority user) {
		this._authority = user;
	}
	
	/**
	 * Resolved by dynamic dispatch when building XML, so a subclass override changes the xmlns the
	 * element is written with.
	 */
	public String getNamespace(){
		return NAMESPACE;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME);
		// Reads the namespace through getNamespace rather than the constant, because a static
		// field is hidden, not overridden, in subclasses.
		buf.append(" xmlns=\"").append(getNamespace()).append("\"");
		if (getNode() != null && !getNode().equals("")) {
			buf.append(" node=\"" + getNode() + "\"");
		}
		buf.append(">");

		if (_authority != null)
			buf.append(_authority.toXML());

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}

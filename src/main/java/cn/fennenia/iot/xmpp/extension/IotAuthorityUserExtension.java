/*
 * Reuses the authority element and payload but writes them under the authority#user namespace by
 * overriding getNamespace.
 */
package cn.fennenia.iot.xmpp.extension;

/**
 * 查询当前用户的权限列表
 */
public class IotAuthorityUserExtension  extends  IotAuthorityExtension{
	public static final String NAMESPACE = "http://www.gswww.cn/protocol/authority#user";

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
	
}

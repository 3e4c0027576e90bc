/*
 * Serializes an optional system-setting payload as the child element of an IQ. Whatever the
 * payload's toXML returns is wrapped in a gsiot element that carries the setting namespace and,
 * when set, a node attribute.
 */
package cn.fennenia.iot.xmpp.extension;

import cn.fennenia.iot.xmpp.IotSystemSetting;

public class IotSystemSettingExtension extends IotExtension {

    public static final String NAMESPACE = "http://www.gswww.cn/protocol/setting";
    private IotSystemSetting systemSetting;

    public IotSystemSetting systemSetting() {
        return this.systemSetting;
    }

    public void setSystemSetting(IotSystemSetting systemSetting) {
        this.systemSetting = systemSetting;
    }

    @Override
    public String getChildElementXML() {
        // The element is built as open tag, payload, then close tag. With no node and no setting,
        // the result is the namespaced open tag followed directly by its close tag.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<").append("gsiot");
        stringBuilder.append(" xmlns=\"").append(NAMESPACE).append("\"");
        // Both a null and an empty node leave the attribute off, so the tag then carries only
        // xmlns.
        if (this.getNode() != null && !this.getNode().equals(""))
            stringBuilder.append(" node=\"" + this.getNode() + "\"");
        stringBuilder.append(">");
        if (systemSetting != null)
            stringBuilder.append(systemSetting.toXML());
        stringBuilder.append("</").append("gsiot").append(">");
        return stringBuilder.toString();
    }
}

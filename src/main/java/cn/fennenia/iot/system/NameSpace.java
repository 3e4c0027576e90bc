/*
 * Collects the XML namespace strings that mark each kind of protocol element, such as management,
 * control, state, messages, alarms, presets, talk, playback, permissions and linkage. They are
 * plain string constants, and a match against an incoming element must use the exact text.
 */
package cn.fennenia.iot.system;

/**
 * Several values share one base path and differ only in the part after the hash, for example the
 * four device namespaces (manager, info, control, state) and authority against authority#user, so
 * a prefix comparison would mix them up. Some names also differ from their path:
 * XMLNS_GSIOT_USERINFO points to the authority path.
 */
public class NameSpace {
	//系统管理
	public static final String XMLNS_GSIOT_MANAGER = "http://www.gswww.cn/protocol/device#manager";
	// 能力请求
	public static final String XMLNS_GSIOT_INFO = "http://www.gswww.cn/protocol/device#info";
	// 信息归档回执
	public static final String XMLNS_GSIOT = "http://www.gswww.cn/protocol/iot";
	// 心跳
	public static final String XMLNS_GSIOT_HEARTBEAT = "http://www.gswww.cn/protocol/heartbeat";	
	// 控制请求
	public static final String XMLNS_GSIOT_CONTROL ="http://www.gswww.cn/protocol/device#control";		
	// 控制记录
	public static final String XMLNS_GSIOT_STATE = "http://www.gswww.cn/protocol/device#state";	
	// 预配置
	public static final String XMLNS_GSIOT_PRECFG = "http://www.gswww.cn/protocol/precfg";	
	//  消息
	public static final String XMLNS_GSIOT_MESSAGE = "http://www.gswww.cn/protocol/message";		
	// 报警配置
	public static final String XMLNS_GSIOT_REPORT = "http://www.gswww.cn/protocol/report";
	// 预设
	public static final String XMLNS_GSIOT_PRESET = "http://www.gswww.cn/protocol/preset";
	//远程学习
	public static final String XMLNS_GSIOT_REMOTESTUDY = "http://www.gswww.cn/protocol/remotestudy";
	//音视频对讲
	public static final String XMLNS_GSIOT_TALK = "http://www.gswww.cn/protocol/talk";
	// 音视频透传
	public static final String XMLNS_GSIOT_TRANS = "http://www.gswww.cn/protocol/trans";
	// 子设备事件
	public static final String XMLNS_GSIOT_EVENT = "http://www.gswww.cn/protocol/event";
	// 反馈
	public static final String XMLNS_GSIOT_RESULT = "http://www.gswww.cn/protocol/result";
	// 系统设置
	public static final String XMLNS_GSIOT_SETTING = "http://www.gswww.cn/protocol/setting";
	// 局部刷新
	public static final String XMLNS_GSIOT_UPDATE = "http://www.gswww.cn/protocol/update";
	// 远程回放
	public static final String XMLNS_GSIOT_PLAYBACK = "http://www.gswww.cn/protocol/playback";
	// 用户权限
	public static final String XMLNS_GSIOT_USERINFO = "http://www.gswww.cn/protocol/authority";
	// 申请管理员权限
	public static final String XMLNS_GSIOT_APPLYOWNER = "http://www.gswww.cn/protocol/applyowner";
	// 用户管理
	public static final String XMLNS_GSIOT_USERAUTHORITY = "http://www.gswww.cn/protocol/authority#user";	
	// 激活绑定
	public static final String XMLNS_GSIOT_ACTBIND = "http://www.gswww.cn/protocol/actbind";

	// 设备状态改变
	public static final String XMLNS_GSIOT_CHANGE = "http://www.gswww.cn/protocol/change";
	//虚拟设备
	public static final String XMLNS_GSIOT_VOBJ = "http://www.gswww.cn/protocol/vobj";
	//通讯录关系
	public static final String XMLNS_GSIOT_RELATION = "http://www.gswww.cn/protocol/relation";
	//联动
	public static final String XMLNS_GSIOT_LINKAGE = "http://www.gswww.cn/protocol/linkage";
	//局部显隐
	public static final String XMLNS_GSIOT_SHOWHIDE = "http://www.gswww.cn/protocol/showhide";

}

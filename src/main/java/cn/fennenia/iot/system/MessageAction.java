/*
 * Defines the action names the app uses to tag its messages, one constant for each kind of event,
 * such as login and logout, connection and network changes, device lists, control, alarms,
 * playback, permissions and linkage. Every value is the same package prefix followed by a short
 * lowercase suffix. A constant's name and its suffix do not always agree, for example CHECKIOT
 * ends in checkgsiot and IOTSTATE in state, so match on the value and not on the name. The values
 * must stay distinct, or receivers could not tell two actions apart.
 */
package cn.fennenia.iot.system;

public class MessageAction {
		//登录
		public static final String LOGIN = "cn.fennenia.iot.login";
		//登出
		public static final String LOGOUT = "cn.fennenia.iot.logout";
		//连接已经改变
		public static final String CONNECTION = "cn.fennenia.iot.connection";
		//状态改变
		public static final String CHANGE = "cn.fennenia.iot.change";
		//发送心跳包
		public static final String HEARTBEAT = "cn.fennenia.iot.heartbeat";
		// 监测物联中心
		public static final String CHECKIOT = "cn.fennenia.iot.checkgsiot";
		// 获取设备
		public static final String GETDEVICES = "cn.fennenia.iot.getdevices";
		// 控制信息
		public static final String CONTROLINFO = "cn.fennenia.iot.controlinfo";
		// 设置控制
		public static final String SETCONTROL = "cn.fennenia.iot.setcontrol";
		//预配置
		public static final String PRECFG = "cn.fennenia.iot.precfg";
		//设备管理
		public static final String DEVICEMANAGER = "cn.fennenia.iot.devicemanager";
		//获取设备基本信息
		public static final String GETDEVICEINFO = "cn.fennenia.iot.getdeviceinfo";
		//预设
		public static final String PRESET = "cn.fennenia.iot.preset";
		//远程学习
		public static final String REMOTESTUDY = "cn.fennenia.iot.remotestudy";
		//报警配置
		public static final String REPORT = "cn.fennenia.iot.report";
		//消息
		public static final String MESSAGE = "cn.fennenia.iot.message";
		//错误消息
		public static final String ERROR = "cn.fennenia.iot.error";
		//音视频对讲
		public static final String TALK = "cn.fennenia.iot.talk";
		//音视频透传
		public static final String TRANS = "cn.fennenia.iot.trans";
		//子设备事件
		public static final String EVENT = "cn.fennenia.iot.event";
		//反馈
		public static final String RESULT = "cn.fennenia.iot.result";
		//系统设置
		public static final String SYSTEMSETTING = "cn.fennenia.iot.systemsetting";
		//局部刷新
		public static final String UPDATE = "cn.fennenia.iot.update";
		//远程回放
		public static final String PLAYBACK = "cn.fennenia.iot.playback";
		//权限
		public static final String AUTORITY = "cn.fennenia.iot.authority";
		//超级管理员申请成为管理员
		public static final String APPLYOWNER = "cn.fennenia.iot.applyowner";
		//用户管理
		public static final String USERAUTORITY = "cn.fennenia.iot.userauthority";
		// 绑定激活
		public static final String ACTBIND = "cn.fennenia.iot.actbind";
		//清空用户设备个数
		public static final String CLEARUP = "cn.fennenia.iot.clearup";
		/**
		 * The only constant without a note; as with the others, its suffix is its name in
		 * lowercase, and any new action should keep the shared prefix.
		 */
		public static final String SSO = "cn.fennenia.iot.sso";
		//通讯录嵌套
		public static final String RELATION = "cn.fennenia.iot.relation";
		//虚拟设备
		public static final String VOBJ = "cn.fennenia.iot.vobj";
		//设备状态
		public static final String IOTSTATE = "cn.fennenia.iot.state";
		//联动
		public static final String LINKAGE = "cn.fennenia.iot.linkage";
		//局部显隐
		public static final String SHOWHIDE = "cn.fennenia.iot.showhide";
		//网络链接改变
		public static final String NETWORKCHANGE = "cn.fennenia.iot.networkchange";
}

/*
 * Static helpers used across the app: toasts, sizes, connectivity, time strings, bitmap decoding,
 * files, and reads and writes of User, Controller and AppInfo rows through LitePal. Several
 * methods keep login and server state in the local database: moveLoginInfo and getServer both
 * write AppInfo row 1, while updateBlacklist and updateFromlist reconcile a user's Controller rows
 * against lists from the website by jid local name. getSign builds the request parameters and
 * passes them to combinationSign, which sorts them and hashes them with the password. getServer
 * works on its own thread and returns before its row is written.
 */
package cn.fennenia.iot.util;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.litepal.crud.DataSupport;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.ServerInfoParser;
import cn.fennenia.iot.system.SystemManager;
import cn.fennenia.iot.system.ToastLocation;
import cn.fennenia.iot.ui.LaunchActivity;
import cn.fennenia.iot.xmpp.IotDevice;

/**
 * 公共工具方法：提示、尺寸、网络、时间、签名、文件、字符串、登录信息等。
 */
public class GSUtil {

	/** 应用在外部存储上的根目录，以"/"结尾 */
	public static String gsPath = Environment.getExternalStorageDirectory() + "/gsiot/";

	/**
	 * Base address of the server lookup; getServer appends the type ("talk" or "media") to form
	 * the query.
	 */
	private static final String cloudUrl = "https://api.vendor.example/cloud.ashx?type=";

	/** 用户消息来源、黑名单里的控制器jid都是这个域下的本地名 */
	private static final String jidDomain = "@iot.example";

	/**
	 * text为null时resIdOrDuration是字符串资源id（短时显示），否则是显示时长。position取
	 * ToastLocation的值；style为1时使用应用自己的提示背景。
	 */
	public static void showToast(Context context, String text, int resIdOrDuration, int position, int style) {
		Toast toast;
		// With no text, the int is taken as a string resource id and the toast is always short.
		if (text == null) {
			toast = Toast.makeText(context, resIdOrDuration, Toast.LENGTH_SHORT);
		} else {
			// Toast accepts only its two duration constants, so any other value, such as 3000,
			// falls back to short.
			int duration = resIdOrDuration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
			toast = Toast.makeText(context, text, duration);
		}
		if (position == ToastLocation.TOAST_TOP) {
			// The toast keeps its own vertical offset so it sits just below the top edge rather
			// than touching it.
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, toast.getYOffset());
		} else if (position == ToastLocation.TOAST_CENTER) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		// 新系统的文字提示没有自己的View
		if (style == 1 && toast.getView() != null) {
			toast.getView().setBackgroundResource(R.drawable.shape_toast);
		}
		toast.show();
	}

	/** 清除登录信息：密码、当前控制器和昵称，下次需要手动登录 */
	public static void moveLoginInfo(String username) {
		ContentValues values = new ContentValues();
		// Only the password is blanked; the User row stays, so getUser still finds it by username.
		values.put("password", "");
		DataSupport.updateAll(User.class, values, "username=?", username);
		ContentValues appvalues = new ContentValues();
		appvalues.put("jid", "");
		appvalues.put("displayname", "");
		// AppInfo is used as a single row with id 1; the same row holds the server addresses that
		// getServer writes.
		DataSupport.update(AppInfo.class, appvalues, 1);
	}

	/** 本机标识（devtoken）：第一次使用时生成，之后一直不变 */
	public static String getUniversalID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("gsiot_setting", Context.MODE_PRIVATE);
		String id = sp.getString("universalid", "");
		// An empty string means no id has been stored yet; commit writes synchronously, so a call
		// made straight afterwards reads the same id.
		if (id.equals("")) {
			id = SystemManager.GUID();
			sp.edit().putString("universalid", id).commit();
		}
		return id;
	}

	/** 去掉所有空白字符 */
	public static String removeAllSpace(String s) {
		// The \s class matches spaces, tabs and line breaks, so "a b\nc" becomes "abc".
		return s.replaceAll("\\s", "");
	}

	public static int dip2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
		// which becomes 5 rather than 4.
		return (int) (dp * scale + 0.5f);
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so that case gives false
		// before isConnected is called.
		return info != null && info.isConnected();
	}

	/** 防盗保护（机器人）控制器：jid以gie、mie或gir开头，不分大小写 */
	public static boolean isRobotJid(String jid) {
		// Lowercasing first makes "GIE01" and "gie01" both match; a null jid throws.
		String j = jid.toLowerCase();
		return j.startsWith("gie") || j.startsWith("mie") || j.startsWith("gir");
	}

	/** 当前时间的unix秒数 */
	public static long NowUnixTime() throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// Formatting to whole seconds and parsing back with the same formatter and zone drops the
		// milliseconds, so 12:00:00.789 becomes 12:00:00.000 and the division gives an exact epoch
		// second.
		Date now = sdf.parse(sdf.format(new Date()));
		return now.getTime() / 1000;
	}

	public static Bitmap base64ToBitmap(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		// decodeByteArray returns null when the decoded bytes are not an image the platform can
		// read.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** 焦点在输入框上且点击落在输入框外时返回true，此时应收起键盘 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			// The view's bounds are taken in window coordinates and compared with the event
			// position.
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int right = left + v.getWidth();
			int bottom = top + v.getHeight();
			// The comparisons are strict, so a touch exactly on an edge counts as outside and
			// returns true.
			return !(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom);
		}
		// A null view or any view that is not an EditText never asks for the keyboard to be
		// hidden.
		return false;
	}

	/**
	 * 读数类单元（开关、按键以外）需要播报，返回播报信息：name, type, id(mid),
	 * device_id(devid), device_type, value, unit, mType；其它单元返回null。value在刷新应答后再填。
	 */
	public static HashMap<String, String> checkUnitToSpeak(Unit unit) {
		// Types 3, 8 and 504 are the ones translatetype names switch, remote and remote button; a
		// null unit also returns null.
		if (unit == null || unit.getType() == 3 || unit.getType() == 8 || unit.getType() == 504) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", unit.getName());
		map.put("type", "" + unit.getType());
		map.put("id", "" + unit.getMid());
		// The unit must have a device attached, otherwise this line throws.
		map.put("device_id", "" + unit.getDevice().getDevid());
		map.put("device_type", "" + unit.getDevice().getType());
		map.put("value", unit.getCur_value());
		map.put("mType", "speak");
		String metric;
		// Types 4, 5, 13, 15, 16 and 19 get fixed spoken units that match the grading in
		// getEnvironmentLevel; any other type uses the unit's own unitvalue, or an empty string
		// when that is null.
		switch (unit.getType()) {
		case 4:
			metric = "℃";
			break;
		case 5:
			metric = "相对湿度";
			break;
		case 13:
			metric = "米每秒";
			break;
		case 15:
			metric = "ppm";
			break;
		case 16:
			metric = "微克每立方米";
			break;
		case 19:
			metric = "毫克每立方米";
			break;
		default:
			metric = unit.getUnitvalue() == null ? "" : unit.getUnitvalue();
			break;
		}
		map.put("unit", metric);
		return map;
	}

	/**
	 * 拆分消息主题 "标题/key:value/key:value..."：标题放在"title"，其余按key存放，
	 * 没有":"的项（如"online"）值为空串。
	 */
	public static HashMap<String, String> subtitle(String subject) {
		HashMap<String, String> map = new HashMap<String, String>();
		// A null subject is treated as empty, which gives a map holding only "title" with an empty
		// value.
		if (subject == null) {
			subject = "";
		}
		// split drops trailing empty strings, so "t/a:1/" yields title "t" and one key "a" with
		// value "1".
		String[] parts = subject.split("/");
		map.put("title", parts.length > 0 ? parts[0] : "");
		for (int i = 1; i < parts.length; i++) {
			// Only the first ':' splits a part, so "time:12:30" maps "time" to "12:30"; a repeated
			// key keeps its last value.
			int pos = parts[i].indexOf(':');
			if (pos < 0) {
				map.put(parts[i], "");
			} else {
				map.put(parts[i].substring(0, pos), parts[i].substring(pos + 1));
			}
		}
		return map;
	}

	/**
	 * 环境等级，返回"等级_文字"，等级0（最好）到5。温度、湿度、风速、甲醛、PM2.5、CO2分级，
	 * 其它类型为"0_正常"。
	 */
	public static String getEnvironmentLevel(int type, float value, Context context) {
		int level;
		int text;
		// Each branch sets both a level and a string resource; types not listed are graded 0 with
		// the "normal" text.
		switch (type) {
		case 4: // 温度 ℃
			// Both 18 and 26 count as comfortable (level 0); 26.5 falls into warm at level 1, and
			// 31 into hot at level 3.
			if (value < 0) {
				level = 4;
				text = R.string.freezing;
			} else if (value < 10) {
				level = 3;
				text = R.string.cold;
			} else if (value < 18) {
				level = 1;
				text = R.string.cool;
			} else if (value <= 26) {
				level = 0;
				text = R.string.comfortable;
			} else if (value <= 30) {
				level = 1;
				text = R.string.warm;
			} else {
				level = 3;
				text = R.string.hot;
			}
			break;
		case 5: // 湿度 %
			// 70 is still comfortable while 70.5 is moist (level 1); 85 is damp (level 2) and
			// anything above 90 is very wet (level 3).
			if (value < 20) {
				level = 3;
				text = R.string.verydry;
			} else if (value < 40) {
				level = 1;
				text = R.string.dry;
			} else if (value <= 70) {
				level = 0;
				text = R.string.comfortable;
			} else if (value <= 80) {
				level = 1;
				text = R.string.moist;
			} else if (value <= 90) {
				level = 2;
				text = R.string.damp;
			} else {
				level = 3;
				text = R.string.verywet;
			}
			break;
		case 13: // 风速 m/s
			// The comparisons are strict, so exactly 5 m/s is graded slow (level 1) and exactly 0,
			// or any negative value, is no wind.
			if (value > 32) {
				level = 5;
				text = R.string.wind_hurricane;
			} else if (value > 20) {
				level = 4;
				text = R.string.wind_typhoon;
			} else if (value > 13) {
				level = 3;
				text = R.string.wind_big;
			} else if (value > 5) {
				level = 2;
				text = R.string.wind_strong;
			} else if (value > 0) {
				level = 1;
				text = R.string.wind_slow;
			} else {
				level = 0;
				text = R.string.wind_none;
			}
			break;
		case 19: // 甲醛 mg/m³
			// Formaldehyde 0.09 exceeds 0.05 and 0.08 but not 0.1, so pollutionLevel returns 2 and
			// the text is mild pollution.
			level = pollutionLevel(value, new float[] { 0.05f, 0.08f, 0.1f, 0.3f, 0.5f });
			text = pollutionText(level);
			break;
		case 16: // PM2.5 μg/m³
			level = pollutionLevel(value, new float[] { 35, 75, 115, 150, 250 });
			text = pollutionText(level);
			break;
		case 15: // CO2 ppm
			level = pollutionLevel(value, new float[] { 450, 1000, 1500, 2000, 5000 });
			text = pollutionText(level);
			break;
		default:
			level = 0;
			text = R.string.normal;
			break;
		}
		// The result joins the number and localized text with an underscore, such as "2_" followed
		// by the mild pollution text.
		return level + "_" + context.getString(text);
	}

	/** bounds是0到4级的上限（含） */
	private static int pollutionLevel(float value, float[] bounds) {
		// Returns the index of the first bound the value does not exceed, so a value equal to a
		// bound stays in the lower level; a value above every bound gives bounds.length, which is
		// 5 for every caller here.
		for (int i = 0; i < bounds.length; i++) {
			if (value <= bounds[i]) {
				return i;
			}
		}
		return bounds.length;
	}

	private static int pollutionText(int level) {
		int[] texts = { R.string.excellent, R.string.good, R.string.mildpollution,
				R.string.moderatepollution, R.string.heavypollution, R.string.seriouspollution };
		// The six texts cover levels 0 to 5, the full range pollutionLevel can return for five
		// bounds.
		return texts[level];
	}

	/** 按子项实际高度设置ListView高度（列表嵌在可滚动的父视图里时用） */
	public static void setListViewHeightBasedOnChildren(ListView listView, Context context) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// AT_MOST the screen width lets item text wrap, and the UNSPECIFIED height below gives
		// each item its natural height.
		int width = View.MeasureSpec.makeMeasureSpec(
				context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as the convertView inflates a fresh view for every item, so the cost
			// grows with the adapter count.
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Items have one divider between each pair, so four 100px items with 2px dividers give 400
		// + 2·3 = 406.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/** a/b的小数形式，如 2500/1000 为 "2.5" */
	public static String division(int a, int b) {
		// Float division, so 1/3 gives "0.33333334"; a zero b gives "Infinity" or "NaN" instead of
		// throwing.
		return String.valueOf((float) a / b);
	}

	/** 设备/单元类型名称。extype是按键类单元的扩展类型 */
	public static String translatetype(int type, int extype, Context context) {
		Resources res = context.getResources();
		// Types 17, 18 and any other value not listed fall to the default text; extype matters
		// only for type 504.
		switch (type) {
		case 0:
			return res.getString(R.string.unknow_device);
		case 1:
			return res.getString(R.string.video);
		case 2:
			return res.getString(R.string.voice);
		case 3:
			return res.getString(R.string.switch_device);
		case 4:
			return res.getString(R.string.temperature);
		case 5:
			return res.getString(R.string.humidity);
		case 6:
			return res.getString(R.string.menu3);
		case 7:
			return res.getString(R.string.camera);
		case 8:
			return res.getString(R.string.remote);
		case 9:
			return res.getString(R.string.wireless_device);
		case 10:
			return res.getString(R.string.can_device);
		case 11:
			return res.getString(R.string.event);
		case 12:
			return "RS485";
		case 13:
			return res.getString(R.string.wind);
		case 14:
			return res.getString(R.string.customdev);
		case 15:
			return res.getString(R.string.CO2);
		case 16:
			return res.getString(R.string.PM25);
		case 19:
			return res.getString(R.string.CH2O);
		case 504:
			// 自定义按键（extype 506）和普通遥控按键
			return res.getString(extype == 506 ? R.string.customize : R.string.remote_button);
		default:
			return res.getString(R.string.unknow_device);
		}
	}

	public static User getUser(String username) {
		// Returns the first row found for the username, or null when none matches.
		List<User> users = DataSupport.where("username=?", username).find(User.class);
		return users.size() > 0 ? users.get(0) : null;
	}

	/**
	 * 用网站的黑名单（控制器本地名，"(all)"表示全部）更新该用户的控制器blacklist和用户notification。
	 */
	public static void updateBlacklist(List<String> list, User user) {
		List<Controller> controllers = DataSupport.where("user_id=?", String.valueOf(user.getId()))
				.find(Controller.class);
		// "(all)" only sets the user's notification flag; it does not mark each controller as
		// blacklisted.
		boolean hasAll = list.contains("(all)");
		for (int i = 0; i < controllers.size(); i++) {
			String name = localName(controllers.get(i).getJid());
			ContentValues values = new ContentValues();
			// Controllers are matched by the part of the jid before '@', and those missing from
			// the list are reset to 0, so the list replaces the stored flags rather than adding to
			// them.
			values.put("blacklist", list.contains(name) ? 1 : 0);
			DataSupport.update(Controller.class, values, controllers.get(i).getId());
		}
		ContentValues values = new ContentValues();
		values.put("notification", hasAll ? 1 : 0);
		// notification is 1 exactly when the list contains "(all)".
		DataSupport.update(User.class, values, user.getId());
	}

	/** 网站的消息来源列表里本地没有的，存为消息来源控制器（ctl_type 2） */
	public static void updateFromlist(List<String> list, User user) {
		List<Controller> controllers = DataSupport.where("user_id=?", String.valueOf(user.getId()))
				.find(Controller.class);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < controllers.size(); i++) {
			names.add(localName(controllers.get(i).getJid()));
		}
		for (int i = 0; i < list.size(); i++) {
			String name = list.get(i);
			// Names already stored, or added earlier in this loop, are skipped, so a name repeated
			// in the list creates only one row.
			if (names.contains(name)) {
				continue;
			}
			Controller controller = new Controller();
			controller.setCtl_type(2);
			// The stored jid is the list name plus the fixed domain, so localName gives back the
			// same name on the next call.
			controller.setJid(name + jidDomain);
			controller.setEnable(1);
			if (name.equals("system")) {
				controller.setDisplayname("系统公告");
			} else if (name.equals("webservice")) {
				controller.setDisplayname("系统消息");
			} else {
				controller.setDisplayname(name);
			}
			// Numbering starts after the existing controllers and uses the list index, so skipped
			// entries leave gaps: with 3 stored controllers, entry 1 gets sortNum 4 even if entry
			// 0 was skipped.
			controller.setSortNum(controllers.size() + i);
			controller.setUser(user);
			controller.save();
			names.add(name);
		}
	}

	private static String localName(String jid) {
		// A jid with no '@' is returned whole.
		int pos = jid.indexOf('@');
		return pos < 0 ? jid : jid.substring(0, pos);
	}

	/** 本地保存的某控制器的设备和场景，转成设备列表 */
	public static List<IotDevice> GetIotDevices(String username, String jid) {
		List<IotDevice> devices = new ArrayList<IotDevice>();
		User user = getUser(username);
		// An unknown user gives an empty list, never null.
		if (user == null) {
			return devices;
		}
		List<Controller> ctls = user.getControllers();
		for (int i = 0; i < ctls.size(); i++) {
			// The jid must match exactly, domain and case included.
			if (!ctls.get(i).getJid().equals(jid)) {
				continue;
			}
			// Devices are listed first, then scenes; scene entries take their id from mid and get
			// no read type.
			List<Device> mdevs = ctls.get(i).getDevices();
			for (int j = 0; j < mdevs.size(); j++) {
				IotDevice device = new IotDevice();
				device.setId(mdevs.get(j).getDevid());
				device.setName(mdevs.get(j).getName());
				device.setReadType(mdevs.get(j).getReadtype());
				device.setType(mdevs.get(j).getType());
				device.setUseAble(mdevs.get(j).getEnable());
				devices.add(device);
			}
			List<Scene> mscenes = ctls.get(i).getScenes();
			for (int j = 0; j < mscenes.size(); j++) {
				IotDevice device = new IotDevice();
				device.setId(mscenes.get(j).getMid());
				device.setName(mscenes.get(j).getName());
				device.setType(mscenes.get(j).getType());
				device.setUseAble(mscenes.get(j).getEnable());
				devices.add(device);
			}
		}
		return devices;
	}

	/**
	 * 网站接口签名参数：method, ts, rv, v, user, sign。extName/extValue是可选的附加参数，
	 * 一起参与签名。签名见combinationSign，密钥是password。
	 */
	public static HashMap<String, String> getSign(String method, String username, String password,
			String extName, String extValue) {
		// Kept as a list of name/value pairs because combinationSign needs to sort them by name.
		List<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();
		params.add(param("method", method));
		// The UTC timestamp and the random rv make every call produce a different signature, even
		// for the same method and user.
		params.add(param("ts", GetUTCTime()));
		params.add(param("rv", UUID.randomUUID().toString()));
		params.add(param("v", "1"));
		params.add(param("user", username));
		// The extra pair, when given, appears both in the returned map and in the signed string.
		if (extName != null) {
			params.add(param(extName, extValue));
		}
		HashMap<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < params.size(); i++) {
			result.put(params.get(i).get("name"), params.get(i).get("value"));
		}
		// The sign entry is added after signing, so it is never part of the signed text.
		result.put("sign", combinationSign(params, password));
		return result;
	}

	private static HashMap<String, String> param(String name, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("value", value);
		return map;
	}

	/**
	 * 签名：参数按name升序排列，拼成 name=value&name=value，后接secret，取md5（32位小写）。
	 * 每项是 {name, value}。
	 */
	public static String combinationSign(List<HashMap<String, String>> params, String secret) {
		// Sorting a copy leaves the caller's list in its original order.
		List<HashMap<String, String>> sorted = new ArrayList<HashMap<String, String>>(params);
		Collections.sort(sorted, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> a, HashMap<String, String> b) {
				// String.compareTo orders by character code, so "method", "rv", "ts", "user", "v"
				// is the order for getSign's fixed names, and an uppercase name would sort before
				// any lowercase one.
				return a.get("name").compareTo(b.get("name"));
			}
		});
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sorted.size(); i++) {
			if (i > 0) {
				sb.append("&");
			}
			sb.append(sorted.get(i).get("name")).append("=").append(sorted.get(i).get("value"));
		}
		// The secret follows the last value with no separator, as in "...&v=1secret".
		sb.append(secret);
		return GSEncryptionAndDecryption.md5(sb.toString());
	}

	public static void RecursionDeleteFile(File file) {
		// Files are deleted directly; a directory is emptied depth-first before it is deleted
		// itself, because File.delete fails on a non-empty directory.
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null on an I/O error, in which case only the directory itself is
			// tried.
			if (children != null) {
				for (File f : children) {
					RecursionDeleteFile(f);
				}
			}
			file.delete();
		}
	}

	/** 中国大陆手机号：1开头11位，第二位3-9 */
	public static boolean isMobileNO(String mobile) {
		// matches needs the whole string to fit, so "13800000000" passes while "12800000000" and
		// numbers with spaces fail.
		return mobile.matches("^1[3-9]\\d{9}$");
	}

	public static void setImageViewColor(ImageView view, int color) {
		// SRC_IN keeps the image's alpha shape and replaces its colours with the given one.
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/** 当前UTC时间，yyyyMMddHHmmss */
	public static String GetUTCTime() {
		// Locale.US keeps the digits ASCII and the UTC zone makes the 14-digit result independent
		// of the device's time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/** 登录（UserState、XMPP）用的密码：md5的第8到24位 */
	public static String MD5pwd(String password) {
		// Takes characters 8 through 23 of the md5 hex text, 16 characters in total.
		return GSEncryptionAndDecryption.md5(password).substring(8, 24);
	}

	/** 取对讲服务器地址存入AppInfo.talkserver */
	public static void getTalkServer() {
		getServer("talk", "talkserver");
	}

	/** 取视频服务器地址存入AppInfo.server */
	public static void getVideoServer() {
		getServer("media", "server");
	}

	/** cloud.ashx应答：第0行"code"，第code+1行"server" */
	private static void getServer(final String type, final String column) {
		// The lookup runs on a new thread and the caller returns at once; the AppInfo column is
		// updated later, and any failure is only printed.
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream inStream = null;
				try {
					URL url = new URL(cloudUrl + type);
					conn = (HttpURLConnection) url.openConnection();
					// Connecting is limited to 6 seconds.
					conn.setConnectTimeout(6000);
					inStream = conn.getInputStream();
					List<HashMap<String, String>> maps = ServerInfoParser.parseXml(inStream);
					inStream.close();
					if (maps != null) {
						// code picks the later entry that holds the address: code 0 reads entry 1.
						// A non-numeric code or a short list throws, is caught below, and leaves
						// the column unchanged.
						int code = Integer.valueOf(maps.get(0).get("code"));
						String server = maps.get(code + 1).get("server");
						ContentValues values = new ContentValues();
						values.put(column, server);
						DataSupport.update(AppInfo.class, values, 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	public static boolean fileIsExists(String path) {
		try {
			// Returns true for any existing path, file or directory.
			File f = new File(path);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		// Only plain files are deleted; a directory or a missing path returns false.
		return file.isFile() && file.delete();
	}

	/**
	 * 某省的城市和区号（资源里的 &lt;省&gt;_name / &lt;省&gt;_code 平行数组），每项 {cityname, areacode}。
	 * 自治区在other数组里。
	 */
	public static List<HashMap<String, String>> getCityInfo(String province, Application app) {
		int names;
		int codes;
		// Matching by prefix lets both "河北" and "河北省" select the same arrays.
		if (province.startsWith("河北")) {
			names = R.array.hebeisheng_name;
			codes = R.array.hebeisheng_code;
		} else if (province.startsWith("山西")) {
			names = R.array.shanxi_name;
			codes = R.array.shanxi_code;
		} else if (province.startsWith("辽宁")) {
			names = R.array.liaoningsheng_name;
			codes = R.array.liaoningsheng_code;
		} else if (province.startsWith("吉林")) {
			names = R.array.jilinsheng_name;
			codes = R.array.jilinsheng_code;
		} else if (province.startsWith("黑龙江")) {
			names = R.array.heilongjiangsheng_name;
			codes = R.array.heilongjiangsheng_code;
		} else if (province.startsWith("江苏")) {
			names = R.array.jiangsusheng_name;
			codes = R.array.jiangsusheng_code;
		} else if (province.startsWith("浙江")) {
			names = R.array.zhejiangsheng_name;
			codes = R.array.zhejiangsheng_code;
		} else if (province.startsWith("安徽")) {
			names = R.array.anhuisheng_name;
			codes = R.array.anhuisheng_code;
		} else if (province.startsWith("福建")) {
			names = R.array.fujiansheng_name;
			codes = R.array.fujiansheng_code;
		} else if (province.startsWith("江西")) {
			names = R.array.jiangxisheng_name;
			codes = R.array.jiangxisheng_code;
		} else if (province.startsWith("山东")) {
			names = R.array.shandongsheng_name;
			codes = R.array.shandongsheng_code;
		} else if (province.startsWith("河南")) {
			names = R.array.henansheng_name;
			codes = R.array.henansheng_code;
		} else if (province.startsWith("湖北")) {
			names = R.array.hubeisheng_name;
			codes = R.array.hubeisheng_code;
		} else if (province.startsWith("湖南")) {
			names = R.array.hunansheng_name;
			codes = R.array.hunansheng_code;
		} else if (province.startsWith("广东")) {
			names = R.array.guangdongsheng_name;
			codes = R.array.guangdongsheng_code;
		} else if (province.startsWith("海南")) {
			names = R.array.hainansheng_name;
			codes = R.array.hainansheng_code;
		} else if (province.startsWith("四川")) {
			names = R.array.sichuangsheng_name;
			codes = R.array.sichuangsheng_code;
		} else if (province.startsWith("贵州")) {
			names = R.array.guizhousheng_name;
			codes = R.array.guizhousheng_code;
		} else if (province.startsWith("云南")) {
			names = R.array.yunnansheng_name;
			codes = R.array.yunnansheng_code;
		} else if (province.startsWith("陕西")) {
			names = R.array.shanxisheng_name;
			codes = R.array.shanxisheng_code;
		} else if (province.startsWith("甘肃")) {
			names = R.array.gansusheng_name;
			codes = R.array.gansusheng_code;
		} else if (province.startsWith("青海")) {
			names = R.array.qinghaisheng_name;
			codes = R.array.qinghaisheng_code;
		} else {
			// 内蒙古、广西、西藏、宁夏、新疆
			names = R.array.other_name;
			codes = R.array.other_code;
		}
		String[] cityNames = app.getResources().getStringArray(names);
		String[] areaCodes = app.getResources().getStringArray(codes);
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// The loop stops at the shorter of the two arrays, so arrays of different lengths do not
		// throw.
		for (int i = 0; i < cityNames.length && i < areaCodes.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("cityname", cityNames[i]);
			map.put("areacode", areaCodes[i]);
			list.add(map);
		}
		return list;
	}

	/**
	 * 报表时间段内的每个时间点（含两端）。reportType: H 时, D 日, M 月, Y 年；时间取文字里的数字，
	 * 如"2024年01月02日03时"或"2024-01-02 03:00"。结束早于开始时返回null。
	 */
	public static List<String> getDates(String start, String end, String reportType) {
		int field;
		int count;
		String pattern;
		// Any reportType other than Y, M or D is treated as hourly.
		if (reportType.equals("Y")) {
			field = Calendar.YEAR;
			count = 1;
			pattern = "yyyy";
		} else if (reportType.equals("M")) {
			field = Calendar.MONTH;
			count = 2;
			pattern = "yyyy-MM";
		} else if (reportType.equals("D")) {
			field = Calendar.DAY_OF_MONTH;
			count = 3;
			pattern = "yyyy-MM-dd";
		} else {
			field = Calendar.HOUR_OF_DAY;
			count = 4;
			pattern = "yyyy-MM-dd HH";
		}
		// count is how many numbers are read from each string: 1 for years, up to 4 for hours.
		Calendar from = toCalendar(start, count);
		Calendar to = toCalendar(end, count);
		// Equal start and end pass this check and yield a single entry.
		if (to.before(from)) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
		List<String> dates = new ArrayList<String>();
		// Both ends are included and Calendar rolls over months and years: daily from "2024-01-30"
		// to "2024-02-02" gives four dates, 01-30, 01-31, 02-01 and 02-02.
		while (!from.after(to)) {
			dates.add(sdf.format(from.getTime()));
			from.add(field, 1);
		}
		return dates;
	}

	/** 取文字里前count个数字：年、月、日、时 */
	private static Calendar toCalendar(String time, int count) {
		// Fields not found in the text keep these defaults, so "2024" read for a monthly report
		// becomes January 2024.
		int[] values = { 1970, 1, 1, 0 };
		Matcher m = Pattern.compile("\\d+").matcher(time);
		for (int i = 0; i < count && m.find(); i++) {
			values[i] = Integer.parseInt(m.group());
		}
		Calendar c = Calendar.getInstance();
		// clear zeroes the minutes, seconds and milliseconds so comparisons only see the fields
		// that were read.
		c.clear();
		// Calendar months count from 0, hence the minus one.
		c.set(values[0], values[1] - 1, values[2], values[3], 0, 0);
		return c;
	}

	/** 名称为空或以空白开头 */
	public static boolean FirstIsEmpty(String s) {
		// An empty string gives true; a null string throws.
		return s.length() == 0 || Character.isWhitespace(s.charAt(0));
	}

	/** 关闭所有界面并从启动页重新开始 */
	public static void restartApp(Context context) {
		Intent intent = new Intent(context, LaunchActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every activity in the task before the launch
		// screen starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		// The tracked activities are finished after the new start is requested.
		ActivitysManager.removeAllActivity();
	}

	/** 界面打开时弹出软键盘 */
	public static void showkeyboard(Activity activity) {
		// ALWAYS_VISIBLE shows the keyboard when the window gains focus.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}

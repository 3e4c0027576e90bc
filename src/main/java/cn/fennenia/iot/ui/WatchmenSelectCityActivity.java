/*
 * Lets the user pick a province and then a city from string-array resources, and returns the
 * choice to the caller as one "PC" extra of the form province_city_areacode with result code 33. A
 * single ListView serves both levels. Its tag ("province" or "city") records which level is shown,
 * and the shared datas list is refilled in place before the adapter is told to redraw. The four
 * municipalities finish directly from the province level. A local-broadcast receiver registered in
 * onCreate can raise a non-cancelable dialog whose OK button sends the user back to LoginActivity.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.WatchmenSelectCityAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Description:  选择省市
 */
public class WatchmenSelectCityActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, IBroadcastHandler {

	private ListView mlistview;
	private WatchmenSelectCityAdapter adapter;
	/**
	 * Backing list handed to the adapter in initData; every later level change clears and refills
	 * this same instance, so the adapter keeps showing the current rows.
	 */
	private List<String> datas;

	private String[] provinces;
	/**
	 * province shows the chosen province above the list and is read back as the province name when
	 * a city is tapped; tapping it returns to the province level.
	 */
	private TextView province, back;
	private Resources res;
	/**
	 * Built on the first sso broadcast and reused afterwards, so later broadcasts show the first
	 * dialog again with its original title and message.
	 */
	private CustomDialog customdialog;
	private MessageReceiver receiver;
	private View select_divider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.wm_select_city_activity);

		super.onCreate(savedInstanceState);

		res = getResources();

		// 初始化view
		initViews();

		// 初始化数据
		initData();

		// 启动广播接收器
		receiver = new MessageReceiver(this);
		// The receiver handles only the "cn.fennenia.iot.sso" action, which raises the login dialog in
		// onMessage. It is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	/**
	 * @Title: initViews 
	 * @Description: 初始化布局文件
	 */
	private void initViews() {
		province = (TextView) this.findViewById(R.id.txt_select_province);
		select_divider=this.findViewById(R.id.select_diider);
		mlistview = (ListView) this.findViewById(R.id.list_city);
		// The tag is the list's mode flag: onItemClick treats taps as province picks while it is
		// "province" and as city picks otherwise.
		mlistview.setTag("province");
		back = (TextView) this.findViewById(R.id.back);
		mlistview.setOnItemClickListener(this);
		province.setOnClickListener(this);
		back.setOnClickListener(this);

	}

	/** 
	 * @Title: initData 
	 * @Description: 初始化数据
	 */
	private void initData() {
		// 加载所有省份
		provinces = res.getStringArray(R.array.address_province);

		// On the first call datas is still null, so a new list is created here; the adapter below
		// is then built around that instance.
		if (datas == null) {
			datas = new ArrayList<String>();
		} else {
			datas.clear();
		}
		for (String item : provinces) {
			datas.add(item);
		}

		adapter = new WatchmenSelectCityAdapter(getApplicationContext(), datas);
		mlistview.setAdapter(adapter);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Province level: a tap either finishes at once for a municipality or swaps the list
		// contents to that province's cities.
		if (mlistview.getTag().equals("province")) {
			String ProvinceStr = datas.get(position);

			// Showing the label and divider marks the city level; onClick hides both again when
			// the user goes back.
			province.setText(ProvinceStr);
			province.setVisibility(View.VISIBLE);
			select_divider.setVisibility(View.VISIBLE);
			String[] citys = null;
			// Each province name is mapped to its own city array resource by exact string
			// comparison.
			if (ProvinceStr.equals("河北省")) {
				citys = res.getStringArray(R.array.address_hebei);
			} else if (ProvinceStr.equals("山西省")) {
				citys = res.getStringArray(R.array.address_shanxi);
			} else if (ProvinceStr.equals("内蒙古自治区")) {
				citys = res.getStringArray(R.array.address_neimenggu);
			} else if (ProvinceStr.equals("辽宁省")) {
				citys = res.getStringArray(R.array.address_liaoning);
			} else if (ProvinceStr.equals("吉林省")) {
				citys = res.getStringArray(R.array.address_jilin);
			} else if (ProvinceStr.equals("黑龙江省")) {
				citys = res.getStringArray(R.array.address_heilongjiang);
			} else if (ProvinceStr.equals("江苏省")) {
				citys = res.getStringArray(R.array.address_jiangsu);
			} else if (ProvinceStr.equals("浙江省")) {
				citys = res.getStringArray(R.array.address_zhejiang);
			} else if (ProvinceStr.equals("安徽省")) {
				citys = res.getStringArray(R.array.address_anhui);
			} else if (ProvinceStr.equals("福建省")) {
				citys = res.getStringArray(R.array.address_fujian);
			} else if (ProvinceStr.equals("江西省")) {
				citys = res.getStringArray(R.array.address_jiangxi);
			} else if (ProvinceStr.equals("山东省")) {
				citys = res.getStringArray(R.array.address_shandong);
			} else if (ProvinceStr.equals("河南省")) {
				citys = res.getStringArray(R.array.address_henan);
			} else if (ProvinceStr.equals("湖北省")) {
				citys = res.getStringArray(R.array.address_hubei);
			} else if (ProvinceStr.equals("湖南省")) {
				citys = res.getStringArray(R.array.address_hunan);
			} else if (ProvinceStr.equals("广东省")) {
				citys = res.getStringArray(R.array.address_guangdong);
			} else if (ProvinceStr.equals("广西壮族自治区")) {
				citys = res.getStringArray(R.array.address_guangxi);
			} else if (ProvinceStr.equals("海南省")) {
				citys = res.getStringArray(R.array.address_hainan);
			} else if (ProvinceStr.equals("四川省")) {
				citys = res.getStringArray(R.array.address_sichuang);
			} else if (ProvinceStr.equals("贵州省")) {
				citys = res.getStringArray(R.array.address_guizhou);
			} else if (ProvinceStr.equals("云南省")) {
				citys = res.getStringArray(R.array.address_yunnan);
			} else if (ProvinceStr.equals("西藏自治区")) {
				citys = res.getStringArray(R.array.address_xizang);
			} else if (ProvinceStr.equals("陕西省")) {
				citys = res.getStringArray(R.array.address_shanxisheng);
			} else if (ProvinceStr.equals("甘肃省")) {
				citys = res.getStringArray(R.array.address_gansu);
			} else if (ProvinceStr.equals("青海省")) {
				citys = res.getStringArray(R.array.address_qinghai);
			} else if (ProvinceStr.equals("宁夏回族自治区")) {
				citys = res.getStringArray(R.array.address_ningxia);
			} else if (ProvinceStr.equals("新疆维吾尔自治区")) {
				citys = res.getStringArray(R.array.address_xinjiang);
			} else if (ProvinceStr.equals("北京市") || ProvinceStr.equals("上海市")
					|| ProvinceStr.equals("天津市") || ProvinceStr.equals("重庆市")) {
				// Municipalities skip the city level because getAreaCode's fixed branches match
				// them: picking 北京市 returns "北京市_北京市_010".
				String areacode = getAreaCode(ProvinceStr, ProvinceStr);
				Intent data = new Intent();
				data.putExtra("PC", ProvinceStr + "_" + ProvinceStr + "_"
						+ areacode);
				// Both finishing paths use the same result code 33 together with the PC extra.
				setResult(33, data);
				this.finish();

				return;

			}

			// 加载下级城市
			if (datas == null) {
				datas = new ArrayList<String>();
			} else {
				datas.clear();
			}
			for (String item : citys) {
				datas.add(item);
			}
			// Because datas is the same instance the adapter holds, this redraws the list with the
			// cities.
			adapter.notifyDataSetChanged();

			// The tag is switched only after the cities are loaded, so the next tap is handled by
			// the city branch below.
			mlistview.setTag("city");

			return;
		} else {
			// The province name comes from the label set in the province branch, since datas now
			// holds only cities.
			String Province = province.getText().toString();

			String city = datas.get(position);
			// For example, a province P and city C produce "P_C_" followed by the code found for C
			// in P's rows.
			String areacode = getAreaCode(Province, city);
			Intent data = new Intent();
			data.putExtra("PC", Province + "_" + datas.get(position) + "_"
					+ areacode);
			setResult(33, data);
			this.finish();
			return;
		}
	}

	/** 
	 * @Title: getAreaCode 
	 * @Description: 查询数据库获取区号
	 * @param Province
	 * @param city
	 * @return 区号
	 */
	private String getAreaCode(String Province, String city) {
		// Stays null when no fixed code applies and no row of the province matches the city.
		String areacode = null;

		// 北京上海天津重庆特殊处理
		if ("北京市".equals(city)) {
			areacode = "010";
		} else if ("上海市".equals(city)) {
			areacode = "021";
		} else if ("重庆市".equals(city)) {
			areacode = "023";
		} else if ("天津市".equals(city)) {
			areacode = "022";
		} else {
			//查询城市所有区号
			List<HashMap<String, String>> list = GSUtil.getCityInfo(Province,
					getApplication());
			// The match is a substring test against each row's cityname, and the loop stops at the
			// first row whose name contains the city.
			for (int index = 0; index < list.size(); ++index) {
				if (list.get(index).get("cityname").contains(city)) {
					areacode = list.get(index).get("areacode");
					break;
				}

			}
		}

		return areacode;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_select_province:
			// 点击省份 ，切换到省份选择
			mlistview.setTag("province");
			// Going back reverts the tag and hides the label and divider, then reloads the
			// provinces into the same list.
			province.setVisibility(View.GONE);
			select_divider.setVisibility(View.GONE);
			// initData normally loaded provinces already; the resource is read again only while
			// the array is still null.
			if (provinces == null) {
				provinces = res.getStringArray(R.array.address_province);
			}
			// 加载所有省份
			if (datas == null) {
				datas = new ArrayList<String>();
			} else {
				datas.clear();
			}
			for (String item : provinces) {
				datas.add(item);
			}
			adapter.notifyDataSetChanged();
			break;
		// btn_ok is the dialog's button; the CustomDialog was given this activity as its click
		// listener in onMessage.
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			
			// 如果是其他地方登录的，则迁移登录信息
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}

			Intent loginintent = new Intent();
			loginintent.setClass(WatchmenSelectCityActivity.this, LoginActivity.class);
			startActivity(loginintent);

			// LoginActivity is started first, then the tracked activities are removed and this
			// dialog and activity are closed.
			ActivitysManager.removeAllActivity();

			customdialog.dismiss();
			finish();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	/**
	 * 消息接收处理
	 * @see cn.fennenia.iot.handler.IBroadcastHandler#onMessage(android.content.Intent) 
	 */
	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if ("cn.fennenia.iot.sso".equals(action)) {

			// A missing or zero extra falls back to the hints title and the loggedinother message;
			// these values only take effect when the dialog is first built.
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}

			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid,
						this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the field after unregistering stops a repeated call from unregistering a second
		// time.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

}

/*
 * Shows the list of learnable signal types and sends a tap to the screen that handles it. onCreate
 * opens the "watchmen_config" preferences that TriggerIntervalActivity writes, wires the views,
 * then builds the list. The list has three fixed entries, plus a fourth only when the stored
 * protocolVersion is at least 19031801. Rows 0–2 open RemoteStudySettingActivity with the row's
 * name, and row 3 opens ManagementActivity.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.StudyTypesAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StudyTypesActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private TextView back;
	private ListView listView;

	private StudyTypesAdapter adapter;
	private SharedPreferences wm_sp;
	/**
	 * Each map holds "type", "name" and "detail". initDatas fills it and onItemClick reads it by
	 * position, so row order matters.
	 */
	private List<HashMap<String, String>> types = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_study_type);
		super.onCreate(savedInstanceState);

		wm_sp = getSharedPreferences("watchmen_config", MODE_PRIVATE);
		initViews();

		initDatas();
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		listView = (ListView) findViewById(R.id.list);// 学习类型列表

		back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 3 exists only when initDatas appended the fourth entry, so it goes to
		// ManagementActivity with the fixed extras tag "study" and studyType 4 instead of the
		// row's name.
		if (position != 3) {
			Intent intent = new Intent(this, RemoteStudySettingActivity.class);
			intent.putExtra("typeName", types.get(position).get("name"));
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ManagementActivity.class);
			intent.putExtra("tag", "study");
			intent.putExtra("studyType", 4);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化学习类型列表
	 */
	private void initDatas() {
		// Reuses and clears the list so a repeated call rebuilds it without duplicate rows.
		if (types != null)
			types.clear();
		else
			types = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < 3; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (i == 0) {
				map.put("type", "12");
				map.put("name", "无线遥控学习");
				map.put("detail", "开关、机电等设备");
			} else if (i == 1) {
				map.put("type", "6");
				map.put("name", "触发器信号学习");
				map.put("detail", "门磁、烟感等触发器");
			} else if (i == 2) {
				map.put("type", "8");
				map.put("name", "红外遥控学习");
				map.put("detail", "电视、空调等设备");
			}
			types.add(map);
		}

		// Defaults to 0 until a version has been saved, which keeps the list at three rows.
		int prover = wm_sp.getInt("protocolVersion", 0);
		if (prover != 0 && prover >= 19031801) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("type", "999");
			map.put("name", "触控开关面板");
			map.put("detail", "自动生成信号");
			types.add(map);
		}
		adapter = new StudyTypesAdapter(this, types);
		listView.setAdapter(adapter);
	}

}

/*
 * Shows the network settings menu and opens the matching screen for a tapped row. Two WiFi entries
 * are always listed, and backup-network and priority entries are added when the stored protocol
 * version is high enough. Rows 2 and 3 both open GSNetworkConfigActivity and are told apart by the
 * showType extra.
 */
package cn.fennenia.iot.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.StringListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GSNetworkSettingsActivity extends BaseActivity implements OnItemClickListener{
	private TextView title;
	private TextView back;
	private ListView listView;
	private StringListAdapter adapter;
	private TextView finish;
	private List<String> dataList;
	private SharedPreferences wm_sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_rings);
		super.onCreate(savedInstanceState);
		wm_sp = getSharedPreferences("watchmen_config",
				Context.MODE_PRIVATE);
		initViews();
		initData();
		adapter = new StringListAdapter(this, dataList,-2);
		listView.setAdapter(adapter);
	}
	private void initViews()
	{
		title = (TextView)findViewById(R.id.rings_title);
		back = (TextView)findViewById(R.id.back);
		finish = (TextView)findViewById(R.id.finish);
		listView = (ListView)findViewById(R.id.ring_list);
		
		title.setText("网络设置");
		back.setOnClickListener(this);
		finish.setVisibility(View.GONE);
		listView.setOnItemClickListener(this);
	}
	private void initData()
	{
		if (dataList == null) {
			dataList = new ArrayList<String>();
		}
		dataList.add("WIFI速配");
		dataList.add("WIFI修改");
		// The version is read from the watchmen_config preferences and defaults to 0. Only a
		// nonzero value at or above the threshold adds rows 2 and 3, so otherwise the list holds
		// just the two WiFi rows.
		int prover = wm_sp.getInt("protocolVersion", 0);
		if (prover != 0 && prover >= 19011501)
		{
			dataList.add("备用网络配置");
			dataList.add("网络优先级配置");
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
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Positions follow the order in which initData adds labels, so reordering that list must
		// be matched here.
		if (position == 0) 
		{
			Intent wifiIntent = new Intent(this,WifiMateActivity.class);
			startActivity(wifiIntent);
		}
		else if (position == 1)
		{
			Intent wifiIntent = new Intent(this,EditWifiActivity.class);
			startActivity(wifiIntent);
		}
		else
		{
			Intent wifiIntent = new Intent(this,GSNetworkConfigActivity.class);
			// Row 2 is the backup entry and row 3 the priority entry; GSNetworkConfigActivity
			// reads this extra before it sets up its views.
			if (position == 2)
			{
				wifiIntent.putExtra("showType", "alternate");
			}
			else if (position == 3)
			{
				wifiIntent.putExtra("showType", "priority");
			}	
			startActivity(wifiIntent);
		}
	}
}

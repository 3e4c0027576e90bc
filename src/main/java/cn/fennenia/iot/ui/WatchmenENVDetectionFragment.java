/*
 * Lists the sensor units belonging to the current controller's devices and keeps their readings
 * current. On every resume, initData loads from the local database each unit with readtype 1 whose
 * device belongs to the controller from SqlManager. It then binds them to the list or shows the
 * empty-content text. A message with what 4 on childHandler, which onAttach hands to the fragment
 * tagged "guardfrag", makes the fragment send one refresh order per unit to IotService. The
 * replies come back as local broadcasts to onMessage, which copies the stored value and name into
 * the matching rows. Tapping a row opens CurveActivity for that unit.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.WatchmenUnitAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.xmpp.IotResult;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class WatchmenENVDetectionFragment extends Fragment implements
		AdapterView.OnItemClickListener,IBroadcastHandler{

	private WatchmenIndexActivity mActivity;
	private ArrayList<Unit> units;
	private ListView listView;
	private TextView noContent;
	private WatchmenUnitAdapter adapter;

	/**
	 * Only what 4 does any work. Each order name packs the row index and the unit id, so the third
	 * unit with id 17 becomes "ENVsensorValue_2_17_single", which onMessage later splits to find
	 * the row again. units must already be loaded by initData before this message arrives.
	 */
	public Handler childHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:// 刷新值
				for (int i = 0; i < units.size(); i++) {
					Unit munit = units.get(i);
					refresh(munit, "ENVsensorValue_" + i + "_" + munit.getId()
							+ "_single");
				}
				break;
			default:
				break;
			}

		}
	};
	private MessageReceiver receiver;

	@Override
	public void onAttach(Activity activity) {
		// The host must be a WatchmenIndexActivity, and the guard fragment must already be added
		// under the tag "guardfrag". Otherwise the cast or the setHandler call fails here.
		this.mActivity = (WatchmenIndexActivity) activity;
		WatchmenGuardFragment guardFragment = (WatchmenGuardFragment) mActivity.getSupportFragmentManager().findFragmentByTag("guardfrag");
		guardFragment.setHandler(childHandler);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_env_detection, container,
				false);
		
		//注册广播接收者
		if (receiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		}
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.controlinfo");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
		
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.list_watacmen_units);
		noContent = (TextView) view.findViewById(R.id.no_content);
		listView.setOnItemClickListener(this);
	}

	/**
	 * 初始化界面数据
	 */
	private void initData() {
		Controller controller = SqlManager.getcontroller();
		units = new ArrayList<Unit>();
		// The controller id is passed as a string query argument. Units are appended device by
		// device, and the resulting list positions are what the refresh order names encode.
		List<Device> devices = DataSupport.where("controller_id = ?",controller.getId()+"").find(Device.class);
		for (int i = 0; i < devices.size(); i++) {
			List<Unit> templsit = DataSupport
					.where("readtype=? and device_id=?", "1",
							devices.get(i).getId() + "").find(Unit.class);
			units.addAll(templsit);
		}
		// With no units, the empty-content text is shown and no new adapter is set.
		if (units.size() > 0) {
			noContent.setVisibility(View.GONE);
			adapter = new WatchmenUnitAdapter(getActivity(), units, "ENV");
			listView.setAdapter(adapter);
		} else {
			noContent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes units directly because the adapter was built from this same list.
		Unit unit = units.get(position);
		Intent intent = new Intent(getActivity(), CurveActivity.class);
		intent.putExtra("unit", unit);
		intent.putExtra("device", unit.getDevice());
		getActivity().startActivity(intent);
	}

	/**
	 * 发送刷新命令
	 */
	private void refresh(Unit unit, String ordername) {
		// The ordername extra is echoed back by the reply as the "msgid" extra that onMessage
		// parses.
		Intent iotService = new Intent(getActivity(), IotService.class);
		iotService.setAction("cn.fennenia.iot.controlinfo");
		iotService.putExtra("unit", unit);
		iotService.putExtra("ordername", ordername);
		getActivity().startService(iotService);
	}

	

	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String ordername = intent.getStringExtra("msgid");
		// The same actions are shared with other screens, so only replies to ENVsensorValue orders
		// are handled here.
		if (!ordername.startsWith("ENVsensorValue")) {
			return;
		}
		if ("cn.fennenia.iot.controlinfo".equals(action)) {
			// After splitting, index 0 is the prefix, 1 is the row and 2 is the unit id. For
			// example, "ENVsensorValue_2_17_single" selects row 2 and reloads Unit 17 from the
			// database.
			String[] split_ordername = ordername.split("_");
			int operated_postion = Integer.parseInt(split_ordername[1]);

			Unit operated_unit = units.get(operated_postion);
			Unit acquire_unit = DataSupport.find(Unit.class,
					Integer.parseInt(split_ordername[2]));
			// If the row at that index still has the fetched unit's type and mid, only that row is
			// updated. Otherwise, for example after initData has rebuilt the list, every row with
			// the same type and mid is updated.
			if (operated_unit.getType() == acquire_unit.getType()&&operated_unit.getMid()==acquire_unit.getMid()) {
				operated_unit.setCur_value(acquire_unit.getCur_value());
				operated_unit.setName(acquire_unit.getName());
			}else{
				for (int i = 0; i < units.size(); i++) {
					if (units.get(i).getType()==acquire_unit.getType()&&units.get(i).getMid()==acquire_unit.getMid()) {
						units.get(i).setCur_value(acquire_unit.getCur_value());
						units.get(i).setName(acquire_unit.getName());
					}
				}
			}
			adapter.notifyDataSetChanged();
		} else if ("cn.fennenia.iot.error".equals(action)) {
			int code = intent.getIntExtra("code", 0);
			// Only code 503 produces a toast; other error codes are ignored.
			if (code == 503) {
				GSUtil.showToast(getActivity(),
						"\u63a7\u5236\u5668\u4e0d\u5728\u7ebf", 0, 2, 1);
			}
		} else if ("cn.fennenia.iot.result".equals(action)) {
			IotResult result = intent
					.getParcelableExtra("result");
			String msg = result.message();
			int code = result.code();

			// Only the pair "fail" with code -5 shows the no-permission toast.
			if (msg.equals("fail") && code == -5) {
				GSUtil.showToast(getActivity(), null, R.string.no_permission,
						2, 0);
			}
		}
	}
	
	@Override
	public void onResume() {
		// The list is rebuilt from the database each time the fragment resumes, so new units or
		// devices appear after returning to it.
		initData();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Clearing the field lets a later onCreateView register a fresh receiver without trying to
		// unregister this one.
		if(receiver!=null){
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
}

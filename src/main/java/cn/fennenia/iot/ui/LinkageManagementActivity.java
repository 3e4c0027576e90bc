/*
 * Lists the linkage rules stored locally as Device rows of type 8003 for the current controller,
 * and keeps them in step with the controller through IotService. On start it shows the stored rows
 * at once, then sends get_list. The getlink reply is merged into the database by saveData, and the
 * list is rebuilt from it. Slide actions on a row either open LinkageAddActivity for editing or
 * confirm a delete, which is sent as the delete command; the deleteLinkage reply removes the row
 * from the database and from the list. A 121212 result from the add or edit screen triggers a
 * fresh get_list.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.LinkageAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnDeleteListioner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.VoicePinyin;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.DelSlideListView;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.xmpp.IotLinkage;
import cn.fennenia.iot.xmpp.IotLinkageList;
import cn.fennenia.iot.xmpp.IotRule;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 联动管理activity
 */
public class LinkageManagementActivity extends BaseActivity implements
		View.OnClickListener, IBroadcastHandler, OnSlideActionListioner,
		ListViewonSingleTapUpListenner, OnDeleteListioner,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private TextView back;
	private DelSlideListView listView;
	private TextView add;
	private TextView noContent;

	private MessageReceiver receiver;
	private Controller controller;
	private LinkageAdapter adapter;
	/**
	 * The same list object is handed to the adapter, so removing an entry and calling
	 * notifyDataSetChanged updates the view, and list positions index it directly.
	 */
	private List<Device> devices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_linkage_management);
		super.onCreate(savedInstanceState);
		initViews();
		controller = SqlManager.getcontroller();
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.linkage");
		filter.addAction("cn.fennenia.iot.error");
		// Listens both for linkage replies and for error broadcasts.
		localBroadcastManager.registerReceiver(receiver, filter);
		// Cached rows are shown before the network reply arrives.
		getSqlData();
		Intent iotService = new Intent(this, IotService.class);
		iotService.putExtra("orderName", "getlink");
		iotService.setAction("cn.fennenia.iot.linkage");
		IotLinkage linkage = new IotLinkage();
		linkage.setCmd("get_list");
		iotService.putExtra("linkage", linkage);
		startService(iotService);
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		add = (TextView) findViewById(R.id.btn_add);
		noContent = (TextView) findViewById(R.id.nocontent);
		listView = (DelSlideListView) findViewById(R.id.list);

		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		back.setOnClickListener(this);
		add.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_add:
			Intent intent = new Intent(this, LinkageAddActivity.class);
			// Only the result code is checked on return, so the request code is not used for
			// anything else.
			startActivityForResult(intent, 11110);
			break;
		default:
			break;
		}

	}

	/**
	 * 获取数据库devices数据
	 */
	private void getSqlData() {
		// Ordered by sortNum, which saveData sets to the rule's position in the controller's list.
		devices = DataSupport
				.where("controller_id = ? and type = ?", controller.getId()
						+ "", "8003").order("sortNum").find(Device.class);
		if (devices.size() == 0) {
			noContent.setVisibility(View.VISIBLE);
		} else {
			noContent.setVisibility(View.GONE);
		}
		// A new adapter is made on each call, so a reload drops any slide state.
		adapter = new LinkageAdapter(this, devices);
		adapter.setOnSlideActionListioner(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onBack() {

	}

	@Override
	public boolean isCandelete(int position) {
		return true;
	}

	/**
	 * The row's database id goes into the order name, e.g. "deleteLinkage_3", so the reply can locate
	 * the row to remove.
	 */
	private View.OnClickListener OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.pop_delete:
				IotLinkage link = new IotLinkage();
				IotLinkageList linkageList = new IotLinkageList();
				IotRule rule = new IotRule();
				// removeId is the list position recorded by onDelete when the dialog was shown.
				rule.setId(devices.get(removeId).getDevid());
				linkageList.addRule(rule);
				link.setLinkageList(linkageList);
				link.setCmd("delete");
				Intent intent = new Intent(LinkageManagementActivity.this,
						IotService.class);
				intent.putExtra("linkage", link);
				intent.putExtra("orderName", "deleteLinkage_" + devices.get(removeId).getId());
				intent.setAction("cn.fennenia.iot.linkage");
				startService(intent);
				break;

			}
		}

	};
	private DeleteDialog dialog;
	/**
	 * A list position, not a database id.
	 */
	private int removeId;

	@Override
	public void onDelete(int ID) {
		dialog = new DeleteDialog(this, OnClick, R.string.delete_dialog_msg);
		dialog.showAtLocation(findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		removeId = ID;
	}

	@Override
	public void onEdit(int ID) {
		Intent intent = new Intent(this, LinkageAddActivity.class);
		intent.putExtra("device", devices.get(ID));
		startActivityForResult(intent, 11110);
		listView.deleteItem();
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String orderName = intent.getStringExtra("msgid");
		if ("cn.fennenia.iot.linkage".equals(action)) {
			// Replies with other msgids are ignored.
			if (orderName.equals("getlink")
					|| orderName.startsWith("deleteLinkage")) {
				IotLinkage linkage = intent.getParcelableExtra("linkage");
				if (linkage != null) {
					int result = linkage.getResult();
					if (result == 1) {
						if (orderName.equals("getlink")) {
							List<IotRule> rules = linkage.getLinkageList()
									.rules();
							saveData(rules);
							getSqlData();
						} else if (orderName.startsWith("deleteLinkage")) {
							// Parses the database id back from the msgid, e.g. "deleteLinkage_3"
							// gives 3. The database row is deleted by its primary key before the
							// matching list entry is removed.
							long id = Long.parseLong(orderName.split("_")[1]);
							DataSupport
									.delete(Device.class, id);
							for (int i = 0; i < devices.size(); i++) {
								if (devices.get(i).getId() == id) {
									devices.remove(i);
									break;
								}
							}
							adapter.notifyDataSetChanged();
							listView.deleteItem();
							// The dialog is closed only after a successful delete reply.
							dialog.dismiss();
						}
					}
				}
			}
		} else if ("cn.fennenia.iot.error".equals(action)) {
			int code = intent.getIntExtra("code", -1);
			// Only code 503 is handled: it shows a controller-offline toast and calls deleteItem
			// on the list.
			if (code == 503) {
					GSUtil.showToast(this, "控制器不在线",
							0, 2, 1);
					listView.deleteItem();
			}
		}
	}

	/**
	 * 保存联动数据到数据库
	 */
	private void saveData(List<IotRule> rules) {
		// Used to delete the VoicePinyin rows of each matched device.
		String owner = new StringBuilder().append(
				controller.getUser().getUsername()).append("_")
				.append(controller.getJid()).toString();
		boolean needtoadd;
		// A local list that shadows the field. Matched entries are removed from it, so whatever is
		// left at the end is a row the controller no longer reports.
		List<Device> devices = DataSupport
				.where("controller_id = ? and type = ?", controller.getId()
						+ "", "8003").find(Device.class);
		// e.g. local devids {1,2,3} and rules [3,1]: devid 3 gets sortNum 0, devid 1 gets sortNum
		// 1, and devid 2 is left over and removed below.
		for (int j = 0; j < rules.size(); j++) {
			IotRule rule = rules.get(j);
			needtoadd = true;
			for (int k = 0; k < devices.size(); k++) {
				if (devices.get(k).getDevid() == rule.getId()) {
					needtoadd = false;
					// sortNum is always rewritten; the name is written only when it changed.
					ContentValues values = new ContentValues();
					values.put("sortNum", j);
					if (!rule.getName().equals(devices.get(k).getName())) {
						values.put("name", rule.getName());
						devices.get(k).setName(rule.getName());
					}
					DataSupport.update(Device.class, values, devices.get(k)
							.getId());

					DataSupport.deleteAll(VoicePinyin.class,
							"owner = ? and device_id = ?", owner, devices.get(k).getId()
									+ "");
					devices.remove(k);
					break;
				}
			}
			// A rule with no local row is stored as a new type 8003 Device.
			if (needtoadd) {
				Device newscene = new Device();
				newscene.setDevid(rule.getId());
				newscene.setName(rule.getName());
				newscene.setSortNum(j);
				newscene.setType(8003);
				newscene.setEffective(1);
				newscene.setEnable(rule.getEnable());
				newscene.setController(controller);
				newscene.save();
			}
		}
		// 遍历子设备删除库中多余项
		for (int j = devices.size() - 1; j >= 0; j--) {
			SqlManager.RemoveDevice(devices.get(j));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onSingleTapUp() {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Device device = devices.get(position);
		Intent intent = new Intent(LinkageManagementActivity.this,
				DeviceEventsDragActivity.class);
		intent.putExtra("device", device);
		LinkageManagementActivity.this.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only 121212 refetches; leaving the editor in any other way causes no refresh.
		if (resultCode == 121212) {
			Intent iotService = new Intent(this, IotService.class);
			iotService.putExtra("orderName", "getlink");
			iotService.setAction("cn.fennenia.iot.linkage");
			IotLinkage linkage = new IotLinkage();
			linkage.setCmd("get_list");
			iotService.putExtra("linkage", linkage);
			startService(iotService);
		}
	}
}

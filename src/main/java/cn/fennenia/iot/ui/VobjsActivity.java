/*
 * Lists the scenes stored for the current controller and sends taps to edit or relation screens.
 * getSqlData loads the Scene rows whose controller_id matches the controller from SqlManager. It
 * then rebuilds the adapter and restores the scroll position that onScrollStateChanged saved when
 * scrolling last stopped. Editors are opened with request code 109, and the list reloads when one
 * returns result code 9. A local receiver for the "cn.fennenia.iot.sso" action shows a
 * non-cancelable dialog, and its confirm button sends the user back to LoginActivity.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.VobjsAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.ListViewonSingleTapUpListenner;
import cn.fennenia.iot.handler.OnDeleteListioner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Scene;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.SingleDelSlideListView;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 场景列表页
 */
public class VobjsActivity extends BaseActivity implements AdapterView.OnItemClickListener, IBroadcastHandler,
		ListViewonSingleTapUpListenner, OnDeleteListioner, OnSlideActionListioner, AbsListView.OnScrollListener {

	private TextView add, back, nocontent;
	private SingleDelSlideListView listView;
	private List<Scene> vobjs;
	private VobjsAdapter adapter;
	private MessageReceiver receiver;
	private CustomDialog customdialog;
	private Controller controller;
	private TextView title;
	/**
	 * Scroll position captured when the list goes idle and replayed by setSelectionFromTop after
	 * each reload; both start at 0, so the first load shows the top.
	 */
	private int mFirstItem = 0, mFirstItemTop = 0;

	/**
	 * The layout is set before super.onCreate, so it is in place when BaseActivity's onCreate
	 * runs; the controller must be fetched before getSqlData, whose query uses its id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_vobjs);
		super.onCreate(savedInstanceState);
		initView();
		title.setText(R.string.scenemanager);
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
		controller = SqlManager.getcontroller();
		getSqlData();
	}

	private void initView() {
		add = (TextView) findViewById(R.id.add);
		back = (TextView) findViewById(R.id.back);
		listView = (SingleDelSlideListView) findViewById(R.id.list);
		nocontent = (TextView) findViewById(R.id.nocontent);
		title = (TextView) findViewById(R.id.title);
		add.setOnClickListener(this);
		back.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setSingleTapUpListenner(this);
		listView.setDeleteListioner(this);
		listView.setOnScrollListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add:
			Intent intent = new Intent(this, EditVobjActivity.class);
			startActivityForResult(intent, 109);
			break;
		// Confirm button of the dialog built in onMessage: it marks safetoexit, clears stored
		// login data only for the loggedinother message, opens LoginActivity and closes the
		// tracked activities.
		case R.id.btn_ok:// 被踢出登录框提示-确定
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother)
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isCandelete(int position) {
		// -1 means no row is under the gesture, so no slide action starts; otherwise the list view
		// is tagged "vobj" for type 8001 and "scene" for any other type before allowing it.
		if (position == -1)
			return false;
		else {
			if (vobjs.get(position).getType() == 8001)
				listView.setTag("vobj");
			else
				listView.setTag("scene");
			return true;
		}
	}

	@Override
	public void onDelete(int ID) {
	}

	@Override
	public void onBack() {
	}

	@Override
	public void onEdit(int ID) {
		// Type 8001 scenes open EditVobjActivity for a result so a save can reload the list; other
		// types open EditDeviceActivity without waiting for a result, so no reload follows them.
		if (vobjs.get(ID).getType() == 8001) {
			Intent intent = new Intent(this, EditVobjActivity.class);
			intent.putExtra("scene", vobjs.get(ID));
			startActivityForResult(intent, 109);
		} else {
			Intent intent = new Intent(this, EditDeviceActivity.class);
			intent.putExtra("scene", vobjs.get(ID));
			startActivity(intent);
		}
		listView.deleteItem();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, RelationActivity.class);
		// The Scene at the tapped position is passed as the "scene" extra, so positions must match
		// the vobjs list the adapter was built from.
		intent.putExtra("scene", vobjs.get(position));
		startActivity(intent);
	}

	@Override
	public void onSingleTapUp() {
	}

	@Override
	public void onMessage(Intent intent) {
		if (intent.getAction().equals("cn.fennenia.iot.sso")) {
			ActivitysManager.addActivity(this);
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0)
				title_resid = R.string.hints;

			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0)
				msg_resid = R.string.loggedinother;
			// The dialog is created once, so later broadcasts reuse the title and message of the
			// first one; missing extras fall back to hints and loggedinother.
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 9 reloads; any other result, including a cancelled editor, leaves the
		// list unchanged.
		if (resultCode == 9) {
			getSqlData();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing receiver after unregistering keeps a repeated onDestroy from unregistering
		// twice.
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		ActivitysManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			mFirstItem = view.getFirstVisiblePosition();
			// With an empty list getChildAt(0) is null, so the offset falls back to 0.
			View v = view.getChildAt(0);
			mFirstItemTop = (v == null) ? 0 : v.getTop();
		}
	}

	private void getSqlData() {
		if (vobjs != null)
			vobjs.clear();
		else
			vobjs = new ArrayList<Scene>();
		// The query result replaces the list, and the adapter is rebuilt from it below; for
		// example controller id 3 selects the rows whose controller_id is "3".
		vobjs = DataSupport.where("controller_id=?", controller.getId() + "").find(Scene.class);
		// When no scenes exist, only the empty-state label is shown and the adapter is left as it
		// was.
		if (vobjs.size() <= 0)
			nocontent.setVisibility(View.VISIBLE);
		else {
			nocontent.setVisibility(View.GONE);
			adapter = new VobjsAdapter(this, vobjs);
			adapter.setOnSlideActionListioner(this);
			listView.setAdapter(adapter);
			listView.setSelectionFromTop(mFirstItem, mFirstItemTop);
		}
	}
}

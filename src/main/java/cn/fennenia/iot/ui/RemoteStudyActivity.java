/*
 * Drives a signal-learning screen that tells a background service to run, pause, resume, stop,
 * sync and test a learning session, and shows the signals the service reports back. Each button
 * press builds an IotRemoteStudy command and starts IotService with an "orderName" naming the
 * request. Replies arrive as local broadcasts, and onMessage matches each reply to that name to
 * hide the pressed button's spinner and restore its icon. Reported signals are merged by id into
 * the datas list that backs the adapter, each with a match percentage, and in automatic mode the
 * best match is checked. The checked row is what the next screen and the test command act on, and
 * destroying the screen sends a stop command.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.RemoteStudyAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.xmpp.IotRemoteStudy;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotSd;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, item-click, broadcast and adapter-row listener, so every user and service
 * event lands in a method of this class.
 */
public class RemoteStudyActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, IBroadcastHandler,
		RemoteStudyAdapter.onItemListener {

	private ListView listView;
	private RemoteStudyAdapter adapter;
	/**
	 * Rows backing the adapter; each map holds "sd" (the IotSd), "mate" (its match percentage as
	 * text from accuracy) and "checked" (a Boolean). Sorting and merging change this same list in
	 * place, and notifyDataSetChanged then redraws it.
	 */
	private List<HashMap<String, Object>> datas;

	private TextView back, next, second_title, tip;

	private RelativeLayout rl_number, rl_mate, rl_study_play, rl_study_stop,
			rl_study_refresh;

	private ImageView number_arrow, mate_arrow, study_start, study_stop,
			study_refresh;

	private TextView txt_check;
	private ProgressBar pro_study_start, pro_study_stop, pro_study_refresh;

	private MessageReceiver receiver;

	/**
	 * Passed on to the next screen and to the test command; the default of 1 is always replaced in
	 * onCreate by the parsed "sc" extra.
	 */
	private int sc = 1;
	/**
	 * Set to 1, 2 or 3 from the title text in onCreate; any other title leaves it 0, which the
	 * next button routes the same way as mode 2.
	 */
	private int studyMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_remote_study);

		super.onCreate(savedInstanceState);

		String name = getIntent().getStringExtra("typeName");
		// Integer.valueOf throws if the "sc" extra is missing or is not a decimal integer, so the
		// caller must always supply it as a string.
		sc = Integer.valueOf(getIntent().getStringExtra("sc"));
		if (name.equals("无线遥控学习")) {
			studyMode = 1;
		} else if (name.equals("触发器信号学习")) {
			studyMode = 2;
		} else if (name.equals("红外遥控学习")) {
			studyMode = 3;
		}
		initViews();
		second_title.setText(name);

		// Registered for the three actions that onMessage tells apart; it is unregistered in
		// onDestroy.
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.remotestudy");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.error");
		localBroadcastManager.registerReceiver(receiver, filter);

		// The session is started with "run" at once, which is why initViews gives the play button
		// the started_study tag and the pause icon.
		IotRemoteStudy study = new IotRemoteStudy();
		study.setCmd("run");
		Intent iotService = new Intent(RemoteStudyActivity.this,
				IotService.class);
		iotService.putExtra("study", study);
		iotService.putExtra("orderName", "runStudy");
		iotService.setAction("cn.fennenia.iot.remotestudy");
		startService(iotService);
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		next = (TextView) findViewById(R.id.next);
		second_title = (TextView) findViewById(R.id.childname);
		tip = (TextView) findViewById(R.id.study_tip);

		listView = (ListView) findViewById(R.id.listview);

		rl_number = (RelativeLayout) findViewById(R.id.rl_number);
		rl_mate = (RelativeLayout) findViewById(R.id.rl_mate);
		rl_study_play = (RelativeLayout) findViewById(R.id.rl_study_play);
		rl_study_stop = (RelativeLayout) findViewById(R.id.rl_study_stop);
		rl_study_refresh = (RelativeLayout) findViewById(R.id.rl_study_refresh);

		number_arrow = (ImageView) findViewById(R.id.number_arrow);
		mate_arrow = (ImageView) findViewById(R.id.mate_arrow);
		study_start = (ImageView) findViewById(R.id.img_study_play);
		study_stop = (ImageView) findViewById(R.id.img_study_stop);
		study_refresh = (ImageView) findViewById(R.id.img_study_refresh);

		txt_check = (TextView) findViewById(R.id.checked);

		pro_study_start = (ProgressBar) findViewById(R.id.pro_study);
		pro_study_stop = (ProgressBar) findViewById(R.id.pro_study_stop);
		pro_study_refresh = (ProgressBar) findViewById(R.id.pro_study_refresh);

		back.setOnClickListener(this);

		next.setOnClickListener(this);

		listView.setOnItemClickListener(this);

		rl_number.setOnClickListener(this);
		rl_mate.setOnClickListener(this);

		rl_study_play.setOnClickListener(this);
		rl_study_stop.setOnClickListener(this);
		rl_study_refresh.setOnClickListener(this);

		txt_check.setOnClickListener(this);

		// Tags carry UI state between clicks: the play button is ready_study, started_study or
		// pause_study; a sort header tagged asc sorts descending on its next tap; txt_check is
		// auto or manual selection.
		rl_study_play.setTag("started_study");
		rl_number.setTag("asc");
		rl_mate.setTag("asc");
		txt_check.setTag("auto");

		datas = new ArrayList<HashMap<String, Object>>();
		adapter = new RemoteStudyAdapter(this, datas, studyMode);
		adapter.setOnItemDeleteClickListener(RemoteStudyActivity.this);
		listView.setAdapter(adapter);

		study_start.setImageResource(R.drawable.study_pause);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {
		IotRemoteStudy iotRemoteStudy;
		Intent iotService;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.next:
			// 不显示progressbar
			// 暂停学习
			if (rl_study_play.getTag().toString().equals("started_study")) {
				iotRemoteStudy = new IotRemoteStudy();
				rl_study_play.setTag("pause_study");
				study_start.setImageResource(R.drawable.study_play);
				iotRemoteStudy.setCmd("pause");
				iotRemoteStudy.setMod(studyMode);
				iotService = new Intent(RemoteStudyActivity.this,
						IotService.class);
				iotService.putExtra("study", iotRemoteStudy);
				iotService.putExtra("orderName", "pauseStudy");
				iotService.setAction("cn.fennenia.iot.remotestudy");
				startService(iotService);
			}

			// The first checked row supplies the signal; with none checked the screen stays and a
			// toast is shown.
			IotSd sd = null;
			for (int i = 0; i < datas.size(); i++) {
				if ((Boolean) datas.get(i).get("checked")) {
					sd = (IotSd) datas.get(i).get("sd");
					break;
				}
			}
			if (sd == null) {
				GSUtil.showToast(RemoteStudyActivity.this, "暂未收到信号", 0, 2, 1);
				return;
			}
			Intent intent = new Intent();
			// Modes 1 and 3 go to ManagementActivity; mode 2 and an unmatched mode 0 go to
			// TriggersActivity.
			if (studyMode == 1 || studyMode == 3) {
				intent.setClass(RemoteStudyActivity.this,
						ManagementActivity.class);
			} else {
				intent.setClass(RemoteStudyActivity.this,
						TriggersActivity.class);
			}
			intent.putExtra("tag", "study");
			intent.putExtra("studyType", studyMode);
			intent.putExtra("sc", sc);
			intent.putExtra("sd", sd);
			startActivity(intent);
			break;
		case R.id.rl_study_play:
			// The tag advances before any reply arrives, and onMessage rolls it back to
			// pause_study on failure. From ready_study the command is init; otherwise taps toggle
			// between pause and resume.
			String tag = rl_study_play.getTag().toString();
			String orderName = "";
			iotRemoteStudy = new IotRemoteStudy();
			if (tag.equals("ready_study")) {
				rl_study_play.setTag("started_study");
				study_start.setImageResource(R.drawable.study_pause);
				iotRemoteStudy.setCmd("init");
				orderName = "startStudy";
			} else if (tag.equals("started_study")) {
				rl_study_play.setTag("pause_study");
				study_start.setImageResource(R.drawable.study_play);
				iotRemoteStudy.setCmd("pause");
				orderName = "pauseStudy";
			} else if (tag.equals("pause_study")) {
				rl_study_play.setTag("started_study");
				study_start.setImageResource(R.drawable.study_pause);
				iotRemoteStudy.setCmd("resume");
				orderName = "resumeStudy";
			}
			// The icon stays hidden behind a spinner until onMessage sees a reply carrying this
			// orderName.
			study_start.setVisibility(View.INVISIBLE);
			pro_study_start.setVisibility(View.VISIBLE);

			iotRemoteStudy.setMod(studyMode);
			iotService = new Intent(RemoteStudyActivity.this, IotService.class);
			iotService.putExtra("study", iotRemoteStudy);
			iotService.putExtra("orderName", orderName);
			iotService.setAction("cn.fennenia.iot.remotestudy");
			startService(iotService);
			break;
		case R.id.rl_study_stop:
			// 停止学习
			IotRemoteStudy stopStudy = new IotRemoteStudy();

			study_stop.setVisibility(View.INVISIBLE);
			pro_study_stop.setVisibility(View.VISIBLE);

			stopStudy.setCmd("uninit");
			stopStudy.setMod(studyMode);
			Intent iotStopService = new Intent(RemoteStudyActivity.this,
					IotService.class);
			iotStopService.putExtra("study", stopStudy);
			iotStopService.putExtra("orderName", "stopStudy");
			iotStopService.setAction("cn.fennenia.iot.remotestudy");
			startService(iotStopService);
			break;
		case R.id.rl_study_refresh:
			// 同步学习
			IotRemoteStudy syncStudy = new IotRemoteStudy();

			study_refresh.setVisibility(View.INVISIBLE);
			pro_study_refresh.setVisibility(View.VISIBLE);

			syncStudy.setCmd("sync");
			syncStudy.setMod(studyMode);
			Intent iotSyncService = new Intent(RemoteStudyActivity.this,
					IotService.class);
			iotSyncService.putExtra("study", syncStudy);
			iotSyncService.putExtra("orderName", "syncStudy");
			iotSyncService.setAction("cn.fennenia.iot.remotestudy");
			startService(iotSyncService);
			break;
		case R.id.rl_number:

			// Sorting by id: with ids 3, 1, 2 and the tag asc, the first tap sorts them to 3, 2, 1
			// and sets desc, and the next tap gives 1, 2, 3. Only the id arrow is shown.
			if (datas.size() != 0) {
				number_arrow.setVisibility(View.VISIBLE);
				mate_arrow.setVisibility(View.INVISIBLE);
				if (rl_number.getTag().equals("asc")) {
					number_arrow.setImageResource(R.drawable.study_desc_arrow);
					rl_number.setTag("desc");
					NumberDescSortComparator descComparator = new NumberDescSortComparator();
					java.util.Collections.sort(datas, descComparator);

				} else if (rl_number.getTag().equals("desc")) {
					number_arrow.setImageResource(R.drawable.study_asc_arrow);
					rl_number.setTag("asc");
					NumberAscSortComparator ascComparator = new NumberAscSortComparator();
					java.util.Collections.sort(datas, ascComparator);
				}
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.rl_mate:

			if (datas.size() != 0) {

				number_arrow.setVisibility(View.INVISIBLE);
				mate_arrow.setVisibility(View.VISIBLE);

				// Same toggle as the id header, but ordered by the parsed mate percentage. Each
				// header keeps its own tag, so switching headers does not reset the other header's
				// direction.
				if (rl_mate.getTag().equals("asc")) {
					mate_arrow.setImageResource(R.drawable.study_desc_arrow);
					rl_mate.setTag("desc");
					MateDescSortComparator descComparator = new MateDescSortComparator();
					java.util.Collections.sort(datas, descComparator);

				} else if (rl_mate.getTag().equals("desc")) {
					mate_arrow.setImageResource(R.drawable.study_asc_arrow);
					rl_mate.setTag("asc");
					MateAscSortComparator ascComparator = new MateAscSortComparator();
					java.util.Collections.sort(datas, ascComparator);
				}
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.checked:
			if (datas.size() != 0) {
				// Switching to manual leaves the current check as it is; switching back to auto
				// reruns autoCheck to pick the best match again.
				if (txt_check.getTag().equals("auto")) {

					txt_check.setTag("manual");
					txt_check.setText("选择(手动)");

				} else if (txt_check.getTag().equals("manual")) {
					txt_check.setTag("auto");
					txt_check.setText("选择(自动)");
					autoCheck();
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}

	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();

		// msgid echoes the orderName sent with the request, which is how a reply is matched to the
		// button whose spinner is showing.
		String orderName = intent.getStringExtra("msgid");

		// Messages tagged completeStudy are ignored for every action.
		if (!orderName.equals("completeStudy")) {
			if ("cn.fennenia.iot.remotestudy".equals(action)) {
				IotRemoteStudy remoteStudy = intent
						.getParcelableExtra("remoteStudy");

				// Data reports are merged into the list and then still pass through the result
				// checks below.
				if (remoteStudy.getCmd().equals("report_dataitem")) {
					List<IotSd> iotSds = remoteStudy.getDataitem().getSds();
					setData(iotSds);
				}

				// -16 means the command is unsupported: the pressed button's spinner is hidden,
				// and the play button falls back to pause_study so the next tap sends resume.
				if (Integer.valueOf(remoteStudy.getResult()) == -16) {
					if (orderName.equals("startStudy")
							|| orderName.equals("runStudy")
							|| orderName.equals("pauseStudy")) {

						rl_study_play.setTag("pause_study");
						study_start.setImageResource(R.drawable.study_play);

						study_start.setVisibility(View.VISIBLE);
						pro_study_start.setVisibility(View.GONE);
					} else if (orderName.equals("stopStudy")) {
						study_stop.setVisibility(View.VISIBLE);
						pro_study_stop.setVisibility(View.GONE);
					} else if (orderName.equals("syncStudy")) {
						study_refresh.setVisibility(View.VISIBLE);
						pro_study_refresh.setVisibility(View.GONE);
					}
					GSUtil.showToast(RemoteStudyActivity.this, "不支持该功能", 0, 2, 1);
				} else if (Integer.valueOf(remoteStudy.getResult()) == 1) {
					// result为1时，cmd为run、pause或resume则更新学习按钮状态
					if (remoteStudy.getCmd().equals("run")
							|| remoteStudy.getCmd().equals("pause")
							|| remoteStudy.getCmd().equals("resume")) {
						study_start.setVisibility(View.VISIBLE);
						pro_study_start.setVisibility(View.GONE);
					} else if (orderName.equals("stopStudy")) {
						study_stop.setVisibility(View.VISIBLE);
						if (study_start.getVisibility() == View.INVISIBLE) {
							study_start.setVisibility(View.VISIBLE);
							pro_study_start.setVisibility(View.GONE);

						}
						// A successful stop resets the play button to ready_study and closes the
						// screen; onDestroy then sends another uninit.
						study_start.setImageResource(R.drawable.study_play);
						rl_study_play.setTag("ready_study");
						pro_study_stop.setVisibility(View.GONE);
						finish();
					} else if (orderName.equals("syncStudy")) {
						study_refresh.setVisibility(View.VISIBLE);
						pro_study_refresh.setVisibility(View.GONE);

						// Sync replaces the list: it is cleared first, so setData rebuilds it from
						// the synced signals only.
						datas.clear();
						List<IotSd> sds = remoteStudy.getSync().getSds();
						setData(sds);
					}
				} else if (Integer.valueOf(remoteStudy.getResult()) == -30) {
					// result返回为-30,且orderName为test时，弹提示“未开始学习”;
					// 如果orderName为sync，则操作同步按钮，按钮状态更新；
					if (orderName.equals("syncStudy")) {
						study_refresh.setVisibility(View.VISIBLE);
						pro_study_refresh.setVisibility(View.GONE);
						GSUtil.showToast(RemoteStudyActivity.this, "未开始学习", 0, 2, 1);
					} else if (orderName.equals("testStudy")) {
						GSUtil.showToast(RemoteStudyActivity.this, "未开始学习", 0, 2, 1);
					}
				}
			} else if ("cn.fennenia.iot.result".equals(action)) {
				IotResult result = intent.getParcelableExtra("result");
				// -5 restores the pressed button the same way as -16 and shows the no-permission
				// string.
				if (result.code() == -5) {
					// 如果result返回为-5，则恢复相应按钮状态并提示无权限
					if (orderName.equals("startStudy")
							|| orderName.equals("runStudy")
							|| orderName.equals("pauseStudy")) {

						rl_study_play.setTag("pause_study");
						study_start.setImageResource(R.drawable.study_play);

						study_start.setVisibility(View.VISIBLE);
						pro_study_start.setVisibility(View.GONE);
					} else if (orderName.equals("stopStudy")) {
						study_stop.setVisibility(View.VISIBLE);
						pro_study_stop.setVisibility(View.GONE);
					} else if (orderName.equals("syncStudy")) {
						study_refresh.setVisibility(View.VISIBLE);
						pro_study_refresh.setVisibility(View.GONE);
					}
					GSUtil.showToast(getApplicationContext(), null,
							R.string.tip_nopermission,
							2, 0);
				}

			} else if ("cn.fennenia.iot.error".equals(action)) {
				int errorcode = intent.getIntExtra("code", -1);
				// 503 restores the pressed button; any other code, or -1 when the extra is
				// missing, only shows a toast with that code.
				if (errorcode == 503) {
					// 错误码为503时，恢复相应学习按钮状态
					if (orderName.equals("startStudy")
							|| orderName.equals("runStudy")
							|| orderName.equals("pauseStudy")) {

						rl_study_play.setTag("pause_study");
						study_start.setImageResource(R.drawable.study_play);

						study_start.setVisibility(View.VISIBLE);
						pro_study_start.setVisibility(View.GONE);
					} else if (orderName.equals("stopStudy")) {
						study_stop.setVisibility(View.VISIBLE);
						pro_study_stop.setVisibility(View.GONE);
					} else if (orderName.equals("syncStudy")) {
						study_refresh.setVisibility(View.VISIBLE);
						pro_study_refresh.setVisibility(View.GONE);
					}
					GSUtil.showToast(getApplicationContext(), null,
							R.string.nocontrol,
							2, 0);
				} else {
					GSUtil.showToast(getApplicationContext(), "(错误：" + errorcode
									+ ")", 0, 2, 0);
				}
			}

		}

	}

	/**
	 * Returns num / total as a percentage with at most scale fraction digits, rounded half up; for
	 * example accuracy(2, 3, 1) gives "66.7". The result is parsed back with Double.valueOf and
	 * Float.valueOf, so it must keep a plain dot-decimal form without grouping, which the
	 * US-locale format with grouping turned off gives on every device.
	 */
	public static String accuracy(double num, double total, int scale) {
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(scale);
		df.setRoundingMode(RoundingMode.HALF_UP);
		// setData passes the report's size as total, which is at least 1 inside its loop, so no
		// division by zero happens there. For example, 3 of 4 gives "75".
		double accuracy_num = num / total * 100;
		return df.format(accuracy_num);
	}

	@Override
	public void onCkeckClick(int i) {

		// Tapping a row's check control forces manual mode, so a later report will not move the
		// choice.
		if (txt_check.getTag().equals("auto")) {

			txt_check.setTag("manual");
			txt_check.setText("选择(手动)");

		}
		// Exactly one row ends up checked, the one at index i; an index outside the list leaves
		// every row unchecked.
		for (int j = 0; j < datas.size(); j++) {
			if (j == i) {
				datas.get(j).put("checked", true);
			} else {
				datas.get(j).put("checked", false);
			}

		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTestClick(int i) {
		// The row index i is not used; the test targets the checked row, found the same way the
		// next button finds it.
		IotSd sd = null;
		for (int j = 0; j < datas.size(); j++) {
			if ((Boolean) datas.get(j).get("checked")) {
				sd = (IotSd) datas.get(j).get("sd");
				break;
			}
		}
		if (sd == null) {
			GSUtil.showToast(RemoteStudyActivity.this, "暂未收到信号", 0, 2, 1);
			return;
		}

		IotRemoteStudy iotRemoteStudy = new IotRemoteStudy();
		iotRemoteStudy.setSc(sc);
		iotRemoteStudy.setCmd("test");
		iotRemoteStudy.setItemid(sd.getId());
		iotRemoteStudy.setMod(studyMode);
		iotRemoteStudy.setSc(sc);
		Intent iotService = new Intent(RemoteStudyActivity.this, IotService.class);
		iotService.putExtra("study", iotRemoteStudy);
		iotService.putExtra("orderName", "testStudy");
		iotService.setAction("cn.fennenia.iot.remotestudy");
		startService(iotService);
	}

	private void autoCheck() {

		// Example: mates 50, 75, 75 with ids 4, 9, 2 clear every check, collect the two 75 rows,
		// find id 2 and check it. Because mate starts at 0, rows whose mate is 0 are collected
		// while nothing higher has been seen, so an all-zero list still checks its lowest id.
		if (datas.size() > 1) {
			double mate = 0;
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
			// 取匹配度最高的项，若有多个则选中其中id最小的一项，其余都设为未选中
			for (int i = 0; i < datas.size(); i++) {
				datas.get(i).put("checked", false);
				double next_mate = Double.valueOf((String) datas.get(i).get(
						"mate"));
				if (next_mate > mate) {
					mate = next_mate;
					tempList.clear();
					tempList.add(datas.get(i));
				} else if (next_mate == mate) {
					tempList.add(datas.get(i));
				}
			}

			// The first candidate seeds minId, and any smaller id among the later candidates
			// replaces it.
			int minId = 0;
			for (int i = 0; i < tempList.size(); i++) {
				IotSd sd = (IotSd) tempList.get(i).get("sd");
				if (i == 0) {
					minId = sd.getId();
				}
				int per_id = sd.getId();
				if (per_id < minId) {
					minId = per_id;
				}
			}

			// Only the first row with that id is checked; setData keeps ids distinct by merging on
			// id.
			for (int i = 0; i < datas.size(); i++) {
				IotSd sd = (IotSd) datas.get(i).get("sd");
				if (sd.getId() == minId) {
					datas.get(i).put("checked", true);
					break;
				}
			}
		} else if (datas.size() == 1) {
			datas.get(0).put("checked", true);
		}
	}

	/**
	 * Merges a report into datas by IotSd id: known ids get the new IotSd and a recomputed mate,
	 * unknown ids are appended unchecked, and rows absent from the report keep their old values.
	 * mate is getSame over the number of signals in this report; for example, same 2 in a report
	 * of 5 gives "40".
	 */
	private void setData(List<IotSd> sds) {
		for (int i = 0; i < sds.size(); i++) {
			boolean isExsit = false;
			for (int j = 0; j < datas.size(); j++) {
				IotSd sd = (IotSd) datas.get(j).get("sd");
				if (sd.getId() == sds.get(i).getId()) {
					isExsit = true;
					// 需要更新
					datas.get(j).put("sd", sds.get(i));
					datas.get(j).put("mate",
							accuracy(sds.get(i).getSame(), sds.size(), 1));
					// In auto mode the check is cleared here and chosen again by autoCheck below;
					// in manual mode the user's choice survives the update.
					if (txt_check.getTag().equals("auto")) {
						datas.get(j).put("checked", false);
					}
					break;
				}
			}
			// 不存在数据
			if (!isExsit) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("sd", sds.get(i));
				map.put("mate", accuracy(sds.get(i).getSame(), sds.size(), 1));
				map.put("checked", false);
				// New rows go to the end of the list; it is not re-sorted by the active header.
				datas.add(map);
			}
		}

		// The empty-list tip hides as soon as any row exists.
		if(datas.size()>0){
			tip.setVisibility(View.GONE);
		}else{
			tip.setVisibility(View.VISIBLE);
		}
		
		if (txt_check.getTag().equals("auto")) {
			autoCheck();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Orders rows by IotSd id, largest first.
	 */
	public class NumberDescSortComparator implements
			Comparator<HashMap<String, Object>> {
		@Override
		public int compare(HashMap<String, Object> lhs,
				HashMap<String, Object> rhs) {
			IotSd lhsSd = (IotSd) lhs.get("sd");
			IotSd rhsSd = (IotSd) rhs.get("sd");
			if (lhsSd.getId() < rhsSd.getId()) {
				return 1;
			} else if (lhsSd.getId() > rhsSd.getId()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Orders rows by the mate text parsed as a float, highest first; this relies on accuracy
	 * writing plain dot-decimal text.
	 */
	public class MateDescSortComparator implements
			Comparator<HashMap<String, Object>> {
		@Override
		public int compare(HashMap<String, Object> lhs,
				HashMap<String, Object> rhs) {
			float lhsMate = Float.valueOf((String) lhs.get("mate"));
			float rhsMate = Float.valueOf((String) rhs.get("mate"));
			if (lhsMate < rhsMate) {
				return 1;
			} else if (lhsMate > rhsMate) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Orders rows by IotSd id, smallest first.
	 */
	public class NumberAscSortComparator implements
			Comparator<HashMap<String, Object>> {

		@Override
		public int compare(HashMap<String, Object> lhs,
				HashMap<String, Object> rhs) {
			IotSd lhsSd = (IotSd) lhs.get("sd");
			IotSd rhsSd = (IotSd) rhs.get("sd");
			if (lhsSd.getId() > rhsSd.getId()) {
				return 1;
			} else if (lhsSd.getId() < rhsSd.getId()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Orders rows by the parsed mate percentage, lowest first.
	 */
	public class MateAscSortComparator implements
			Comparator<HashMap<String, Object>> {
		@Override
		public int compare(HashMap<String, Object> lhs,
				HashMap<String, Object> rhs) {
			float lhsMate = Float.valueOf((String) lhs.get("mate"));
			float rhsMate = Float.valueOf((String) rhs.get("mate"));
			if (lhsMate > rhsMate) {
				return 1;
			} else if (lhsMate < rhsMate) {
				return -1;
			}
			return 0;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Every destroy, including the one after a successful stop, sends uninit for the current
		// mode, so the service is told to end the session whenever the screen goes away.
		IotRemoteStudy stopStudy = new IotRemoteStudy();
		stopStudy.setCmd("uninit");
		stopStudy.setMod(studyMode);
		Intent iotStopService = new Intent(RemoteStudyActivity.this,
				IotService.class);
		iotStopService.putExtra("study", stopStudy);
		iotStopService.putExtra("orderName", "stopStudy");
		iotStopService.setAction("cn.fennenia.iot.remotestudy");
		startService(iotStopService);

		if (null != receiver) {
			localBroadcastManager.unregisterReceiver(receiver);
		}
		receiver = null;
	}
}

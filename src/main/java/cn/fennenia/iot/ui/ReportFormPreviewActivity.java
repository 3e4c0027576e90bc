/*
 * Shows a report as a three-column list of time, max and min. In request mode, onCreate turns the
 * start, end and type into the list of periods in dates. sendReport asks IotService for one report
 * covering them and starts a 15 s timeout. onMessage accepts only replies whose msgid has this
 * screen's prefix, stops the wait, and passes the result to fillRows, which matches stats to
 * periods by a y-m-d-h style key. saveForm then writes the rows as an .xls file and records a
 * ReportFormInfo row. In file mode, readExcel fills the same rows list from the saved sheet. The
 * rows list is shared with the adapter and refilled in place.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ReportFormPreviewAdapter;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.ReportFormInfo;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.util.ExcelUtil;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.xmpp.IotReport;
import cn.fennenia.iot.xmpp.IotReportResult;
import cn.fennenia.iot.xmpp.IotStatD;
import cn.fennenia.iot.xmpp.IotStatH;
import cn.fennenia.iot.xmpp.IotStatM;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;

import org.litepal.crud.DataSupport;

/**
 * 报表预览界面
 * 
 * Two ways in. ReportFormActivity opens a saved form ("readExcel" true, "name", "unit"): its .xls
 * is read back and shown. ReportFormAddActivity asks for a new one ("StartTime", "EndTime",
 * "reportType" Y/M/D/H, "unit"): the report IQ is sent, the reply becomes one row per period
 * (time, max, min), the rows are written to GSReport/<username>/<jid>/<formName>.xls and a
 * ReportFormInfo row is saved, so the list shows it when this screen closes.
 */
public class ReportFormPreviewActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Prefix of the report request ids; other screens' report replies are ignored.
	 */
	private static final String MSGID = "reportform_";

	private TextView back, title, formType, tip;
	private LinearLayout formTitle;
	private ListView listView;
	private ReportFormPreviewAdapter adapter;
	/**
	 * Each row holds the keys dateTime, maxValue and minValue, which are read by
	 * ReportFormPreviewAdapter; the list is never replaced, only cleared and refilled.
	 */
	private List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	private CustomProgressDialog progress;
	private CustomDialog customdialog;

	private Unit unit;
	/**
	 * Holds Y, M, D or H in request mode; it stays null when a saved file is shown.
	 */
	private String reportType;
	// 时间段内的每个时间点, from GSUtil.getDates
	private List<String> dates;
	private Controller controller;
	/**
	 * Relative to GSUtil.gsPath; both saveForm and readExcel prepend it.
	 */
	private String path;

	private Handler handler = new Handler();
	/**
	 * No reply within 15 s: the wait ends with a tip.
	 */
	private Runnable timeout = new Runnable() {
		@Override
		public void run() {
			if (progress != null) {
				progress.dismiss();
			}
			tip.setVisibility(View.VISIBLE);
			tip.setText("获取报表超时");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_report_form_preview);
		super.onCreate(savedInstanceState);
		initViews();
		AppInfo appInfo = DataSupport.findFirst(AppInfo.class);
		controller = SqlManager.getcontroller();
		// Same directory ReportFormActivity looks in, relative to GSUtil.gsPath.
		path = "GSReport/" + appInfo.getUsername() + "/" + controller.getJid() + "/";

		Intent intent = getIntent();
		unit = intent.getParcelableExtra("unit");
		adapter = new ReportFormPreviewAdapter(this, rows);
		listView.setAdapter(adapter);
		if (unit != null) {
			title.setText(unit.getName());
		}

		if (intent.getBooleanExtra("readExcel", false)) {
			String name = intent.getStringExtra("name");
			// formName is "<type>,<unit type>,<time>,<range>", see saveForm
			String[] fields = name.split(",");
			// Field 0 is the type and field 3 the range. A name with fewer than four fields shows
			// an empty range; the range contains "至" but no comma, so it stays one field.
			setFormType(fields[0], fields.length > 3 ? fields[3] : "");
			readExcel(name);
		} else {
			reportType = intent.getStringExtra("reportType");
			String start = intent.getStringExtra("StartTime");
			String end = intent.getStringExtra("EndTime");
			dates = GSUtil.getDates(start, end, reportType);
			// getDates must return at least one period, or get(0) throws here.
			setFormType(reportType, dates.get(0) + "至" + dates.get(dates.size() - 1));

			receiver = new MessageReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.fennenia.iot.report");
			filter.addAction("cn.fennenia.iot.error");
			filter.addAction("cn.fennenia.iot.sso");
			localBroadcastManager.registerReceiver(receiver, filter);
			// The receiver is registered only in request mode, which is why onDestroy checks it
			// for null.
			sendReport();
		}
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		formType = (TextView) findViewById(R.id.txt_form_type);
		tip = (TextView) findViewById(R.id.txt_tip);
		formTitle = (LinearLayout) findViewById(R.id.ll_form_title);
		listView = (ListView) findViewById(R.id.report_form);
		back.setOnClickListener(this);
	}

	private void setFormType(String type, String range) {
		String typeName = "";
		if ("Y".equals(type)) {
			typeName = "年报表";
		} else if ("M".equals(type)) {
			typeName = "月报表";
		} else if ("D".equals(type)) {
			typeName = "日报表";
		} else if ("H".equals(type)) {
			typeName = "时报表";
		}
		formType.setText(typeName + " " + range);
	}

	/**
	 * Year, month, day and hour from the digits of a time text.
	 */
	private static int[] toTimes(String time) {
		// Defaults to month 1, day 1 and hour 0 when the text has fewer numbers. For example, a
		// text with two digit groups fills only year and month. parseInt drops leading zeros, so
		// "05" becomes 5.
		int[] values = { 0, 1, 1, 0 };
		Matcher m = Pattern.compile("\\d+").matcher(time);
		// At most four digit groups are used; any more are ignored.
		for (int i = 0; i < values.length && m.find(); i++) {
			values[i] = Integer.parseInt(m.group());
		}
		return values;
	}

	/**
	 * One request for the whole range: hours come as statday/h (method day), days as statday
	 * (method month), months and years as statmonth (method month, getstatday 0).
	 */
	private void sendReport() {
		int[] begin = toTimes(dates.get(0));
		int[] end = toTimes(dates.get(dates.size() - 1));
		Device device = unit.getDevice();
		IotReport report = new IotReport();
		report.setDtp(device.getType());
		report.setDid(device.getDevid());
		report.setAtp(unit.getType());
		report.setAid(unit.getMid());
		report.setInterval(1);
		report.setGetdatalist("0");
		report.setGetstatminute("0");
		report.setBy(begin[0]);
		report.setEy(end[0]);
		// The begin minute is always 0; the end minute is 59 for H and D and 0 for M and Y, as set
		// below.
		report.setBn(0);
		// Hourly: begin and end are exact to the hour.
		if (reportType.equals("H")) {
			report.setMethod("day");
			report.setBm(begin[1]);
			report.setBd(begin[2]);
			report.setBh(begin[3]);
			report.setEm(end[1]);
			report.setEd(end[2]);
			report.setEh(end[3]);
			report.setEn(59);
			report.setGetstathour("1");
		} else if (reportType.equals("D")) {
			report.setMethod("month");
			report.setBm(begin[1]);
			report.setBd(begin[2]);
			report.setBh(0);
			report.setEm(end[1]);
			report.setEd(end[2]);
			report.setEh(23);
			report.setEn(59);
			report.setGetstatday("1");
		} else if (reportType.equals("M")) {
			report.setMethod("month");
			report.setBm(begin[1]);
			report.setBd(1);
			report.setBh(0);
			report.setEm(end[1]);
			report.setEd(1);
			report.setEh(23);
			report.setEn(0);
			report.setGetstatday("0");
		} else {
			report.setMethod("month");
			report.setBm(1);
			report.setBd(1);
			report.setBh(0);
			report.setEm(12);
			report.setEd(1);
			report.setEh(23);
			report.setEn(0);
			report.setGetstatday("0");
		}
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.report");
		iotService.putExtra("jid", controller.getJid());
		// For example, "reportform_D" for a daily report; onMessage accepts any msgid that starts
		// with MSGID.
		iotService.putExtra("commandid", MSGID + reportType);
		iotService.putExtra("report", report);
		startService(iotService);

		progress = CustomProgressDialog.createDialog(this);
		progress.setMessage(R.string.load_info);
		// Cancelling only hides the dialog; the timeout and the reply handling stay active.
		progress.setCancelable(true);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		// Removed when a matching reply or error arrives, and in onDestroy.
		handler.postDelayed(timeout, 15000);
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		if ("cn.fennenia.iot.report".equals(action)) {
			String msgid = intent.getStringExtra("msgid");
			if (msgid == null || !msgid.startsWith(MSGID)) {
				return;
			}
			handler.removeCallbacks(timeout);
			if (progress != null) {
				progress.dismiss();
			}
			IotReport report = intent.getParcelableExtra("report");
			int ret = Integer.parseInt(report.getRet());
			// ret 1 carries data, -26 means no data in the range: all rows show "--"
			if (ret == 1 || ret == -26) {
				// A null result leaves the values map empty, so every period row gets "--" and the
				// form is still saved.
				fillRows(ret == 1 ? report.getReportresult() : null);
				saveForm();
			} else {
				tip.setVisibility(View.VISIBLE);
				tip.setText("获取报表失败");
			}
		} else if ("cn.fennenia.iot.error".equals(action)) {
			String msgid = intent.getStringExtra("msgid");
			if (msgid == null || !msgid.startsWith(MSGID)) {
				return;
			}
			handler.removeCallbacks(timeout);
			if (progress != null) {
				progress.dismiss();
			}
			// Error code 503 adds the "controller offline" toast before the failure tip.
			if (intent.getIntExtra("code", 0) == 503) {
				GSUtil.showToast(this, "控制器不在线", 0, 2, 1);
			}
			tip.setVisibility(View.VISIBLE);
			tip.setText("获取报表失败");
		} else if ("cn.fennenia.iot.sso".equals(action)) {
			int title_resid = intent.getIntExtra("dialog_title", 0);
			if (title_resid == 0) {
				title_resid = R.string.hints;
			}
			int msg_resid = intent.getIntExtra("dialog_msg", 0);
			if (msg_resid == 0) {
				msg_resid = R.string.loggedinother;
			}
			if (customdialog == null) {
				customdialog = new CustomDialog(this, title_resid, msg_resid, this);
				customdialog.setCancelable(false);
			}
			customdialog.show();
		}
	}

	/**
	 * One row per period of the range. Stats are matched by their y/m/d/h; a period without a
	 * usable stat (a != "1") shows "--". A year row takes the highest max and lowest min of its
	 * months.
	 */
	private void fillRows(IotReportResult result) {
		// Keys are built as y-m-d-h for H, y-m-d for D, y-m for M and y for Y. They must equal the
		// keys built from toTimes below, which only happens when the stat fields print as plain
		// numbers without leading zeros.
		HashMap<String, String[]> values = new HashMap<String, String[]>();
		if (result != null) {
			if (reportType.equals("H") || reportType.equals("D")) {
				if (result.getStatday() != null) {
					List<IotStatD> days = result.getStatday().getdays();
					for (IotStatD d : days) {
						String day = d.getY() + "-" + d.getM() + "-" + d.getD();
						if (reportType.equals("D")) {
							if ("1".equals(d.getA())) {
								values.put(day, new String[] { d.getMax(), d.getMin() });
							}
						} else {
							// Hourly: each hour with a == "1" of each returned day gets its own
							// key.
							for (IotStatH h : d.hs()) {
								if ("1".equals(h.getA())) {
									values.put(day + "-" + h.getH(),
											new String[] { h.getMax(), h.getMin() });
								}
							}
						}
					}
				}
			} else if (result.getStatmonth() != null) {
				List<IotStatM> months = result.getStatmonth().getStatM();
				for (IotStatM m : months) {
					if (!"1".equals(m.getA())) {
						continue;
					}
					if (reportType.equals("M")) {
						values.put(m.getY() + "-" + m.getM(),
								new String[] { m.getMax(), m.getMin() });
					} else {
						// Yearly: all usable months of one year fold into one entry under the year
						// alone.
						String key = m.getY() + "";
						String[] old = values.get(key);
						if (old == null) {
							values.put(key, new String[] { m.getMax(), m.getMin() });
						} else {
							// Compared as doubles but kept as the original text. For example, old
							// max "12.5" against a month max "9": 9 > 12.5 is false, so "12.5"
							// stays.
							String max = Double.valueOf(m.getMax()) > Double.valueOf(old[0]) ? m.getMax() : old[0];
							String min = Double.valueOf(m.getMin()) < Double.valueOf(old[1]) ? m.getMin() : old[1];
							values.put(key, new String[] { max, min });
						}
					}
				}
			}
		}

		rows.clear();
		// Exactly one row per entry of dates, whatever the reply held; periods without a matching
		// key show "--".
		for (String date : dates) {
			int[] t = toTimes(date);
			String key;
			if (reportType.equals("H")) {
				key = t[0] + "-" + t[1] + "-" + t[2] + "-" + t[3];
			} else if (reportType.equals("D")) {
				key = t[0] + "-" + t[1] + "-" + t[2];
			} else if (reportType.equals("M")) {
				key = t[0] + "-" + t[1];
			} else {
				key = t[0] + "";
			}
			String[] value = values.get(key);
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("dateTime", date);
			row.put("maxValue", value != null ? value[0] : "--");
			row.put("minValue", value != null ? value[1] : "--");
			rows.add(row);
		}
		showRows();
	}

	/**
	 * Writes the rows to the .xls and, once the file is there, records the form for this
	 * controller and unit.
	 */
	private void saveForm() {
		// The comma-separated name is split again in onCreate when the file is opened. The current
		// time in milliseconds keeps two forms of the same type and range apart.
		String formName = reportType + "," + unit.getType() + ","
				+ System.currentTimeMillis() + "," + dates.get(0) + "至"
				+ dates.get(dates.size() - 1);
		try {
			ExcelUtil.writeExcel(this, rows, formName, path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Whether the file exists decides success, because exceptions from writeExcel are only
		// printed.
		if (!new File(GSUtil.gsPath + path, formName + ".xls").exists()) {
			tip.setVisibility(View.VISIBLE);
			tip.setText("报表保存失败");
			return;
		}
		// The unit is read again so LitePal links the saved row (unit_id).
		Unit dbUnit = DataSupport.find(Unit.class, unit.getId());
		ReportFormInfo info = new ReportFormInfo();
		info.setFormName(formName);
		info.setFormType(reportType);
		info.setUnitType(unit.getType());
		info.setDeviceName(dbUnit.getDevice().getName());
		info.setController(controller);
		info.setUnit(dbUnit);
		info.save();
		tip.setVisibility(View.VISIBLE);
		tip.setText("报表已保存");
	}

	/**
	 * Row 0 of the sheet is the header written by ExcelUtil; columns are time, max, min.
	 */
	private void readExcel(String name) {
		rows.clear();
		try {
			Workbook book = Workbook.getWorkbook(new File(GSUtil.gsPath + path, name + ".xls"));
			Sheet sheet = book.getSheet(0);
			// Starts at row 1 to skip the header row.
			for (int i = 1; i < sheet.getRows(); i++) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("dateTime", sheet.getCell(0, i).getContents());
				row.put("maxValue", sheet.getCell(1, i).getContents());
				row.put("minValue", sheet.getCell(2, i).getContents());
				rows.add(row);
			}
			book.close();
		} catch (Exception e) {
			e.printStackTrace();
			tip.setVisibility(View.VISIBLE);
			tip.setText("读取报表失败");
		}
		// Also runs after a read failure, so an empty list hides the header row.
		showRows();
	}

	private void showRows() {
		// The column header row shows only when there is at least one row.
		if (rows.size() > 0) {
			formTitle.setVisibility(View.VISIBLE);
		} else {
			formTitle.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// OK of the "logged in elsewhere" dialog; it works the same way as on the other screens
		// that handle "cn.fennenia.iot.sso".
		case R.id.btn_ok:
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother) {
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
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
	protected void onDestroy() {
		// Stops the timeout and dismisses the progress dialog, so neither touches this activity's
		// views or window after destroy.
		handler.removeCallbacks(timeout);
		if (progress != null) {
			progress.dismiss();
		}
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
}

/*
 * Lets the user pick a measuring unit, a report granularity (year, month, day or hour) and a start
 * and end period, then opens ReportFormPreviewActivity with those choices. onCreate fetches the
 * controller, then builds views, selection lists and date pickers in that order, because later
 * steps write into views and read the controller set up earlier. The two selection dialogs write
 * the chosen unit and reportType into fields that the build button reads. The time text views hold
 * Chinese-formatted periods that transTime turns back into picker strings.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ReportFormTypeAdapter;
import cn.fennenia.iot.adapter.ReportFormUnitAdapter;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDatePicker;
import cn.fennenia.iot.widgets.CustomDatePicker.ResultHandler;
import cn.fennenia.iot.widgets.SelectDeviceDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

public class ReportFormAddActivity extends BaseActivity implements
		OnClickListener {
	private Button build_report;
	private TextView start_time, end_time;
	private TextView back;
	private CustomDatePicker customDatePicker1, customDatePicker2;
	private SelectDeviceDialog selectDialog;
	private List<HashMap<String, Object>> HP_units;
	/**
	 * Same shape as HP_units, but the "checked" flag here is stored as the string "true" or
	 * "false" rather than a Boolean.
	 */
	private List<HashMap<String, String>> HP_types;
	private RelativeLayout rl_device;
	private RelativeLayout rl_type;
	private ReportFormUnitAdapter unitAdapter;
	private ReportFormTypeAdapter typeAdapter;
	private TextView unitText;
	private TextView typeText;
	/**
	 * One of "Y", "M", "D" or "H"; it starts as hourly to match the type list's preselected last
	 * entry and the hour-formatted times set in initDatePicker.
	 */
	private String reportType = "H";
	private Controller controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_report_form_add);
		super.onCreate(savedInstanceState);
		// Must run before initDatas, which reads the controller's devices.
		controller = SqlManager.getcontroller();
		initViews();
		initDatas();
		initDatePicker();
	}

	private void initViews() {
		build_report = (Button) this.findViewById(R.id.btn_build_report);
		back = (TextView) this.findViewById(R.id.back);
		start_time = (TextView) this.findViewById(R.id.txt_start_time);
		end_time = (TextView) this.findViewById(R.id.txt_end_time);
		rl_device = (RelativeLayout) this
				.findViewById(R.id.rl_report_device);
		rl_type = (RelativeLayout) this.findViewById(R.id.rl_report_type);
		unitText = (TextView) this.findViewById(R.id.unit_content);
		typeText = (TextView) this.findViewById(R.id.type_content);
		build_report.setOnClickListener(this);
		back.setOnClickListener(this);
		rl_device.setOnClickListener(this);
		rl_type.setOnClickListener(this);
		start_time.setOnClickListener(this);
		end_time.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Result code 122 is also used by the hardware back key in onKeyDown, so both exits
			// report the same result.
			setResult(122);
			finish();
			break;
		case R.id.rl_report_device:
			// The dialog is kept in a field so the item listeners can dismiss it after a choice.
			selectDialog = new SelectDeviceDialog(this, unitItemClick,
					unitAdapter, getString(R.string.select_device));
			selectDialog.showAtLocation(this.findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.rl_report_type:
			selectDialog = new SelectDeviceDialog(this, typeItemClick,
					typeAdapter, getString(R.string.select_device));
			selectDialog.showAtLocation(this.findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.txt_start_time:
			customDatePicker1.show(transTime(start_time.getText().toString()));
			break;
		case R.id.txt_end_time:
			customDatePicker2.show(transTime(end_time.getText().toString()));
			break;
		case R.id.btn_build_report:
			// The unit stays null until the user picks one in the unit dialog.
			if(unit == null){
				GSUtil.showToast(this, "请先选择单元", 0, 2, 1);
				break;
			}
			String start = start_time.getText().toString();
			String end = end_time.getText().toString();
			List<String> dateTimes = GSUtil.getDates(start, end, reportType);
			// A null list is read as an end time earlier than the start time, per the message
			// shown.
			if(dateTimes == null){
				GSUtil.showToast(this, "结束时间不能小于起始时间", 0, 2, 1);
				break;
			}
			if(reportType.equals("H")){
				// Each report type caps the number of periods: 24 hours, 31 days or 12 months;
				// yearly reports have no cap.
				if(dateTimes.size() > 24){
					GSUtil.showToast(this, "时报表最多不能超过24小时", 0, 2, 1);
					break;
				}
			}else if(reportType.equals("D")){
				if(dateTimes.size() > 31){
					GSUtil.showToast(this, "日报表最多不能超过31天", 0, 2, 1);
					break;
				}
			}else if(reportType.equals("M")){
				if(dateTimes.size() > 12){
					GSUtil.showToast(this, "月报表最多不能超过12月", 0, 2, 1);
					break;
				}
			}else if(reportType.equals("Y")){
				
			}
			Intent intent = new Intent(this,
					ReportFormPreviewActivity.class);
			intent.putExtra("StartTime", start);
			intent.putExtra("EndTime", end);
			intent.putExtra("reportType", reportType);
			intent.putExtra("unit", unit);
			this.startActivityForResult(intent, 112);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Set only by unitItemClick and passed to the preview screen as an extra.
	 */
	private Unit unit = null;

	private OnItemClickListener unitItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Clears every flag first so exactly one unit shows as checked after the refresh.
			for (int i = 0; i < HP_units.size(); i++) {
				HP_units.get(i).put("checked", false);
			}
			HP_units.get(position).put("checked", true);
			unitAdapter.notifyDataSetChanged();
			Unit selectUnit = (Unit) HP_units.get(position)
					.get("unit");
			unit = selectUnit;
			unitText.setText(selectUnit.getName());
			selectDialog.dismiss();
		}
	};

	private OnItemClickListener typeItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			for (int i = 0; i < HP_types.size(); i++) {
				HP_types.get(i).put("checked", "false");
			}
			HP_types.get(position).put("checked", "true");
			typeAdapter.notifyDataSetChanged();
			typeText.setText(HP_types.get(position).get("type"));
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH",
					Locale.CHINA);
			String now = sdf.format(new Date());
			String[] timeStrings = now.split("-");
			// Positions follow the fixed order built in initDatas: 0 yearly, 1 monthly, 2 daily, 3
			// hourly. Both time fields are reset to the current period at the new granularity, so
			// a range left over from another type cannot be reused.
			if(position == 0){
				reportType = "Y";
				start_time.setText(timeStrings[0] + "年");
				end_time.setText(timeStrings[0] + "年");
			}else if(position == 1){
				reportType = "M";
				start_time.setText(timeStrings[0] + "年" + timeStrings[1] + "月");
				end_time.setText(timeStrings[0] + "年" + timeStrings[1] + "月");
			}else if(position == 2){
				reportType = "D";
				start_time.setText(now.split("-")[0] + "年" + timeStrings[1] + "月" + timeStrings[2] + "日");
				end_time.setText(now.split("-")[0] + "年" + timeStrings[1] + "月" + timeStrings[2] + "日");
			}else if(position == 3){
				reportType = "H";
				start_time.setText(now.split("-")[0] + "年" + timeStrings[1] + "月" + timeStrings[2] + "日" + timeStrings[3] + "时");
				end_time.setText(now.split("-")[0] + "年" + timeStrings[1] + "月" + timeStrings[2] + "日" + timeStrings[3] + "时");
			}
			// Both pickers are switched to the new granularity, so the next transTime call and
			// picker display agree with reportType.
			customDatePicker1.showSpecificTime(reportType);
			customDatePicker2.showSpecificTime(reportType);
			selectDialog.dismiss();
		}
	};

	// Converts the displayed date text into the picker's "yyyy-MM-dd HH:mm" form
	private String transTime(String time) {
		String resultTime = "";
		if (reportType.equals("Y")) {
			// Each CJK ideograph in the range is replaced, so "YYYY年" becomes "YYYY-01-01"; this
			// relies on the yearly text having only one such character.
			resultTime = time.replaceAll("[\u4e00-\u9fa5]", "-01-01");
		} else if (reportType.equals("M")) {
			// For monthly text "YYYY年MM月", replacement gives "YYYY-MM-", and split drops the
			// trailing empty piece, leaving [YYYY, MM]; day 01 is then appended.
			String[] times = time.replaceAll("[\u4e00-\u9fa5]", "-").split("-");
			resultTime = times[0] + "-" + times[1] + "-01";
		} else if (reportType.equals("D")) {
			String[] times = time.replaceAll("[\u4e00-\u9fa5]", "-").split("-");
			resultTime = times[0] + "-" + times[1] + "-" + times[2];
		} else if (reportType.equals("H")) {
			// Hourly text "YYYY年MM月DD日HH时" splits into [YYYY, MM, DD, HH] and becomes "YYYY-MM-DD
			// HH:00"; only this branch adds a time part, and an unknown reportType returns the
			// empty string.
			String[] times = time.replaceAll("[\u4e00-\u9fa5]", "-").split("-");
			resultTime = times[0] + "-" + times[1] + "-" + times[2] + " "
					+ times[3] + ":00";
		}
		return resultTime;
	}

	private void initDatePicker() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.CHINA);
		String now = sdf.format(new Date());
		start_time.setText(now.split(" ")[0]);

		String dateString = now.split(" ")[0];
		String timeString = now.split(" ")[1];

		end_time.setText(now);

		// These texts overwrite the ones set just above, leaving both fields at the current hour
		// in the same format the hourly branch of typeItemClick produces.
		start_time.setText(dateString.split("-")[0]
				+ "年" + dateString.split("-")[1] + "月"
				+ dateString.split("-")[2] + "日"
				+ timeString.split(":")[0] + "时");
		end_time.setText(dateString.split("-")[0]
				+ "年" + dateString.split("-")[1] + "月"
				+ dateString.split("-")[2] + "日"
				+ timeString.split(":")[0] + "时");

		customDatePicker1 = new CustomDatePicker(this,
				new ResultHandler() {
					@Override
					public void handle(String time) {
						// The start picker keeps only the date part before the space, while the
						// end picker below keeps the full string.
						start_time.setText(time.split(" ")[0]);
					}
				}, "2010-01-01 00:00", now);
		customDatePicker1.showSpecificTime(false);
		// Only the start picker gets the reportType setting here; the end picker receives it when
		// a type is chosen in typeItemClick.
		customDatePicker1.showSpecificTime(reportType);
		customDatePicker1.setIsLoop(true);
		customDatePicker2 = new CustomDatePicker(this,
				new ResultHandler() {
					@Override
					public void handle(String time) {
						end_time.setText(time);
					}
				}, "2010-01-01 00:00", now);
		customDatePicker2.showSpecificTime(true);
		customDatePicker2.setIsLoop(true);
	}

	private void initDatas() {
		if (HP_units == null) {
			HP_units = new ArrayList<HashMap<String, Object>>();
		}
		if (HP_types == null) {
			HP_types = new ArrayList<HashMap<String, String>>();
		}

		List<Device> devices = controller.getDevices();
		List<Unit> units = new ArrayList<Unit>();
		for (int i = 0; i < devices.size(); i++) {
			// For each of the controller's devices, LitePal loads only the units whose readtype is
			// "1", and the results are concatenated in device order.
			List<Unit> tempUnits = DataSupport.where("readtype=? and device_id=?","1",devices.get(i).getId()+"").find(Unit.class);
			units.addAll(tempUnits);
		}
		
		for (int i = 0; i < units.size(); i++) {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			// Each unit starts unchecked, so no unit is highlighted until the user chooses one.
			hashMap.put("checked", false);
			hashMap.put("unit", units.get(i));
			HP_units.add(hashMap);
		}
		unitAdapter = new ReportFormUnitAdapter(this, HP_units,
				"add");

		// This order must stay in step with the position checks in typeItemClick; the hourly entry
		// is preselected to match the default reportType.
		for (int i = 0; i < 4; i++) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("checked", "false");
			if (i == 0) {
				hashMap.put("type", "年报表");
			} else if (i == 1) {
				hashMap.put("type", "月报表");
			} else if (i == 2) {
				hashMap.put("type", "日报表");
			} else if (i == 3) {
				hashMap.put("type", "时报表");
				hashMap.put("checked", "true");
				typeText.setText("时报表");
			}
			HP_types.add(hashMap);
		}
		typeAdapter = new ReportFormTypeAdapter(this, HP_types);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the back button by setting result 122 and finishing, then still passes the event
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(122);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows one sensor unit's statistics as a chart that moves between year, month, day and hour
 * views. setContent fills the shared times array with the current date and hour and asks
 * IotService for a day report. The reply arrives as a local broadcast in onMessage: setvalues
 * fills the summary labels and the extreme-row indexes, and a Calculate method turns the reply
 * into one row map per month, day, hour or minute for CurveAdapter. drawline then paints the min,
 * max and average lines into bitmaps that sit behind the ListView, and onScroll slides those
 * bitmaps along with the list. Taps, the arrow buttons and the date picker change times and send a
 * new request, and onConfigurationChanged rebuilds the whole screen from the stored lists without
 * asking again.
 */
package cn.fennenia.iot.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.CurveAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.SkinManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.TimePickDialog;
import cn.fennenia.iot.xmpp.IotReport;
import cn.fennenia.iot.xmpp.IotReportResult;
import cn.fennenia.iot.xmpp.IotStatD;
import cn.fennenia.iot.xmpp.IotStatH;
import cn.fennenia.iot.xmpp.IotStatM;
import cn.fennenia.iot.xmpp.IotStatN;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

/**
 * The activity is its own item-click, scroll, broadcast and click listener, so one onClick switch
 * serves the chart buttons, the summary rows and the OK button of the session dialog.
 */
public class CurveActivity extends BaseActivity implements OnItemClickListener,
		OnScrollListener, IBroadcastHandler, OnClickListener {
	/**
	 * Both come from the launching intent; every request built in sendrepotr reads their type and
	 * id fields, and unit also supplies the title and the value suffix.
	 */
	private Device device;
	private Unit unit;
	private Button left, right, fullscreen, catch_btn;
	private TextView childname, landname, first_bg, second_bg, third_bg,
			fourth_bg, avg_bg1, post, date, bottom_txt, top_txt, avg_txt,
			avg_value, avg_time, max_txt, max_value, max_time, min_txt,
			min_value, min_time, landavg, landmax, landmin,
			nocontent;
	/**
	 * Sent with every request as the "jid" extra of the IotService intent.
	 */
	private String jid;
	private View bottom_txtline, top_txtline;
	private RelativeLayout parent;
	private LinearLayout bottom;
	/**
	 * Holds the last reply received in onMessage; onConfigurationChanged reads its begin year and
	 * month to rebuild an empty month view. sendrepotr builds its outgoing request in a local of
	 * the same name, so sending never changes this field.
	 */
	private IotReport report;
	private ListView listView;
	private TimePickDialog timePickWheelDialog;
	private CurveAdapter adapter;
	/**
	 * Level of the chart on screen, one of "year", "month", "day" or "hour"; null until the first
	 * reply, which makes the arrow buttons do nothing. onItemClick also copies it from the tapped
	 * row, whose level matches the view.
	 */
	private String type;
	private MessageReceiver receiver;
	/**
	 * Row maps handed to CurveAdapter. The Calculate methods clear and refill this same object
	 * instead of replacing it, so the adapter that holds it sees the new rows after
	 * notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> list;
	/**
	 * Raw entries of the last reply for each level, kept so that a configuration change can redraw
	 * without sending a new request.
	 */
	private List<IotStatM> monthList;
	private List<IotStatD> dayList;
	private List<IotStatH> hourList;
	private List<IotStatN> minuteList;
	/**
	 * Drawing height of the chart in pixels, set by Portrait and Landscape; every row position is
	 * a multiple of reportsheight / 8.
	 */
	private double reportsheight = 1;
	private TextView back, help;
	/**
	 * Screen size in pixels from the app info; onConfigurationChanged replaces them with the
	 * landscape pair when the device turns.
	 */
	private int phoneheight = 1, phonewidth = 1;
	/**
	 * Number of day rows that CalculateMonth builds for the month it shows.
	 */
	private int month_day;
	/**
	 * Month numbers kept as strings so CalculateMonth can look up String.valueOf(month); a month
	 * in neither list is handled as February.
	 */
	private String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
	private String[] months_little = { "4", "6", "9", "11" };
	final List<String> list_big = Arrays.asList(months_big);
	final List<String> list_little = Arrays.asList(months_little);
	/**
	 * True only while the user drags the list (SCROLL_STATE_TOUCH_SCROLL), so onScroll swaps the
	 * top and bottom axis labels only during a drag.
	 */
	private boolean scrollFlag = false;
	private boolean show_avg = false;
	private String metric;
	/**
	 * Static so that the static getFormatDate can build its text from them; onCreate reloads them
	 * from string resources.
	 */
	private static String str_year, str_month, str_day, str_hour, str_minute;
	private IotReportResult reportresult;
	/**
	 * item_w is the pixel step of one row (50dp), used by getScrollY and drawline. maxitem and
	 * minitem come from setvalues and pick the rows flagged as extremes; item is the scale of the
	 * last single-tapped row, -1 before any tap.
	 */
	private int item_w, lastVisibleItemPosition, maxitem, minitem, item = -1;
	/**
	 * Either "diagram" or "histogram"; copied into each row's "showtype" and saved per user by
	 * setmode.
	 */
	private String mode = "diagram";
	private SkinManager mManager;
	/**
	 * Position and time of the last tap, compared in onItemClick to tell a double tap from a
	 * single one.
	 */
	private int lastClickId;
	private long lastClickTime;
	/**
	 * Passed to the date picker after onClick sets it from times.
	 */
	private Calendar calendar = Calendar.getInstance();
    private RelativeLayout rl_avg,rl_min,rl_max;

	/**
	 * The layout is set before super.onCreate. InitViews must run before the saved chart style is
	 * applied, because that step changes post. times is allocated before setContent writes into
	 * it, and the receiver is registered before setContent sends the first request, so that
	 * request's reply broadcast has a receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.curve);
		super.onCreate(savedInstanceState);
		jid = base_appInfo.getJid();
		Intent intent = getIntent();
		device = intent.getParcelableExtra("device");
		unit = intent.getParcelableExtra("unit");
		str_year = this.getText(R.string.year).toString();
		str_month = this.getText(R.string.month).toString();
		str_day = this.getText(R.string.date).toString();
		str_hour = this.getText(R.string.string_hour).toString();
		str_minute = this.getText(R.string.string_minute).toString();
		InitViews();
		// Reads the saved chart style of the logged-in user: 0 selects "diagram", 1 "histogram";
		// no user, or any other value, keeps the default "diagram".
		List<User> users = DataSupport
				.where("username=?", base_appInfo.getUsername())
				.find(User.class);
		if (users.size() > 0) {
			if (users.get(0).getReportstyle() == 0) {
				mode = "diagram";
				post.setBackgroundResource(R.drawable.sensor_chart_column);
			} else if (users.get(0).getReportstyle() == 1) {
				mode = "histogram";
				post.setBackgroundResource(R.drawable.sensor_chart_discount);
			}
		}
		// The average line starts hidden.
		avg_bg1.setVisibility(View.INVISIBLE);
		mManager = new SkinManager(this);
		childname.setText(unit.getName());
		landname.setText(unit.getName());
		// times is static and onDestroy sets it to null, so each onCreate allocates it again
		// before use.
		times = new int[4];
		// Pixel sizes from dp values; at a density of 3, for example, item_w is 150, title_h 225
		// and bottomh 90.
		item_w = GSUtil.dip2px(getApplicationContext(), 50);
		title_h = GSUtil.dip2px(getApplicationContext(), 75);
		bottomh = GSUtil.dip2px(getApplicationContext(), 30);
		phoneheight = base_appInfo.getPhoneh();
		phonewidth = base_appInfo.getPhonew();
		this.receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.report");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.sso");
		// Only the report, error and sso actions reach onMessage; onDestroy unregisters the
		// receiver.
		this.localBroadcastManager.registerReceiver(this.receiver, filter);
		getMmetric(unit);
		setContent();
	}

	/**
	 * Looks up every view and sets this activity as its listener. onConfigurationChanged calls it
	 * again after setContentView, because the new layout holds new view objects and the old
	 * references and listeners would point at views no longer shown.
	 */
	private void InitViews() {
		listView = (ListView) findViewById(R.id.curve_list);
		parent = (RelativeLayout) findViewById(R.id.list_parent);
		first_bg = (TextView) findViewById(R.id.first_bg);
		second_bg = (TextView) findViewById(R.id.second_bg);
		third_bg = (TextView) findViewById(R.id.third_bg);
		fourth_bg = (TextView) findViewById(R.id.fourth_bg);
		avg_bg1 = (TextView) findViewById(R.id.avg_bg1);
		bottom = (LinearLayout) findViewById(R.id.btm_view);
		top_txt = (TextView) findViewById(R.id.top_txt);
		top_txtline = findViewById(R.id.top_txtline);
		bottom_txt = (TextView) findViewById(R.id.bottom_txt);
		bottom_txtline = findViewById(R.id.bottom_txtline);
		left = (Button) findViewById(R.id.left);
		post = (TextView) findViewById(R.id.post);
		right = (Button) findViewById(R.id.right);
		date = (TextView) findViewById(R.id.date);
		fullscreen = (Button) findViewById(R.id.fullscreen);
		nocontent = (TextView) findViewById(R.id.nocontent);
		avg_txt = (TextView) findViewById(R.id.avg_txt);
		avg_value = (TextView) findViewById(R.id.avg_value);
		avg_time = (TextView) findViewById(R.id.avg_time);
		max_txt = (TextView) findViewById(R.id.max_txt);
		max_value = (TextView) findViewById(R.id.max_value);
		max_time = (TextView) findViewById(R.id.max_time);
		min_txt = (TextView) findViewById(R.id.min_txt);
		min_value = (TextView) findViewById(R.id.min_value);
		min_time = (TextView) findViewById(R.id.min_time);
		rl_avg = (RelativeLayout) findViewById(R.id.rl_avg);
		rl_max = (RelativeLayout) findViewById(R.id.rl_max);
		rl_min = (RelativeLayout) findViewById(R.id.rl_min);
		landname = (TextView) findViewById(R.id.name);
		landavg = (TextView) findViewById(R.id.land_avg);
		landmax = (TextView) findViewById(R.id.land_max);
		landmin = (TextView) findViewById(R.id.land_min);
		back = (TextView) findViewById(R.id.back);
		childname = (TextView) findViewById(R.id.childname);
		catch_btn = (Button) findViewById(R.id.catchbtn);
		help = (TextView) findViewById(R.id.help);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		post.setOnClickListener(this);
		date.setOnClickListener(this);
		fullscreen.setOnClickListener(this);
		rl_avg.setOnClickListener(this);
		rl_max.setOnClickListener(this);
		rl_min.setOnClickListener(this);
		landavg.setOnClickListener(this);
		landmax.setOnClickListener(this);
		landmin.setOnClickListener(this);
		back.setOnClickListener(this);
		catch_btn.setOnClickListener(this);
		help.setOnClickListener(this);
	}

	/**
	 * Gives the chart the upper half of a portrait screen under the title bar: reportsheight =
	 * phoneheight / 2 - title_h. With phonewidth 1080, phoneheight 1920, title_h 225 and bottomh
	 * 90, reportsheight is 735.
	 */
	private void Portrait() {
		title_h = GSUtil.dip2px(getApplicationContext(), 75);
		reportsheight = phoneheight / 2 - title_h;
		LayoutParams Params = (LayoutParams) parent.getLayoutParams();
		// Height and width are assigned crosswise, height from the screen width and width from the
		// half-screen height; in the example the box is 825 wide and 1080 high.
		Params.height = phonewidth;
		Params.width = phoneheight / 2 - title_h + bottomh;
		// The margins shift the box by half the difference of its sides, plus title_h at the top:
		// left 540 - 412 = 128, top 412 - 540 + 225 = 97 in the example, all in integer division.
		Params.setMargins(Params.height / 2 - Params.width / 2, Params.width
				/ 2 - Params.height / 2 + title_h, 0, 0);
		parent.setLayoutParams(Params);
		LayoutParams noParams = (LayoutParams) nocontent.getLayoutParams();
		noParams.height = phonewidth;
		noParams.width = phoneheight / 2 - title_h + bottomh;
		noParams.setMargins(noParams.height / 2 - noParams.width / 2,
				noParams.width / 2 - noParams.height / 2 + title_h, 0, 0);
		nocontent.setLayoutParams(noParams);
		LayoutParams btmParams = (LayoutParams) bottom.getLayoutParams();
		// Puts the bottom bar just under the chart area, half the screen height plus bottomh from
		// the top.
		btmParams.setMargins(0, phoneheight / 2 + bottomh, 0, 0);
		bottom.setLayoutParams(btmParams);
		LayoutParams btnParams = (LayoutParams) catch_btn.getLayoutParams();
		btnParams.height = GSUtil.dip2px(getApplicationContext(), 40);
		btnParams.width = phonewidth;
		btnParams.setMargins(0, title_h, 0, 0);
		catch_btn.setLayoutParams(btnParams);
	}

	/**
	 * In landscape there is no title bar, so title_h becomes 0 and the chart uses the full height
	 * less the bottom bar: reportsheight = phoneheight - bottomh. onScroll and drawline read
	 * title_h for their top margins, so they follow this change.
	 */
	private void Landscape() {
		title_h = 0;
		reportsheight = phoneheight - bottomh;
		LayoutParams Params = (LayoutParams) parent.getLayoutParams();
		Params.height = phonewidth;
		Params.width = phoneheight;
		Params.setMargins(Params.height / 2 - Params.width / 2, Params.width
				/ 2 - Params.height / 2, 0, 0);
		parent.setLayoutParams(Params);
		LayoutParams btmParams = (LayoutParams) bottom.getLayoutParams();
		btmParams.setMargins(0, phonewidth - bottomh, 0, 0);
		bottom.setLayoutParams(btmParams);
		LayoutParams noParams = (LayoutParams) nocontent.getLayoutParams();
		noParams.height = phonewidth;
		noParams.width = phoneheight;
		noParams.setMargins(noParams.height / 2 - noParams.width / 2,
				noParams.width / 2 - noParams.height / 2 + title_h, 0, 0);
		nocontent.setLayoutParams(noParams);
		LayoutParams btnParams = (LayoutParams) catch_btn.getLayoutParams();
		btnParams.height = GSUtil.dip2px(getApplicationContext(), 70);
		btnParams.width = phonewidth;
		catch_btn.setLayoutParams(btnParams);
	}

	/**
	 * Applies the layout for the current orientation each time the window gains focus, which is
	 * after the views exist and the screen sizes are known.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Landscape();
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Portrait();
			}
		}
	}

	/**
	 * Tells a double tap from a single one. A second tap on the same row within 300 ms cancels the
	 * pending drill-down and moves up one level with times unchanged. Otherwise the tap is
	 * recorded and the runnable fires after 500 ms to move down. In a day view, a single tap on
	 * the row for hour 14 requests that hour; a double tap on it requests the month.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (arg2 == lastClickId
				&& Math.abs(lastClickTime - System.currentTimeMillis()) < 300) {
			/**
			 * 点击两次以内有效
			 */
			handler.removeCallbacks(runnable);
			if (list.get(arg2).get("level").equals("day")) {
				sendrepotr(times, "month");
			} else if (list.get(arg2).get("level").equals("month")) {
				sendrepotr(times, "year");
			} else if (list.get(arg2).get("level").equals("year")) {
				GSUtil.showToast(getApplicationContext(), null, R.string.istop, 2, 0);
			} else if (list.get(arg2).get("level").equals("hour")) {
				sendrepotr(times, "day");
			}
		}
		else {
			// The 500 ms delay is longer than the 300 ms window, so a second tap can still cancel
			// this posting.
			lastClickId = arg2;
			lastClickTime = System.currentTimeMillis();
			// "scale" holds the month, day, hour or minute number of the row, which the runnable
			// writes into times.
			item = (Integer) list.get(arg2).get("scale");
			type = (String) list.get(arg2).get("level");
			handler.postDelayed(runnable, 500);
		}

	}

	/**
	 * Rows covered by one background strip. The four strips start 0, 15, 30 and 45 rows in, and
	 * the last strip has no upper bound, so an hour view's 60 minute rows are all covered.
	 */
	private int show_item = 15;

	/**
	 * Keeps the four background bitmaps under the rows they were drawn for. Each strip's left
	 * margin is the list's scroll offset plus its start column; with item_w 150 the strips sit at
	 * 0, 2250, 4500 and 6750 pixels before the offset is added.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		LayoutParams imgParams = (LayoutParams) first_bg.getLayoutParams();
		imgParams.setMargins(getScrollY(), title_h, 0, 0);
		first_bg.setLayoutParams(imgParams);
		LayoutParams Params = (LayoutParams) second_bg.getLayoutParams();
		Params.setMargins(getScrollY() + item_w * show_item, title_h, 0, 0);
		second_bg.setLayoutParams(Params);
		LayoutParams Params1 = (LayoutParams) third_bg.getLayoutParams();
		Params1.setMargins(getScrollY() + item_w * show_item * 2, title_h, 0, 0);
		third_bg.setLayoutParams(Params1);
		LayoutParams Params3 = (LayoutParams) fourth_bg.getLayoutParams();
		Params3.setMargins(getScrollY() + item_w * show_item * 3, title_h, 0, 0);
		fourth_bg.setLayoutParams(Params3);
		// During a drag, a first visible row larger than before shows the top label, a smaller one
		// shows the bottom label, and the last position is then updated for the next call.
		if (scrollFlag) {
			if (firstVisibleItem > lastVisibleItemPosition) {
				bottom_txt.setVisibility(View.GONE);
				bottom_txtline.setVisibility(View.GONE);
				top_txt.setVisibility(View.VISIBLE);
				top_txtline.setVisibility(View.VISIBLE);
			}
			if (firstVisibleItem < lastVisibleItemPosition) {
				top_txt.setVisibility(View.GONE);
				top_txtline.setVisibility(View.GONE);
				bottom_txt.setVisibility(View.VISIBLE);
				bottom_txtline.setVisibility(View.VISIBLE);
			}
			if (firstVisibleItem != lastVisibleItemPosition) {
				lastVisibleItemPosition = firstVisibleItem;
			}
		}
	}

	/**
	 * Estimates how far the list has scrolled, taking each row to be item_w pixels. With the first
	 * visible row at position 3, its top at -20 and item_w 150, the result is -20 - 450 = -470.
	 * With no child views it returns 0.
	 */
	public int getScrollY() {
		int i = 0;
		View c = listView.getChildAt(0); // this is the first visible row
		if (c != null) {
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			int top = c.getTop();
			i = top - item_w * firstVisiblePosition;
		}
		return i;
	}

	/**
	 * Only SCROLL_STATE_TOUCH_SCROLL sets the flag; idle and fling clear it.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			scrollFlag = true;
		} else {
			scrollFlag = false;
		}
	}

	/**
	 * Handles the three registered actions. For a report, the msgid extra holds the command id
	 * that sendrepotr used and selects the level; the other two actions show the session dialog or
	 * an error toast.
	 */
	public void onMessage(Intent intent) {
		final String action = intent.getAction();
		if (action != null) {
			if (action.equals("cn.fennenia.iot.report")) {
				// Pads to two digits, so a month of 3 prints as "03".
				String parten = "00";
				DecimalFormat decimal = new DecimalFormat(parten);
				String msgid = intent.getStringExtra("msgid");
				report = (IotReport) intent.getParcelableExtra("report");
				// Integer.parseInt throws NumberFormatException if the returned code is not
				// numeric. Codes 1 and -26 are handled below; for any other code only the labels
				// and the date text change.
				int ret = Integer.parseInt(report.getRet());
				reportresult = report.getReportresult();
				// Runs before the Calculate methods, because they flag the rows at maxitem and
				// minitem, which setvalues derives from this reply.
				setvalues(msgid);
				if (msgid.equals("report_year")) {
					bottom_txt.setText(str_month);
					top_txt.setText(str_month);
					type = "year";
					if (ret == 1) {
						if (monthList != null) {
							monthList.clear();
						}
						monthList = report.getReportresult().getStatmonth()
								.getStatM();
						// Uses the reply's month entries; for code -26 below the list is empty, so
						// all 12 rows are placeholders and the no-content view is shown.
						CalculateYear(monthList, reportresult);
						nocontent.setVisibility(View.GONE);
					} else if (ret == -26) {
						if (monthList == null) {
							monthList = new ArrayList<IotStatM>();
						} else {
							monthList.clear();
						}
						CalculateYear(monthList, reportresult);
						nocontent.setVisibility(View.VISIBLE);
					}
					date.setText(String.valueOf(times[0])
							+ CurveActivity.str_year);
				} else if (msgid.equals("report_month")) {
					bottom_txt.setText(str_day);
					top_txt.setText(str_day);
					type = "month";
					if (ret == 1) {
						if (dayList != null) {
							dayList.clear();
						}
						dayList = report.getReportresult().getStatday()
								.getdays();
						CalculateMonth(dayList, reportresult, 0, 0);
						nocontent.setVisibility(View.GONE);
					} else if (ret == -26) {
						// With an empty result, the year and month come from the begin fields of
						// the reply, as CalculateMonth cannot read them from the entries.
						int year = report.getBy();
						int month = report.getBm();
						if (dayList == null) {
							dayList = new ArrayList<IotStatD>();
						} else {
							dayList.clear();
						}
						dayList = new ArrayList<IotStatD>();
						CalculateMonth(dayList, reportresult, year, month);
						nocontent.setVisibility(View.VISIBLE);
					}
					date.setText(String.valueOf(times[0])
							+ CurveActivity.str_year
							+ decimal.format(times[1])
							+ CurveActivity.str_month);
				} else if (msgid.equals("report_day")) {
					bottom_txt.setText(str_hour);
					top_txt.setText(str_hour);
					type = "day";
					if (ret == 1) {
						if (hourList != null) {
							hourList.clear();
						}
						// A day reply carries its hours under the first day entry, so an empty day
						// list makes get(0) throw.
						hourList = report.getReportresult().getStatday()
								.getdays().get(0).hs();
						CalculateDay(hourList, reportresult);
						nocontent.setVisibility(View.GONE);
					} else if (ret == -26) {
						if (hourList != null) {
							hourList.clear();
						} else {
							hourList = new ArrayList<IotStatH>();
						}
						CalculateDay(hourList, reportresult);
						nocontent.setVisibility(View.VISIBLE);
					}
					// times is static and onDestroy sets it to null; this branch allocates it and
					// refills it from the current time before formatting the date.
					if(times == null){
						times = new int[4];
						SimpleDateFormat sdf = new SimpleDateFormat(
								this.getText(R.string.SimpleDateFormat)
										.toString(), Locale.getDefault());
						date.setText(sdf.format(new Date()));
						Time t = new Time();
						t.setToNow();
						times[0] = t.year;
						times[1] = t.month + 1;
						times[2] = t.monthDay;
						times[3] = t.hour;
					}
					date.setText(String.valueOf(times[0])
							+ CurveActivity.str_year
							+ decimal.format(times[1])
							+ CurveActivity.str_month
							+ decimal.format(times[2])
							+ CurveActivity.str_day
							);
				} else if (msgid.equals("report_hour")) {
					type = "hour";
					bottom_txt.setText(R.string.string_minute);
					top_txt.setText(R.string.string_minute);
					if (ret == 1) {
						if (minuteList != null) {
							minuteList.clear();
						}
						minuteList = report.getReportresult().getStatminute()
								.getStatn();
						CalculateHour(minuteList, reportresult);
						nocontent.setVisibility(View.GONE);
					} else if (ret == -26) {
						if (minuteList != null) {
							minuteList.clear();
						} else {
							minuteList = new ArrayList<IotStatN>();
						}
						CalculateHour(minuteList, reportresult);
						nocontent.setVisibility(View.VISIBLE);
					}
					date.setText(String.valueOf(times[0])
							+ CurveActivity.str_year
							+ decimal.format(times[1])
							+ CurveActivity.str_month
							+ decimal.format(times[2])
							+ CurveActivity.str_day
							+ decimal.format(times[3])
							+ CurveActivity.str_hour);
				}
			} else if (action.equals("cn.fennenia.iot.sso")) {
				// Missing extras read as 0 and fall back to the default title and message
				// resources.
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if (title_resid == 0) {
					title_resid = R.string.hints;
				}
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if (msg_resid == 0) {
					msg_resid = R.string.loggedinother;
				}
				// The dialog is built once and reused, so a later broadcast with different
				// resource ids still shows the first title and message. It is not cancelable, so
				// the user must press OK, which onClick handles under R.id.btn_ok.
				if (customdialog == null) {
					customdialog = new CustomDialog(this, title_resid,
							msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			} else if ("cn.fennenia.iot.error".equals(action)) {
				int code = intent.getIntExtra("code", 0);
				// Only code 503 produces a message; other error codes are ignored here.
				if (code == 503) {
					GSUtil.showToast(this, "控制器不在线", 0, 2, 1);
				}
			}
		}
	}

	/**
	 * Builds one row per month, 1 to 12. Values are placed on a scale where the overall minimum
	 * maps to 1 and the overall maximum to 5, in units of reportsheight / 8. With min 10, max 30
	 * and avg 18, interval is 5 and avg_pos is 8 / 5 + 1 = 2.6; with reportsheight 735 that is 735
	 * / 8 * 2.6 = 238.875 pixels.
	 */
	private void CalculateYear(List<IotStatM> nList, IotReportResult reportresult) {
		if (list == null) {
			list = new ArrayList<HashMap<String, Object>>();
		} else {
			list.clear();
		}
		double max_value = 0;
		double min_value = 0;
		double avg_value = 0;
		double interval = 0;
		double avg_pos = 0;
		// With no entries the scale stays at zero, so avg_pos is 0 and the average line is drawn
		// at the bottom edge.
		if (nList.size() > 0) {
			max_value = Double.valueOf(reportresult.getMax());
			min_value = Double.valueOf(reportresult.getMin());
			avg_value = Double.valueOf(reportresult.getAvg());
			// Equal maximum and minimum give an interval of 0; every position is then fixed at 3.5
			// to avoid dividing by zero.
			interval = (max_value - min_value) / 4;
			if (interval == 0) {
				avg_pos = 3.5;
			} else {
				avg_pos = (avg_value - min_value) / interval + 1;
			}
		}
		for (int i = 1; i <= 12; i++) {
			int found = -1;
			// Linear search for the entry of this month; if two entries share a month, only the
			// first is used.
			for (int j = 0; j < nList.size(); j++) {
				if (nList.get(j).getM() == i) {
					found = j;
					break;
				}
			}
			if (found != -1) {
				// The stats arrive as strings; Double.valueOf throws NumberFormatException on a
				// non-numeric value.
				double max = Double.valueOf(nList.get(found).getMax());
				double min = Double.valueOf(nList.get(found).getMin());
				double max_pos = 3.5;
				double min_pos = 3.5;
				if (interval != 0) {
					max_pos = (max - min_value) / interval + 1;
					min_pos = (min - min_value) / interval + 1;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("level", "year");
				map.put("max_pos", reportsheight / 8 * max_pos);
				map.put("max_val", max);
				map.put("min_pos", reportsheight / 8 * min_pos);
				map.put("min_val", min);
				map.put("enable", nList.get(found).getA());
				map.put("scale", i);
				map.put("showtype", mode);
				map.put("ismax", "false");
				map.put("ismin", "false");
				map.put("avg_pos", reportsheight / 8 * avg_pos);
				// Only rows whose "A" field is "1" are marked useable; drawline joins a segment
				// only when both neighbouring rows are useable.
				if(nList.get(found).getA().equals("1")){
					map.put("useable", "true");
				}else{
					map.put("useable", "false");
				}
				list.add(map);
			} else if (found == -1) {
				// A month without data still gets a row so the list always has 12, with zero
				// positions and useable "false" so that nothing is drawn for it.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("level", "year");
				map.put("max_pos", 0);
				map.put("max_val", 0);
				map.put("min_pos", 0);
				map.put("min_val", 0);
				map.put("enable", 0);
				map.put("scale", i);
				map.put("useable", "false");
				map.put("showtype", mode);
				map.put("ismax", "false");
				map.put("ismin", "false");
				map.put("avg_pos", reportsheight / 8 * avg_pos);
				list.add(map);
			}
		}
		// For a year view setvalues derives maxitem from the two-digit month, which counts from 1,
		// so the row index is one less; a maxitem of 0 here would throw IndexOutOfBoundsException.
		list.get(maxitem - 1).put("ismax", "true");
		list.get(minitem - 1).put("ismin", "true");
		// The adapter is created once and then only notified, because list keeps the same object
		// across refills.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new CurveAdapter(getApplicationContext(), list);
			listView.setAdapter(adapter);
		}
		drawline(list);
	}

	/**
	 * Builds one row per day of the month. y and m are read only when reportresult is null;
	 * otherwise the month and year come from the first month entry of the reply.
	 */
	private void CalculateMonth(List<IotStatD> nList, IotReportResult reportresult,
			int y, int m) {
		if (list == null) {
			list = new ArrayList<HashMap<String, Object>>();
		} else {
			list.clear();
		}
		double max_value = 0;
		double min_value = 0;
		double avg_value = 0;
		double interval = 0;
		double avg_pos = 0;
		int Month = 0;
		int year = 0;
		if (reportresult != null) {
			max_value = Double.valueOf(reportresult.getMax());
			min_value = Double.valueOf(reportresult.getMin());
			Month = reportresult.getStatmonth().getStatM().get(0).getM();
			year = reportresult.getStatmonth().getStatM().get(0).getY();
		} else {
			Month = m;
			year = y;
		}
		// Months 1, 3, 5, 7, 8, 10 and 12 get 31 days and 4, 6, 9 and 11 get 30. Any other value
		// is treated as February: a year divisible by 400, or by 4 but not by 100, gets 29 days,
		// every other year 28.
		if (list_big.contains(String.valueOf(Month))) {
			// 大月
			month_day = 31;
		} else if (list_little.contains(String.valueOf(Month))) {
			// 小月
			month_day = 30;
		} else
		// 是否为闰年
		if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
			month_day = 29;
		} else {
			month_day = 28;
		}
		// The average is read only when there are entries, so an empty month keeps avg_pos at 0.
		if (nList.size() > 0) {
			avg_value = Double.valueOf(reportresult.getAvg());
			interval = (max_value - min_value) / 4;
			if (interval == 0) {
				avg_pos = 3.5;
			} else {
				avg_pos = (avg_value - min_value) / interval + 1;
			}
		}
		// Days count from 1, so scale values run 1 to month_day.
		for (int i = 1; i <= month_day; i++) {
			int found = -1;
			for (int j = 0; j < nList.size(); j++) {
				if (nList.get(j).getD() == i) {
					found = j;
					break;
				}
			}
			if (found != -1) {
				double max = Double.valueOf(nList.get(found).getMax());
				double min = Double.valueOf(nList.get(found).getMin());
				double max_pos = 3.5;
				double min_pos = 3.5;
				if (interval != 0) {
					max_pos = (max - min_value) / interval + 1;
					min_pos = (min - min_value) / interval + 1;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("level", "month");
				map.put("max_pos", reportsheight / 8 * max_pos);
				map.put("max_val", max);
				map.put("min_pos", reportsheight / 8 * min_pos);
				map.put("min_val", min);
				map.put("enable", nList.get(found).getA());
				map.put("scale", i);
				map.put("showtype", mode);
				map.put("ismax", "false");
				map.put("ismin", "false");
				map.put("avg_pos", reportsheight / 8 * avg_pos);
				if(nList.get(found).getA().equals("1")){
					map.put("useable", "true");
				}else{
					map.put("useable", "false");
				}
				list.add(map);
			} else if (found == -1) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("level", "month");
				map.put("max_pos", 0);
				map.put("max_val", 0.0);
				map.put("min_pos", 0);
				map.put("min_val", 0.0);
				map.put("enable", 0);
				map.put("scale", i);
				map.put("useable", "false");
				map.put("showtype", mode);
				map.put("ismax", "false");
				map.put("ismin", "false");
				map.put("avg_pos", reportsheight / 8 * avg_pos);
				list.add(map);
			}
		}
		// setvalues takes maxitem from the two-digit day of the month, which starts at 1, hence
		// the index maxitem - 1.
		list.get(maxitem - 1).put("ismax", "true");
		list.get(minitem - 1).put("ismin", "true");
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new CurveAdapter(getApplicationContext(), list);
			listView.setAdapter(adapter);
		}
		drawline(list);
	}

	/**
	 * Same scaling as CalculateYear but with 24 rows for hours 0 to 23, so a row's index equals
	 * its hour.
	 */
	private void CalculateDay(List<IotStatH> hList, IotReportResult reportresult) {
		if (list == null) {
			list = new ArrayList<HashMap<String, Object>>();
		} else {
			list.clear();
		}
		double max_value = 0;
		double min_value = 0;
		double avg_value = 0;
		double interval = 0;
		double avg_pos = 0;
		if (hList.size() > 0) {
			max_value = Double.valueOf(reportresult.getMax());
			min_value = Double.valueOf(reportresult.getMin());
			avg_value = Double.valueOf(reportresult.getAvg());
			interval = (max_value - min_value) / 4;
			if (interval == 0) {
				avg_pos = 3.5;
			} else {
				avg_pos = (avg_value - min_value) / interval + 1;
			}
		}
		// Missing hours become placeholder rows, so the list always has 24 entries.
		for (int i = 0; i < 24; i++) {
			int found = -1;
			for (int j = 0; j < hList.size(); j++) {
				if (hList.get(j).getH() == i) {
					found = j;
					break;
				}
			}
			if (found != -1) {
				double max = Double.valueOf(hList.get(found).getMax());
				double min = Double.valueOf(hList.get(found).getMin());
				double max_pos = 3.5;
				double min_pos = 3.5;
				if (interval != 0) {
					max_pos = (max - min_value) / interval + 1;
					min_pos = (min - min_value) / interval + 1;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("level", "day");
				map.put("max_pos", reportsheight / 8 * max_pos);
				map.put("max_val", max);
				map.put("min_pos", reportsheight / 8 * min_pos);
				map.put("min_val", min);
				map.put("enable", hList.get(found).getA());
				map.put("scale", i);
				map.put("showtype", mode);
				map.put("ismax", "false");
				map.put("ismin", "false");
				map.put("avg_pos", reportsheight / 8 * avg_pos);
				if(hList.get(found).getA().equals("1")){
					map.put("useable", "true");
				}else{
					map.put("useable", "false");
				}
				list.add(map);
			} else if (found == -1) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("level", "day");
				map.put("max_pos", 0);
				map.put("max_val", 0);
				map.put("min_pos", 0);
				map.put("min_val", 0);
				map.put("enable", 0);
				map.put("scale", i);
				map.put("useable", "false");
				map.put("showtype", mode);
				map.put("ismax", "false");
				map.put("ismin", "false");
				map.put("avg_pos", reportsheight / 8 * avg_pos);
				list.add(map);
			}
		}
		// maxitem here is the two-digit hour from setvalues, which starts at 0, so it is used as
		// the index directly.
		list.get(maxitem).put("ismax", "true");
		list.get(minitem).put("ismin", "true");
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new CurveAdapter(getApplicationContext(), list);
			listView.setAdapter(adapter);
		}
		drawline(list);
	}

	/**
	 * Same scaling with 60 rows for minutes 0 to 59; a row's index equals its minute.
	 */
	private void CalculateHour(List<IotStatN> nList, IotReportResult reportresult) {
		if (list == null) {
			list = new ArrayList<HashMap<String, Object>>();
		} else {
			list.clear();
		}
		double max_value = 0;
		double min_value = 0;
		double avg_value = 0;
		double interval = 0;
		double avg_pos = 0;
		if (nList.size() > 0) {
			max_value = Double.valueOf(reportresult.getMax());
			min_value = Double.valueOf(reportresult.getMin());
			avg_value = Double.valueOf(reportresult.getAvg());
			interval = (max_value - min_value) / 4;
			if (interval == 0) {
				avg_pos = 3.5;
			} else {
				avg_pos = (avg_value - min_value) / interval + 1;
			}
		}
		for (int i = 0; i < 60; i++) {
			int found = -1;
			for (int j = 0; j < nList.size(); j++) {
				if (nList.get(j).getN() == i) {
					found = j;
					break;
				}
			}
			if (found != -1) {
				double max = Double.valueOf(nList.get(found).getMax());
				double min = Double.valueOf(nList.get(found).getMin());
				double max_pos = 3.5;
				double min_pos = 3.5;
				if (interval != 0) {
					max_pos = (max - min_value) / interval + 1;
					min_pos = (min - min_value) / interval + 1;
				}
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("level", "hour");
				map.put("max_pos", reportsheight / 8 * max_pos);
				map.put("max_val", max);
				map.put("min_pos", reportsheight / 8 * min_pos);
				map.put("min_val", min);
				map.put("enable", nList.get(found).getA());
				map.put("scale", i);
				map.put("showtype", mode);
				map.put("ismax", "false");
				map.put("ismin", "false");
				map.put("avg_pos", reportsheight / 8 * avg_pos);
				if(nList.get(found).getA().equals("1")){
					map.put("useable", "true");
				}else{
					map.put("useable", "false");
				}
				list.add(map);
			} else if (found == -1) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("level", "hour");
				map.put("max_pos", 0);
				map.put("max_val", 0);
				map.put("min_pos", 0);
				map.put("min_val", 0);
				map.put("enable", 0);
				map.put("scale", i);
				map.put("useable", "false");
				map.put("showtype", mode);
				map.put("ismax", "false");
				map.put("ismin", "false");
				map.put("avg_pos", reportsheight / 8 * avg_pos);
				list.add(map);
			}
		}

		// maxitem is the two-digit minute from setvalues, which is already a zero-based index.
		list.get(maxitem).put("ismax", "true");
		list.get(minitem).put("ismin", "true");
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new CurveAdapter(getApplicationContext(), list);
			listView.setAdapter(adapter);
		}
		drawline(list);
	}

	/**
	 * Backing bitmaps of the four strips and of the average overlay; drawline recycles each one
	 * before creating its replacement.
	 */
	private Bitmap avg_bip1 = null;
	private Bitmap first_bip = null;
	private Bitmap second_bip = null;
	private Bitmap third_bip = null;
	private Bitmap fourth_bip = null;

	/**
	 * Paints the chart into five bitmaps: four strips of 16 row widths placed 15 rows apart, so
	 * neighbouring strips overlap by one row, and one average overlay. Segment i joins the centre
	 * of row i to the centre of row i + 1 and is drawn on each strip whose index range includes i.
	 * Rows are columns item_w wide and y grows downward, so a value is drawn at reportsheight
	 * minus its position.
	 */
	private void drawline(List<HashMap<String, Object>> list) {
		LayoutParams avgParams1 = (LayoutParams) avg_bg1.getLayoutParams();
		avgParams1.height = (int) reportsheight;
		// The overlay view is 16 rows wide while its bitmap is phonewidth wide.
		avgParams1.width = item_w * (show_item + 1);
		avgParams1.setMargins(0, title_h, 0, 0);
		avg_bg1.setLayoutParams(avgParams1);
		// Each old bitmap is recycled before a new one of the current size is made, as the sizes
		// depend on reportsheight and phonewidth, which change with orientation.
		if (avg_bip1 != null) {
			if (!avg_bip1.isRecycled()) {
				avg_bip1.recycle();
				avg_bip1 = null;
				System.gc();
			}
		}
		avg_bip1 = Bitmap.createBitmap(phonewidth, (int) reportsheight,
				Bitmap.Config.ARGB_4444); // 设置位图的宽高
		Canvas avgcanvas1 = new Canvas(avg_bip1);
		// Strips start 0, 15, 30 and 45 row widths in; onScroll later moves them by the list's
		// scroll offset.
		LayoutParams firstParams = (LayoutParams) first_bg.getLayoutParams();
		firstParams.height = (int) reportsheight;
		firstParams.width = item_w * (show_item + 1);
		firstParams.setMargins(0, title_h, 0, 0);
		first_bg.setLayoutParams(firstParams);
		LayoutParams secondParams = (LayoutParams) second_bg.getLayoutParams();
		secondParams.height = (int) reportsheight;
		secondParams.width = item_w * (show_item + 1);
		secondParams.setMargins(item_w * show_item, title_h, 0, 0);
		second_bg.setLayoutParams(secondParams);
		LayoutParams thirdParams = (LayoutParams) third_bg.getLayoutParams();
		thirdParams.height = (int) reportsheight;
		thirdParams.width = item_w * (show_item + 1);
		thirdParams.setMargins(item_w * show_item * 2, title_h, 0, 0);
		third_bg.setLayoutParams(thirdParams);
		LayoutParams fourthParams = (LayoutParams) fourth_bg.getLayoutParams();
		fourthParams.height = (int) reportsheight;
		fourthParams.width = item_w * (show_item + 1);
		fourthParams.setMargins(item_w * show_item * 3, title_h, 0, 0);
		fourth_bg.setLayoutParams(fourthParams);
		if (first_bip != null) {
			if (!first_bip.isRecycled()) {
				first_bip.recycle();
				first_bip = null;
				System.gc();
			}
		}
		if (second_bip != null) {
			if (!second_bip.isRecycled()) {
				second_bip.recycle();
				second_bip = null;
				System.gc();
			}
		}
		if (third_bip != null) {
			if (!third_bip.isRecycled()) {
				third_bip.recycle();
				third_bip = null;
				System.gc();
			}
		}
		if (fourth_bip != null) {
			if (!fourth_bip.isRecycled()) {
				fourth_bip.recycle();
				fourth_bip = null;
				System.gc();
			}
		}
		first_bip = Bitmap.createBitmap(item_w * (show_item + 1),
				(int) reportsheight, Bitmap.Config.ARGB_4444); // 设置位图的宽高
		second_bip = Bitmap.createBitmap(item_w * (show_item + 1),
				(int) reportsheight, Bitmap.Config.ARGB_4444); // 设置位图的宽高
		third_bip = Bitmap.createBitmap(item_w * (show_item + 1),
				(int) reportsheight, Bitmap.Config.ARGB_4444); // 设置位图的宽高
		fourth_bip = Bitmap.createBitmap(item_w * (show_item + 1),
				(int) reportsheight, Bitmap.Config.ARGB_4444); // 设置位图的宽高
		// 自定义画布
		Canvas firstcanvas = new Canvas(first_bip);
		Canvas secondcanvas = new Canvas(second_bip);
		Canvas thirdcanvas = new Canvas(third_bip);
		Canvas fourthcanvas = new Canvas(fourth_bip);
		// 创建画笔
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.bg));
		// With a stroke as wide as a row, each vertical line fills a full column in the background
		// color.
		paint.setStrokeWidth(item_w);
		// 画竖线
		int i = 0;
		// Vertical bars are drawn only in an hour view, where two useable neighbouring minutes
		// have different "max_pos" values; the bar is placed on the border between the two rows.
		for (i = 0; i < list.size() - 1; i++) {
			if(list.get(i).get("useable").equals("true") && list.get(i + 1).get("useable").equals("true")){
				// The ranges share their ends, so a segment at index 15, 30 or 45 is drawn on both
				// neighbouring strips, which lie over the same place on screen.
				if (i <= show_item) {
					if (!list.get(i).get("max_pos")
							.equals(list.get(i + 1).get("max_pos"))
							&& list.get(i).get("level").equals("hour")) {
						firstcanvas.drawLine(item_w * i + item_w, 0, item_w
								* i + item_w, (int) reportsheight, paint);
					}
				}
				if (i >= show_item && i <= show_item * 2) {
					if (!list.get(i).get("max_pos")
							.equals(list.get(i + 1).get("max_pos"))
							&& list.get(i).get("level").equals("hour")) {
						secondcanvas.drawLine(item_w * (i - show_item) + item_w, 0,
								item_w * (i - show_item) + item_w,
								(int) reportsheight, paint);
					}
				}
				if (i >= show_item * 2 && i <= show_item * 3) {
					if (!list.get(i).get("max_pos")
							.equals(list.get(i + 1).get("max_pos"))
							&& list.get(i).get("level").equals("hour")) {
						thirdcanvas.drawLine(item_w * (i - show_item * 2) + item_w,
								0, item_w * (i - show_item * 2) + item_w,
								(int) reportsheight, paint);
					}
				}
				if (i >= show_item * 3) {
					if (!list.get(i).get("max_pos")
							.equals(list.get(i + 1).get("max_pos"))
							&& list.get(i).get("level").equals("hour")) {
						fourthcanvas.drawLine(item_w * (i - show_item * 3)
								+ item_w, 0, item_w * (i - show_item * 3)
								+ item_w, (int) reportsheight, paint);
					}
				}
			}
		}
		// In histogram mode the min and max lines use the transparent color, so only diagram mode
		// shows them.
		paint.setStrokeWidth(2);
		if(mode.equals("diagram")){
			paint.setColor(getResources().getColor(R.color.minpoint));
		}else if(mode.equals("histogram")){
			paint.setColor(getResources().getColor(R.color.transparent));
		}
		// 画最小值
		for (i = 0; i < list.size() - 1; i++) {
			// A segment is drawn only when both rows are useable, so a missing or unusable row
			// breaks the line on both sides.
			if(list.get(i).get("useable").equals("true") && list.get(i + 1).get("useable").equals("true")){
				if (i <= show_item) {
					// The position is turned into a pixel y by subtracting it from reportsheight
					// and rounding with DecimalFormat("0"): 735 - 238.875 = 496.125 gives 496.
					int StratY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i).get("min_pos"))));
					int StopY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i + 1).get("min_pos"))));
					// x runs from half a row into row i to half a row into row i + 1; with item_w
					// 150 and i 2, from 375 to 525.
					firstcanvas.drawLine(item_w * i + item_w / 2, StratY, item_w
							* i + item_w / 2 + item_w, StopY, paint);
				}
				if (i >= show_item && i <= show_item * 2) {
					int StratY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i).get("min_pos"))));
					int StopY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i + 1).get("min_pos"))));
					secondcanvas.drawLine(
							item_w * (i - show_item) + item_w / 2, StratY,
							item_w * (i - show_item) + item_w / 2 + item_w,
							StopY, paint);
				}
				if (i >= show_item * 2 && i <= show_item * 3) {
					int StratY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i).get("min_pos"))));
					int StopY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i + 1).get("min_pos"))));
					thirdcanvas.drawLine(
							item_w * (i - show_item * 2) + item_w / 2, StratY,
							item_w * (i - show_item * 2) + item_w / 2 + item_w,
							StopY, paint);
				}
				if (i >= show_item * 3) {
					int StratY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i).get("min_pos"))));
					int StopY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i + 1).get("min_pos"))));
					fourthcanvas.drawLine(item_w * (i - show_item * 3) + item_w
							/ 2, StratY, item_w * (i - show_item * 3) + item_w
							/ 2 + item_w, StopY, paint);
				}
			}
		}
		if(mode.equals("diagram")){
			paint.setColor(getResources().getColor(R.color.maxpoint));
		}else if(mode.equals("histogram")){
			paint.setColor(getResources().getColor(R.color.transparent));
		}
		// 画最大值
		for (i = 0; i < list.size() - 1; i++) {
			// Same loop as the minimum line, reading "max_pos" instead.
			if(list.get(i).get("useable").equals("true") && list.get(i + 1).get("useable").equals("true")){
				if (i <= show_item) {
					int StratY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i).get("max_pos"))));
					int StopY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i + 1).get("max_pos"))));
					firstcanvas.drawLine(item_w * i + item_w / 2, StratY, item_w
							* i + item_w / 2 + item_w, StopY, paint);
				}
				if (i >= show_item && i <= show_item * 2) {
					int StratY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i).get("max_pos"))));
					int StopY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i + 1).get("max_pos"))));
					secondcanvas.drawLine(
							item_w * (i - show_item) + item_w / 2, StratY,
							item_w * (i - show_item) + item_w / 2 + item_w,
							StopY, paint);
				}
				if (i >= show_item * 2 && i <= show_item * 3) {
					int StratY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i).get("max_pos"))));
					int StopY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i + 1).get("max_pos"))));
					thirdcanvas.drawLine(
							item_w * (i - show_item * 2) + item_w / 2, StratY,
							item_w * (i - show_item * 2) + item_w / 2 + item_w,
							StopY, paint);
				}
				if (i >= show_item * 3) {
					int StratY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i).get("max_pos"))));
					int StopY = Integer.parseInt(new DecimalFormat("0")
							.format(reportsheight
									- (Double) (list.get(i + 1).get("max_pos"))));
					fourthcanvas.drawLine(item_w * (i - show_item * 3) + item_w
							/ 2, StratY, item_w * (i - show_item * 3) + item_w
							/ 2 + item_w, StopY, paint);
				}
			}
		}
		paint.setColor(getResources().getColor(R.color.avglinecolor));
		paint.setStrokeWidth(2);
		// 画平均值
		int StratY = Integer.parseInt(new DecimalFormat("0").format(reportsheight
				- (Double) list.get(0).get("avg_pos")));
		// Every row carries the same "avg_pos", so the first row gives the height of the one
		// horizontal line across the overlay; the list always has at least 12 rows when built by a
		// Calculate method.
		avgcanvas1.drawLine(0, StratY, phonewidth, StratY, paint);
		// The new bitmaps become the view backgrounds, replacing the recycled ones.
		Drawable first_daw = new BitmapDrawable(getResources(), first_bip);
		Drawable second_daw = new BitmapDrawable(getResources(), second_bip);
		Drawable third_daw = new BitmapDrawable(getResources(), third_bip);
		Drawable foruth_daw = new BitmapDrawable(getResources(), fourth_bip);
		Drawable daw1 = new BitmapDrawable(getResources(), avg_bip1);
		first_bg.setBackground(first_daw);
		second_bg.setBackground(second_daw);
		third_bg.setBackground(third_daw);
		fourth_bg.setBackground(foruth_daw);
		avg_bg1.setBackground(daw1);
	}

	/**
	 * Shared current position as [year, month 1-12, day, hour]; static, and written both by
	 * instance code and by getFormatDate.
	 */
	private static int[] times;

	/**
	 * Handles all clickable views and the dialog's OK button. The arrow buttons move times by one
	 * unit of the current level through a Calendar, which turns overflow into the next or previous
	 * month, day or hour, and then request the same level again.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			// No reply has set a level yet, so there is nothing to step through.
			if (type == null) {
				break;
			}
			Calendar cal = Calendar.getInstance();
			// The base date is set first so a level outside the four leaves times unchanged; it is
			// then resent at the same level.
			cal.set(times[0], times[1] - 1, times[2], times[3], 0);
			if (type.equals("year")) {
				cal.set(times[0] - 1, times[1] - 1, times[2], times[3], 0);
			} else if (type.equals("month")) {
				// Sets the first of the previous month, then clamps the day to that month's
				// length. Going left from the 31st of March gives the 28th or 29th of February
				// instead of rolling over into March.
				cal.set(times[0], times[1] - 2, 1, times[3], 0);
				cal.set(Calendar.DAY_OF_MONTH, Math.min(times[2], cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
			} else if (type.equals("day")) {
				// Day 0 or hour -1 is accepted by the default lenient Calendar and becomes the
				// last day of the previous month or hour 23 of the previous day.
				cal.set(times[0], times[1] - 1, times[2] - 1, times[3], 0);
			} else if (type.equals("hour")) {
				cal.set(times[0], times[1] - 1, times[2], times[3] - 1, 0);
			}
			times[0] = cal.get(Calendar.YEAR);
			times[1] = cal.get(Calendar.MONTH) + 1;
			times[2] = cal.get(Calendar.DAY_OF_MONTH);
			times[3] = cal.get(Calendar.HOUR_OF_DAY);
			sendrepotr(times, type);
			break;
		case R.id.right:
			if (type == null) {
				break;
			}
			Calendar c = Calendar.getInstance();
			c.set(times[0], times[1] - 1, times[2], times[3], 0);
			if (type.equals("year")) {
				c.set(times[0] + 1, times[1] - 1, times[2], times[3], 0);
			} else if (type.equals("month")) {
				// times[1] is 1-based while Calendar months count from 0, so passing it unchanged
				// selects the next month; the day is clamped as on the left.
				c.set(times[0], times[1], 1, times[3], 0);
				c.set(Calendar.DAY_OF_MONTH, Math.min(times[2], c.getActualMaximum(Calendar.DAY_OF_MONTH)));
			} else if (type.equals("day")) {
				c.set(times[0], times[1] - 1, times[2] + 1, times[3], 0);
			} else if (type.equals("hour")) {
				c.set(times[0], times[1] - 1, times[2], times[3] + 1, 0);
			}
			times[0] = c.get(Calendar.YEAR);
			times[1] = c.get(Calendar.MONTH) + 1;
			times[2] = c.get(Calendar.DAY_OF_MONTH);
			times[3] = c.get(Calendar.HOUR_OF_DAY);
			sendrepotr(times, type);
			break;
		// Switches between portrait with the window flags cleared and landscape with full screen
		// and no layout limits; the layout is rebuilt in onConfigurationChanged.
		case R.id.fullscreen:
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				fullscreen
						.setBackgroundResource(R.drawable.sensor_chart_fullscreen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				WindowManager.LayoutParams flp = this.getWindow()
						.getAttributes();
				flp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				this.getWindow().setAttributes(flp);
				getWindow()
						.clearFlags(
								android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				fullscreen.setBackgroundResource(R.drawable.sensor_chart_reset);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				WindowManager.LayoutParams lp = this.getWindow().getAttributes();
				lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				this.getWindow().setAttributes(lp);
				this.getWindow()
						.addFlags(
								android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.help:
			Intent intent = new Intent(this,HelpDetailActivity.class);
			intent.putExtra("question_id", 6);
			startActivity(intent);
			break;
		case R.id.land_avg:
		case R.id.rl_avg:
			// INVISIBLE keeps the average strip's layout space. show_avg carries
			// the state across onConfigurationChanged.
			if (avg_bg1.getVisibility() == View.INVISIBLE) {
				avg_bg1.setVisibility(View.VISIBLE);
				show_avg = true;
			} else if (avg_bg1.getVisibility() == View.VISIBLE) {
				avg_bg1.setVisibility(View.INVISIBLE);
				show_avg = false;
			}
			break;
		case R.id.land_max:
		case R.id.rl_max:
			// Selects three rows before the extreme so that rows before it stay visible; values
			// under 3 select the first row.
			if(maxitem >=3){
				listView.setSelection(maxitem-3);
			}else{
				listView.setSelection(0);
			}
			break;
		case R.id.land_min:
		case R.id.rl_min:
			if(minitem >=3){
				listView.setSelection(minitem-3);
			}else{
				listView.setSelection(0);
			}
			break;
		case R.id.date:
			// The picker opens at the position currently shown.
			calendar.set(times[0], times[1] - 1, times[2], times[3], 0);
			TimepickerDialog();
			break;
		case R.id.post:
			// Toggles the chart style, saves it for the user and copies it into every row so the
			// adapter and drawline use it.
			if (mode.equals("diagram")) {
				post.setBackgroundResource(R.drawable.sensor_chart_discount);
				mode = "histogram";
			} else {
				post.setBackgroundResource(R.drawable.sensor_chart_column);
				mode = "diagram";
			}
			setmode(mode);
			// Before the first reply there is no list: the mode is kept for it.
			if (list == null || list.isEmpty()) {
				break;
			}
			for (int i = 0; i < list.size(); i++) {
				list.get(i).put("showtype", mode);
			}
			drawline(list);
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_ok:
			// Sets the "safetoexit" flag, clears saved login data when the dialog was for a login
			// elsewhere, then opens LoginActivity and closes every activity in the manager.
			this.gssetting.edit().putBoolean("safetoexit", true)
					.commit();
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

		}
	}

	/**
	 * Builds the date picker. On OK it takes the level and date chosen in the dialog;
	 * getFormatDate also copies that date into times before the request is sent. show runs before
	 * setType and setDate, so both values are set on a dialog already showing.
	 */
	private void TimepickerDialog() {
		timePickWheelDialog = new TimePickDialog.Builder(this)
				.setPositiveButton(getString(R.string.button_ok),
						new View.OnClickListener() {
							public void onClick(View v) {
								// This local hides the field; the field type changes only when the
								// reply reaches onMessage.
								String type = timePickWheelDialog.gettype();
								Calendar c = timePickWheelDialog
										.getSetCalendar();
								date.setText(getFormatDate(c, type));
								timePickWheelDialog.dismiss();
								sendrepotr(times, type);
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.create();
		timePickWheelDialog.show();
		timePickWheelDialog.setType(type);
		timePickWheelDialog.setDate(calendar);
	}

	/**
	 * Writes the chosen date into the shared times and returns the date label for the level.
	 * Calendar months count from 0, so the stored and printed month is one higher. An unknown
	 * level returns an empty string but still updates times.
	 */
	private static String getFormatDate(Calendar c, String type) {
		String str_date = "";
		String parten = "00";
		DecimalFormat decimal = new DecimalFormat(parten);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		times[0] = year;
		times[1] = month + 1;
		times[2] = day;
		times[3] = hour;
		if (type.equals("year")) {
			str_date = String.valueOf(year) + CurveActivity.str_year;
		} else if (type.equals("month")) {
			str_date = String.valueOf(year) + CurveActivity.str_year
					+ decimal.format(month + 1) + CurveActivity.str_month;
		} else if (type.equals("day")) {
			str_date = String.valueOf(year) + CurveActivity.str_year
					+ decimal.format(month + 1) + CurveActivity.str_month
					+ decimal.format(day) + CurveActivity.str_day;
		} else if (type.equals("hour")) {
			str_date = String.valueOf(year) + CurveActivity.str_year
					+ decimal.format(month + 1) + CurveActivity.str_month
					+ decimal.format(day) + CurveActivity.str_day
					+ decimal.format(hour) + CurveActivity.str_hour;
		}
		return str_date;
	}

	/**
	 * First request of the screen: the date text is set from the R.string.SimpleDateFormat
	 * pattern, and times from android.text.format.Time, whose month counts from 0. The day reply
	 * then replaces the date text.
	 */
	private void setContent() {
		SimpleDateFormat sdf = new SimpleDateFormat(this.getText(
				R.string.SimpleDateFormat).toString(), Locale.getDefault());
		date.setText(sdf.format(new Date()));
		Time t = new Time();
		t.setToNow();
		times[0] = t.year;
		times[1] = t.month + 1;
		times[2] = t.monthDay;
		times[3] = t.hour;
		sendrepotr(times, "day");
	}

	/**
	 * Builds an IotReport for the given level and starts IotService with it. The command id set
	 * here comes back as the msgid that onMessage uses to choose the level. An unknown level
	 * leaves the method unset and the command id empty.
	 */
	private void sendrepotr(int[] reportstime, String type) {
		String commandid = "";
		IotReport report = new IotReport();
		report.setDtp(device.getType());
		report.setDid(device.getDevid());
		report.setAtp(unit.getType());
		report.setAid(unit.getMid());
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.report");
		iotService.putExtra("jid", jid);
		// Begin and end year are the same, so a request never spans years.
		report.setBy(reportstime[0]);
		report.setEy(reportstime[0]);
		report.setInterval(1);
		report.setGetdatalist("0");
		report.setGetstatminute("1");
		// A day runs from hour 0 to hour 23 of the given date, with hour statistics.
		if (type.equals("day")) {
			report.setMethod("day");
			report.setBm(reportstime[1]);
			report.setBd(reportstime[2]);
			report.setBh(0);
			report.setBn(0);
			report.setEm(reportstime[1]);
			report.setEd(reportstime[2]);
			report.setEh(23);
			report.setEn(0);
			report.setGetstathour("1");
			commandid = "report_day";
		} else if (type.equals("month")) {
			report.setMethod("month");
			report.setBm(reportstime[1]);
			report.setBd(1);
			report.setBh(0);
			report.setBn(0);
			report.setEm(reportstime[1]);
			report.setEd(1);
			report.setEh(23);
			report.setEn(0);
			report.setGetstatday("1");
			commandid = "report_month";
		} else if (type.equals("year")) {
			report.setMethod("month");
			report.setBm(1);
			report.setBd(1);
			report.setBh(0);
			report.setBn(0);
			report.setEm(12);
			report.setEd(1);
			report.setEh(23);
			report.setEn(0);
			report.setGetstatday("0");
			commandid = "report_year";
		} else if (type.equals("hour")) {
			report.setMethod("hour");
			report.setBm(reportstime[1]);
			report.setBd(reportstime[2]);
			report.setBh(reportstime[3]);
			report.setBn(0);
			report.setEm(reportstime[1]);
			report.setEd(reportstime[2]);
			report.setEh(reportstime[3]);
			report.setEn(59);
			commandid = "report_hour";
		}
		iotService.putExtra("commandid", commandid);
		iotService.putExtra("report", report);
		startService(iotService);
	}

	/**
	 * Fills the summary texts and derives maxitem and minitem from the times of the extremes. Each
	 * level's date pattern has one space before the field that names a row, so after split(" ")
	 * the second part starts with that field; this depends on the str_ resources containing no
	 * space. The level is accepted both as a command id and as a plain level name, because
	 * onConfigurationChanged passes type.
	 */
	private void setvalues(String str) {
		SimpleDateFormat sdf = null;
		if (reportresult != null) {
			// 最大值时间
			if (str.equals("report_year")
					|| str.equals("year")) {
				sdf = new SimpleDateFormat("yyyy" + str_year + " MM" + str_month
						+ "dd" + str_day + "HH" + str_hour + "mm"
						+ str_minute, Locale.getDefault());
			} else if (str.equals("report_month")
					|| str.equals("month")) {
				sdf = new SimpleDateFormat("yyyy" + str_year + "MM" + str_month
						+ " dd" + str_day + "HH" + str_hour + "mm"
						+ str_minute, Locale.getDefault());
			} else if (str.equals("report_day")
					|| str.equals("day")) {
				sdf = new SimpleDateFormat("yyyy" + str_year + "MM" + str_month
						+ "dd" + str_day + " HH" + str_hour + "mm"
						+ str_minute, Locale.getDefault());
			} else if (str.equals("report_hour")
					|| str.equals("hour")) {
				sdf = new SimpleDateFormat("yyyy" + str_year + "MM" + str_month
						+ "dd" + str_day + "HH" + str_hour + " mm"
						+ str_minute, Locale.getDefault());
			}
			int max_t = Integer.parseInt(reportresult.getMax_t());
			// The times are in seconds; the long literal keeps the product exact, where int
			// arithmetic would overflow above 2147483 seconds.
			String[] maxtimes = sdf.format(new Date(max_t * 1000L))
					.split(" ");
			int min_t = Integer.parseInt(reportresult.getMin_t());
			String[] mintimes = sdf.format(new Date(min_t * 1000L))
					.split(" ");
			// The part after the space goes under max and min; the part before it goes under the
			// average.
			max_time.setText(maxtimes[1]);
			min_time.setText(mintimes[1]);
			avg_time.setText(maxtimes[0]);
			avg_value.setText(reportresult.getAvg() + metric);
			landavg.setText(reportresult.getAvg() + metric);
			max_value.setText(reportresult.getMax() + metric);
			landmax.setText(reportresult.getMax() + metric);
			min_value.setText(reportresult.getMin() + metric);
			landmin.setText(reportresult.getMin() + metric);
			// Reads the first two digits of the second part: for a day report "14" becomes 14, the
			// index of that hour's row.
			maxitem = Integer.parseInt(maxtimes[1].substring(0, 2));
			minitem = Integer.parseInt(mintimes[1].substring(0, 2));
		} else {
			// Without a result every summary shows "--", and the extreme rows fall back to 1, or
			// to 0 for an hour view.
			max_time.setText("--");
			min_time.setText("--");
			avg_time.setText("--");
			avg_value.setText("--");
			max_value.setText("--");
			min_value.setText("--");
			landavg.setText("--");
			landmin.setText("--");
			landmax.setText("--");
			if (str.equals("report_year")
					|| str.equals("year")) {
				maxitem = 1;
				minitem = 1;
			} else if (str.equals("report_month")
					|| str.equals("month")) {
				maxitem = 1;
				minitem = 1;
			} else if (str.equals("report_day")
					|| str.equals("day")) {
				maxitem = 1;
				minitem = 1;
			} else if (str.equals("report_hour")
					|| str.equals("hour")) {
				maxitem = 0;
				minitem = 0;
			}
		}
	}

	/**
	 * Title and bottom bar heights in pixels; Landscape sets title_h to 0 and Portrait restores
	 * it.
	 */
	private int title_h, bottomh;

	/**
	 * Rebuilds the screen after a rotation without a new request: a fresh layout and views, screen
	 * sizes for the new orientation, a new adapter over the same list, and a redraw from the
	 * stored lists of the current level. The chart style icon and the average overlay's visibility
	 * are restored last.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 检查屏幕方向
		super.onConfigurationChanged(newConfig);
		// The old view objects are replaced here, so every field that pointed at a view is
		// refreshed by InitViews.
		setContentView(R.layout.curve);// 切换布局文件
		InitViews();
		mManager.initSkins();
		getMmetric(unit);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			phoneheight = base_appInfo.getLan_phoneh();
			phonewidth = base_appInfo.getLan_phonew();
			Landscape();
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			phoneheight = base_appInfo.getPhoneh();
			phonewidth = base_appInfo.getPhonew();
			Portrait();
		}
		if (list == null) {
			list = new ArrayList<HashMap<String, Object>>();
		}
		// The new ListView needs its own adapter; the Calculate call below then finds one and only
		// notifies it.
		adapter = new CurveAdapter(getApplicationContext(), list);
		listView.setAdapter(adapter);
		if (type != null) {
			// Recomputes maxitem and minitem from the stored result before the rows are flagged
			// again.
			setvalues(type);
		}
		String parten = "00";
		DecimalFormat decimal = new DecimalFormat(parten);
		if ("year".equals(type)) {
			if (monthList.size() <= 0) {
				nocontent.setVisibility(View.VISIBLE);
			} else {
				nocontent.setVisibility(View.GONE);
			}
			CalculateYear(monthList, reportresult);
			bottom_txt.setText(str_month);
			top_txt.setText(str_month);
			date.setText(String.valueOf(times[0]) + CurveActivity.str_year);
		} else if ("month".equals(type)) {
			if (dayList.size() <= 0) {
				nocontent.setVisibility(View.VISIBLE);
			} else {
				nocontent.setVisibility(View.GONE);
			}
			bottom_txt.setText(str_day);
			top_txt.setText(str_day);
			// An empty month view needs the year and month of the last reply, as in onMessage.
			int year = report.getBy();
			int month = report.getBm();
			CalculateMonth(dayList, reportresult, year, month);
			date.setText(String.valueOf(times[0]) + CurveActivity.str_year
					+ decimal.format(times[1]) + CurveActivity.str_month);
		} else if ("day".equals(type)) {
			if (hourList.size() <= 0) {
				nocontent.setVisibility(View.VISIBLE);
			} else {
				nocontent.setVisibility(View.GONE);
			}
			bottom_txt.setText(str_hour);
			top_txt.setText(str_hour);
			CalculateDay(hourList, reportresult);
			date.setText(String.valueOf(times[0]) + CurveActivity.str_year
					+ decimal.format(times[1]) + CurveActivity.str_month
					+ decimal.format(times[2]) + CurveActivity.str_day);
		} else if ("hour".equals(type)) {
			if (minuteList.size() <= 0) {
				nocontent.setVisibility(View.VISIBLE);
			} else {
				nocontent.setVisibility(View.GONE);
			}
			bottom_txt.setText(str_minute);
			top_txt.setText(str_minute);
			CalculateHour(minuteList, reportresult);
			date.setText(String.valueOf(times[0]) + CurveActivity.str_year
					+ decimal.format(times[1]) + CurveActivity.str_month
					+ decimal.format(times[2]) + CurveActivity.str_day
					+ decimal.format(times[3])
					+ CurveActivity.str_hour);
		}
		// The Calculate methods have drawn already; this draws again once the orientation's name
		// label is set.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!list.isEmpty())
				drawline(list);
			landname.setText(unit.getName());
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (!list.isEmpty())
				drawline(list);
			childname.setText(unit.getName());
		}
		if (mode.equals("histogram")) {
			post.setBackgroundResource(R.drawable.sensor_chart_discount);
		} else if (mode.equals("diagram")) {
			post.setBackgroundResource(R.drawable.sensor_chart_column);
		}
		// show_avg holds the overlay state across the rebuild, because the new view starts with
		// the visibility of the layout.
		if (show_avg) {
			avg_bg1.setVisibility(View.VISIBLE);
		} else {
			avg_bg1.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Stops a pending single-tap runnable so it cannot send a request after the activity is gone,
	 * and unregisters the receiver. times is static, so setting it to null here is why the next
	 * onCreate allocates it again.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		if (receiver != null) {
			this.localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		if (monthList != null)
			monthList = null;
		if (dayList != null)
			dayList = null;
		if (hourList != null)
			hourList = null;
		if (minuteList != null)
			minuteList = null;
		if (list != null)
			list = null;
		if (times != null)
			times = null;
		super.onDestroy();
	}

	/**
	 * Sets the value suffix and the three summary labels. Types 4, 5 and 13 have their own label
	 * sets, and 13 also replaces the suffix with a string resource. Other types keep the unit's
	 * value suffix, or an empty one if it is null. Without a unit the suffix is empty and the
	 * labels read as no content.
	 */
	private void getMmetric(Unit unit) {
		if (unit != null) {
			metric = unit.getUnitvalue();
			if (unit.getType() == 4) {
				avg_txt.setText(R.string.avg_temprature);
				max_txt.setText(R.string.max_temprature);
				min_txt.setText(R.string.min_temprature);
			} else if (unit.getType() == 5) {
				avg_txt.setText(R.string.avg_humidity);
				max_txt.setText(R.string.max_humidity);
				min_txt.setText(R.string.min_humidity);
			} else if (unit.getType() == 13) {
				metric = this.getText(R.string.windtext).toString();
				avg_txt.setText(R.string.avg_wind);
				max_txt.setText(R.string.max_wind);
				min_txt.setText(R.string.min_wind);
			} else {
				if (metric == null) {
					metric = "";
				}
				avg_txt.setText(R.string.avg_value);
				max_txt.setText(R.string.max_value);
				min_txt.setText(R.string.min_value);
			}
		} else {
			metric = "";
			avg_txt.setText(R.string.nocontent);
			max_txt.setText(R.string.nocontent);
			min_txt.setText(R.string.nocontent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the chart style of the logged-in user as reportstyle 0 or 1, the values onCreate reads
	 * back; any other mode writes an empty update.
	 */
	private void setmode(String mode) {
		ContentValues values = new ContentValues();
		if (mode.equals("diagram")) {
			values.put("reportstyle", 0);
		} else if (mode.equals("histogram")) {
			values.put("reportstyle", 1);
		}
		DataSupport.updateAll(User.class, values, "username=?", base_appInfo.getUsername());
		values.clear();
	}

	private CustomDialog customdialog;
	/**
	 * Created with the activity on the main thread, so the runnable runs there and can update
	 * views.
	 */
	Handler handler = new Handler();
	/**
	 * Single-tap action that moves one level down. It writes the tapped row's scale into the
	 * matching part of times and requests the finer level: a month row in a year view sets the
	 * month, a day row sets the day and an hour row sets the hour. In an hour view it only shows
	 * the lowest-level message.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (type.equals("day")) {
				times[3] = item;
				sendrepotr(times, "hour");
			} else if (type.equals("month")) {
				times[2] = item;
				sendrepotr(times, "day");
			} else if (type.equals("year")) {
				times[1] = item;
				sendrepotr(times, "month");
			} else if (type.equals("hour")) {
				GSUtil.showToast(getApplicationContext(), null, R.string.isbottom, 2, 0);
			}
		}
	};

}

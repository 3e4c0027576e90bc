/*
 * Edits the weekly time periods of the alarm guard held in an IotState and sends the changed days
 * to IotService. onCreate reads the intent to choose between editing one existing period (given by
 * the time, f, week and item extras) and adding a new one, then copies each of the seven days'
 * periods into string maps in weektimes. The user picks begin and end times in a wheel dialog and
 * toggles days; for a day that already holds three periods, a popup asks which one to replace, and
 * these choices sit in selectTime, temp and replacetimes until the finish button builds a new
 * Iotalarmguard from them. Delete sends the edited day without the period at item. Results and
 * session messages come back as local broadcasts handled in onMessage, which closes the screen
 * with result 101 on success, or restores the switch and reports a missing permission on code -5.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.DialogTimesAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.DeleteDialog;
import cn.fennenia.iot.widgets.SwitchButton;
import cn.fennenia.iot.widgets.TimePickWheelDialog;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotState;
import cn.fennenia.iot.xmpp.IotStateTime;
import cn.fennenia.iot.xmpp.IotW1;
import cn.fennenia.iot.xmpp.IotW2;
import cn.fennenia.iot.xmpp.IotW3;
import cn.fennenia.iot.xmpp.IotW4;
import cn.fennenia.iot.xmpp.IotW5;
import cn.fennenia.iot.xmpp.IotW6;
import cn.fennenia.iot.xmpp.IotW7;
import cn.fennenia.iot.xmpp.Iotalarmguard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for the day rows, the time labels, the buttons and the session dialog's
 * OK button, as well as for the on/off switch and, through MessageReceiver, for the broadcasts
 * passed to onMessage.
 */
public class CustomTimesActivity extends BaseActivity implements View.OnClickListener, IBroadcastHandler, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Ten density-independent pixels converted to screen pixels in onCreate, then applied as
	 * padding to the popup's action button once a row has been picked.
	 */
	private int padding;
	/**
	 * timePickWheelDialog is rebuilt on each time-label click and read back by its own OK handler;
	 * deletedialog and customdialog are kept in fields so that onMessage and the OK branch of
	 * onClick can dismiss them later.
	 */
	private TimePickWheelDialog timePickWheelDialog;
	private DeleteDialog deletedialog;
	private CustomDialog customdialog;
	/**
	 * Shown while a finish request is built and sent; each place here that dismisses it also sets
	 * it back to null, so the null checks tell whether one is open.
	 */
	private CustomProgressDialog progerss;

	private TextView back , finish, begin_time, over_time,popup_title;
	private Button delete;
	private ImageView img_mon, img_tue, img_wed, img_thu, img_fri, img_sat, img_sun;
	private RelativeLayout rl_mon, rl_tue, rl_wed, rl_thu,rl_fri,rl_sat,rl_sun;

	/**
	 * Only hour and minute matter: they seed the wheel dialog with the time shown on the begin
	 * label (bcalendar) or the end label (ocalendar).
	 */
	private Calendar bcalendar = Calendar.getInstance();
	private Calendar ocalendar = Calendar.getInstance();

	private MessageReceiver receiver;
	/**
	 * Parcelled state from the intent; its alarm guard is the source of every existing period.
	 * When the extra is missing, alarm stays null and finish sends nothing.
	 */
	private IotState state;
	
	private Iotalarmguard alarm;
	private SwitchButton switchbtn;
	/**
	 * counter_st keeps the switch's starting position (100 on, 0 off, -1 never set) so that a -5
	 * result can put it back; item is the edited period's index within its day, or -1 when adding;
	 * day is the day whose replacement popup is open and is read by the popup listeners; sb_state
	 * is the flag written into the new period; week is the edited day, 0 Monday to 6 Sunday, or
	 * -1.
	 */
	private int counter_st=-1,item,day,sb_state,week;
	/**
	 * Per-day copies of the loaded periods, one map per period with the keys time (unpadded, such
	 * as 8:5-17:30), f (text 1 or 0) and ischeck (true only for the row picked in the replacement
	 * popup).
	 */
	private List<HashMap<String, String>> w1times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w2times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w3times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w4times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w5times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w6times = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> w7times = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Replacements confirmed in the popup: each map holds the day index under day and the index of
	 * the period to drop under pos. Deselecting a day removes that day's first entry from this
	 * list.
	 */
	List<HashMap<String, Integer>> temp = new ArrayList<HashMap<String, Integer>>();
	
	/**
	 * The seven lists above in day order. Only gettimelist fills it, so it stays empty when the
	 * intent carried no state.
	 */
	private List<List<HashMap<String, String>>> weektimes=new ArrayList<List<HashMap<String,String>>>();

	private PopupWindow window;
	private Button action;
	private ListView list;
	private DialogTimesAdapter  timesAdapter;
	/**
	 * selectTime marks which days receive the new period, index 0 Monday to 6 Sunday; replacetimes
	 * holds, per day, the rebuilt IotW1 to IotW7 object made from a temp entry, or null when the
	 * period is simply appended.
	 */
	boolean [] selectTime=new boolean[7];
	Object[] replacetimes = new Object[7]; 
	
	boolean sel_begine = true,sel_over = true;
	private HashMap<String, String> sel_time;
	/**
	 * Order matters here: the views must exist before setelect and the edit branch use them, and
	 * initViews attaches the switch listener before setChecked is called below. The receiver is
	 * registered last and released in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.layout_customtime);
		super.onCreate(savedInstanceState);
		initViews();
		Intent intent=getIntent();
		String f = intent.getStringExtra("f");
		String time = intent.getStringExtra("time");
		state = intent.getParcelableExtra("state");
		// Index of the edited period inside its day; -1 means a new period, which makes finish
		// take the add branch.
		item=intent.getIntExtra("item", -1);
		int sel_day=intent.getIntExtra("sel_day", -1);
		// A caller may preselect one day; -1 leaves every day unselected.
		setelect(sel_day);
		if(item!=-1)
		{
			sel_begine=false;
			sel_over=false;
		}
		//修改时间
		if(f!=null&&time!=null)
		{
			// The edited day stays selected, and since its row ignores clicks it cannot be
			// deselected; its check mark gets the disabled drawable below.
			week=intent.getIntExtra("week", -1);
			selectTime[week]=true;
			// time arrives as begin-end with colon-separated hour and minute; for example
			// 8:5-17:30 gives SH 8, SM 5, EH 17, EM 30, and the begin label shows 08 and 05. The
			// labels must be zero-padded because finish and the label clicks read the first two
			// characters of each half.
			String[] times=time.split("-");
			String[] stime=times[0].split(":");
			String[] etime=times[1].split(":");
			int SH=Integer.parseInt(stime[0]);
			int SM=Integer.parseInt(stime[1]);
			int EH=Integer.parseInt(etime[0]);
			int EM=Integer.parseInt(etime[1]);
				begin_time.setText((SH<10?"0"+SH:SH)+getString(R.string.string_hour)+" - "+(SM<10?"0"+SM:SM)+getString(R.string.string_minute));
				over_time.setText((EH<10?"0"+EH:EH)+getString(R.string.string_hour)+" - "+(EM<10?"0"+EM:EM)+getString(R.string.string_minute));
				// counter_st records the starting switch position so that a permission failure in
				// onMessage can restore it.
				if(f.equals("1"))
				{
					switchbtn.setChecked(true);
					counter_st = 100;
				}else
				{
					switchbtn.setChecked(false);
					counter_st = 0;
				}
				if(week==0)
				{
					img_mon.setBackgroundResource(R.drawable.global_check_disable);
					img_mon.setVisibility(View.VISIBLE);
				}else if(week==1)
				{
					img_tue.setBackgroundResource(R.drawable.global_check_disable);
					img_tue.setVisibility(View.VISIBLE);
				}else if (week==2)
				{
					img_wed.setBackgroundResource(R.drawable.global_check_disable);
					img_wed.setVisibility(View.VISIBLE);
				}else if (week==3)
				{
					img_thu.setBackgroundResource(R.drawable.global_check_disable);
					img_thu.setVisibility(View.VISIBLE);
				}else if (week==4)
				{
					img_fri.setBackgroundResource(R.drawable.global_check_disable);
					img_fri.setVisibility(View.VISIBLE);
				}else if (week==5)
				{
					img_sat.setBackgroundResource(R.drawable.global_check_disable);
					img_sat.setVisibility(View.VISIBLE);
				}else if (week==6)
				{
					img_sun.setBackgroundResource(R.drawable.global_check_disable);
					img_sun.setVisibility(View.VISIBLE);
				}
		//新增时间
		}else
		{
			// A new period defaults to the whole day, 00:00 to 23:59, switched on, and has no
			// delete button because nothing exists yet to remove.
			counter_st = 100;
			week = -1;
			begin_time.setText("00" + getString(R.string.string_hour) + " - " + "00" + getString(R.string.string_minute));
			over_time.setText(23 + getString(R.string.string_hour) + " - " + 59 + getString(R.string.string_minute));
			switchbtn.setChecked(true);
			delete.setVisibility(View.GONE);
		}
		// Without a state extra, alarm stays null and weektimes stays empty, the day rows never
		// open the replacement popup, and finish sends nothing.
		if(state!=null)
		{
			alarm=state.getAlarmguard();
			gettimelist();
		}
		
		// Every registered action reaches onMessage through the receiver, but only the result and
		// sso actions are acted on there.
		padding=GSUtil.dip2px(this, 10);
		receiver = new MessageReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.state");
		filter.addAction("cn.fennenia.iot.result");
		filter.addAction("cn.fennenia.iot.sso");
		localBroadcastManager.registerReceiver(receiver, filter);
	}


	/**
	 * Binds the day rows, labels, buttons and switch, routes all their clicks to onClick, and lets
	 * the switch report to onCheckedChanged.
	 */
	private void initViews()
	{
		img_mon = (ImageView) findViewById(R.id.img_mon);
		img_tue = (ImageView) findViewById(R.id.img_tue);
		img_wed = (ImageView) findViewById(R.id.img_wed);
		img_thu = (ImageView) findViewById(R.id.img_thu);
		img_fri = (ImageView) findViewById(R.id.img_fri);
		img_sat = (ImageView) findViewById(R.id.img_sat);
		img_sun = (ImageView) findViewById(R.id.img_sun);

		rl_mon = (RelativeLayout) findViewById(R.id.rl_mon);
		rl_tue = (RelativeLayout) findViewById(R.id.rl_tue);
		rl_wed = (RelativeLayout) findViewById(R.id.rl_wed);
		rl_thu = (RelativeLayout) findViewById(R.id.rl_thu);
		rl_fri = (RelativeLayout) findViewById(R.id.rl_fri);
		rl_sat = (RelativeLayout) findViewById(R.id.rl_sat);
		rl_sun = (RelativeLayout) findViewById(R.id.rl_sun);

		begin_time = (TextView) findViewById(R.id.begin);
		over_time = (TextView) findViewById(R.id.over);
		back = (TextView) findViewById(R.id.back);
		finish = (TextView) findViewById(R.id.finish);
		delete=(Button) findViewById(R.id.delete_times);
		switchbtn = (SwitchButton) findViewById(R.id.custom_switch);
		
		rl_mon.setOnClickListener(this);
		rl_tue.setOnClickListener(this);
		rl_wed.setOnClickListener(this);
		rl_thu.setOnClickListener(this);
		rl_fri.setOnClickListener(this);
		rl_sat.setOnClickListener(this);
		rl_sun.setOnClickListener(this);
		back.setOnClickListener(this);
		finish.setOnClickListener(this);
		begin_time.setOnClickListener(this);
		over_time.setOnClickListener(this);
		delete.setOnClickListener(this);
		switchbtn.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Converts each day W1 to W7 of alarm into display maps and appends the seven lists to
	 * weektimes, so that index 0 holds W1. The time string is built without padding (8 and 5 give
	 * 8:5), and finish later splits it on - and : when it rebuilds a day. Call it only once, since
	 * weektimes is appended to and never cleared.
	 */
	private void gettimelist(){
		for (int i = 0; i < alarm.getW1().statetimes().size(); i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW1().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW1().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW1().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW1().statetimes().get(i).getEm());
			map.put("time", bh + ":" + bm + "-" + eh + ":" + em);
			// f is stored as text 1 when the period's flag equals 1, and as 0 for any other value.
			if (alarm.getW1().statetimes().get(i).getF() == 1)
			{
				map.put("f", "1");
			} else
			{
				map.put("f", "0");
			}
			// Every row starts unpicked; the popup's item click then sets exactly one row to true.
			map.put("ischeck", "false");
			w1times.add(map);
		}
		
		for (int i = 0; i < alarm.getW2().statetimes().size(); i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW2().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW2().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW2().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW2().statetimes().get(i).getEm());
			map.put("time", bh + ":" + bm + "-" + eh + ":" + em);
			if (alarm.getW2().statetimes().get(i).getF() == 1)
			{
				map.put("f", "1");
			} else
			{
				map.put("f", "0");
			}
			map.put("ischeck", "false");
			w2times.add(map);
		}
		
		for (int i = 0; i < alarm.getW3().statetimes().size(); i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW3().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW3().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW3().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW3().statetimes().get(i).getEm());
			map.put("time", bh + ":" + bm + "-" + eh + ":" + em);
			if (alarm.getW3().statetimes().get(i).getF() == 1)
			{
				map.put("f", "1");
			} else
			{
				map.put("f", "0");
			}
			map.put("ischeck", "false");
			w3times.add(map);
		}
		
		for (int i = 0; i < alarm.getW4().statetimes().size(); i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW4().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW4().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW4().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW4().statetimes().get(i).getEm());
			map.put("time", bh + ":" + bm + "-" + eh + ":" + em);
			if (alarm.getW4().statetimes().get(i).getF() == 1)
			{
				map.put("f", "1");
			} else
			{
				map.put("f", "0");
			}
			map.put("ischeck", "false");
			w4times.add(map);
		}
		
		for (int i = 0; i < alarm.getW5().statetimes().size(); i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW5().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW5().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW5().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW5().statetimes().get(i).getEm());
			map.put("time", bh + ":" + bm + "-" + eh + ":" + em);
			if (alarm.getW5().statetimes().get(i).getF() == 1)
			{
				map.put("f", "1");
			} else
			{
				map.put("f", "0");
			}
			map.put("ischeck", "false");
			w5times.add(map);
		}
		
		for (int i = 0; i < alarm.getW6().statetimes().size(); i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW6().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW6().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW6().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW6().statetimes().get(i).getEm());
			map.put("time", bh + ":" + bm + "-" + eh + ":" + em);
			if (alarm.getW6().statetimes().get(i).getF() == 1)
			{
				map.put("f", "1");
			} else
			{
				map.put("f", "0");
			}
			map.put("ischeck", "false");
			w6times.add(map);
		}
		
		for (int i = 0; i < alarm.getW7().statetimes().size(); i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			String bh = String.valueOf(alarm.getW7().statetimes().get(i).getBh());
			String bm = String.valueOf(alarm.getW7().statetimes().get(i).getBm());
			String eh = String.valueOf(alarm.getW7().statetimes().get(i).getEh());
			String em = String.valueOf(alarm.getW7().statetimes().get(i).getEm());
			map.put("time", bh + ":" + bm + "-" + eh + ":" + em);
			if (alarm.getW7().statetimes().get(i).getF() == 1)
			{
				map.put("f", "1");
			} else
			{
				map.put("f", "0");
			}
			map.put("ischeck", "false");
			w7times.add(map);
		}
		
		// This order fixes the mapping of weektimes indices to days that replacetime, the popup
		// listeners and finish all rely on.
		weektimes.add(w1times);
		weektimes.add(w2times);
		weektimes.add(w3times);
		weektimes.add(w4times);
		weektimes.add(w5times);
		weektimes.add(w6times);
		weektimes.add(w7times);
		
	}

	/**
	 * Dispatches every click on this screen, including the session dialog's OK button, which
	 * arrives here because that dialog is given this activity as its listener.
	 */
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
		case R.id.back:
			finish();
			break;
		// 完成
		case R.id.finish:
			// Without a connection nothing is built and only a toast is shown.
			if(GSUtil.isConnectingToInternet(this)){
			boolean has_selecttime=false;
			progerss = CustomProgressDialog.createDialog(this);
			progerss.setMessage(R.string.adding);
			progerss.setCancelable(true);
			progerss.setCanceledOnTouchOutside(true);
			progerss.show();
			Iotalarmguard alarmguard=new Iotalarmguard();
			// Both labels read HH, the hour text, a spaced dash, then MM and the minute text;
			// splitting on the spaced dash and taking the first two characters of each half gives
			// the numbers. For example, a begin label starting with 07 and showing 30 after the
			// dash yields Bh 7 and Bm 30.
			String[] BT = begin_time.getText().toString().split(" - ");
			String[] ET = over_time.getText().toString().split(" - ");
			IotState mstate=new IotState();
			IotStateTime ST=new IotStateTime();
			ST.setBh(Integer.parseInt(BT[0].substring(0, 2)));
			ST.setBm(Integer.parseInt(BT[1].substring(0, 2)));
			ST.setEh(Integer.parseInt(ET[0].substring(0, 2)));
			ST.setEm(Integer.parseInt(ET[1].substring(0, 2)));
			// The flag comes from sb_state, which only onCheckedChanged writes.
			ST.setF(sb_state);
			// For each confirmed replacement the day is rebuilt from weektimes: every period
			// except the one at pos, then the new period ST, keeping the day's ad value. Example:
			// periods A, B, C with pos 1 become A, C, ST. The rebuilt object goes to replacetimes
			// so that the selection loops below use it instead of appending.
			if(temp.size()>0)
			{
				
				// One fresh object per day; only the days named in temp are filled and stored in
				// replacetimes.
				IotW1 w1=new IotW1();
				IotW2 w2=new IotW2();
				IotW3 w3=new IotW3();
				IotW4 w4=new IotW4();
				IotW5 w5=new IotW5();
				IotW6 w6=new IotW6();
				IotW7 w7=new IotW7();
				
				for(int i=0;i<temp.size();i++)
				{
					int re_day=temp.get(i).get("day");
					int re_pos=temp.get(i).get("pos");
					for(int j=0;j<weektimes.get(re_day).size();j++)
					{
						IotStateTime stateTime=new IotStateTime();
						// Periods are parsed back from the unpadded display string, so 8:5-17:30
						// gives 8, 5, 17 and 30, with the flag taken from the stored f text.
						if(re_pos!=j)
						{
							String[] time=weektimes.get(re_day).get(j).get("time").split("-");
							String[] stime=time[0].split(":");	
							String[] etime=time[1].split(":");
							stateTime.setBh(Integer.parseInt(stime[0]));
							stateTime.setBm(Integer.parseInt(stime[1]));
							stateTime.setEh(Integer.parseInt(etime[0]));
							stateTime.setEm(Integer.parseInt(etime[1]));
							stateTime.setF(Integer.parseInt(weektimes.get(re_day).get(j).get("f")));
							if(re_day==0)
							{
								w1.addTime(stateTime);
							}else if(re_day==1)
							{
								w2.addTime(stateTime);
							}else if(re_day==2)
							{
								w3.addTime(stateTime);
							}else if(re_day==3)
							{
								w4.addTime(stateTime);
							}else if(re_day==4)
							{
								w5.addTime(stateTime);
							}else if(re_day==5)
							{
								w6.addTime(stateTime);
							}else if(re_day==6)
							{
								w7.addTime(stateTime);
							}
						}
					}
					// The new period goes last, after the kept ones.
					if(re_day==0)
					{
						w1.addTime(ST);
						w1.set_ad(alarm.getW1().get_ad());
						replacetimes[0]=w1;
					}else if(re_day==1)
					{
						w2.addTime(ST);
						w2.set_ad(alarm.getW2().get_ad());
						replacetimes[1]=w2;
					}else if(re_day==2)
					{
						w3.addTime(ST);
						w3.set_ad(alarm.getW3().get_ad());
						replacetimes[2]=w3;
					}else if(re_day==3)
					{
						w4.addTime(ST);
						w4.set_ad(alarm.getW4().get_ad());
						replacetimes[3]=w4;
					}else if(re_day==4)
					{
						w5.addTime(ST);
						w5.set_ad(alarm.getW5().get_ad());
						replacetimes[4]=w5;
					}else if(re_day==5)
					{
						w6.addTime(ST);
						w6.set_ad(alarm.getW6().get_ad());
						replacetimes[5]=w6;
					}else if(re_day==6)
					{
						w7.addTime(ST);
						w7.set_ad(alarm.getW7().get_ad());
						replacetimes[6]=w7;
					}
				}
			}
			
			// Both branches only set days on alarmguard; any day not set stays as a new
			// Iotalarmguard holds it.
			if(alarm!=null)
			{
				//修改时间
				if(item!=-1)
				{
					// The edited day is rebuilt from alarm rather than weektimes: every period
					// except the one at item, then ST at the end. With periods A, B, C and item 0,
					// the day becomes B, C, ST, so the edited period moves to the last place.
					if(week==0)
					{
						IotW1 w1=new IotW1();
						w1.set_ad(alarm.getW1().get_ad());
						for (int i = 0; i < alarm.getW1().statetimes().size(); i++)
						{
							if(i!=item)
							{
								w1.addTime(alarm.getW1().statetimes().get(i));
							}
						}
						w1.addTime(ST);
						alarmguard.setW1(w1);
						
					}else if(week==1)
					{
						IotW2 w2=new IotW2();
						w2.set_ad(alarm.getW2().get_ad());
						for (int i = 0; i < alarm.getW2().statetimes().size(); i++)
						{
							if(i!=item)
							{
								w2.addTime(alarm.getW2().statetimes().get(i));
							}
						}
						w2.addTime(ST);
						alarmguard.setW2(w2);
						
					}else if(week==2)
					{
						IotW3 w3=new IotW3();
						w3.set_ad(alarm.getW3().get_ad());
						for (int i = 0; i < alarm.getW3().statetimes().size(); i++)
						{
							if(i!=item)
							{
								w3.addTime(alarm.getW3().statetimes().get(i));
							}
						}
						w3.addTime(ST);
						alarmguard.setW3(w3);
						
					}else if(week==3)
					{
						IotW4 w4=new IotW4();
						w4.set_ad(alarm.getW4().get_ad());
						for (int i = 0; i < alarm.getW4().statetimes().size(); i++)
						{
							if(i!=item)
							{
								w4.addTime(alarm.getW4().statetimes().get(i));
							}
						}
						w4.addTime(ST);
						alarmguard.setW4(w4);
						
					}else if(week==4)
					{
						IotW5 w5=new IotW5();
						w5.set_ad(alarm.getW5().get_ad());
						for (int i = 0; i < alarm.getW5().statetimes().size(); i++)
						{
							if(i!=item)
							{
								w5.addTime(alarm.getW5().statetimes().get(i));
							}
						}
						w5.addTime(ST);
						alarmguard.setW5(w5);
						
					}else if(week==5)
					{
						IotW6 w6=new IotW6();
						w6.set_ad(alarm.getW6().get_ad());
						for (int i = 0; i < alarm.getW6().statetimes().size(); i++)
						{
							if(i!=item)
							{
								w6.addTime(alarm.getW6().statetimes().get(i));
							}
						}
						w6.addTime(ST);
						alarmguard.setW6(w6);
						
					}else if(week==6)
					{
						IotW7 w7=new IotW7();
						w7.set_ad(alarm.getW7().get_ad());
						for (int i = 0; i < alarm.getW7().statetimes().size(); i++)
						{
							if(i!=item)
							{
								w7.addTime(alarm.getW7().statetimes().get(i));
							}
						}
						w7.addTime(ST);
						alarmguard.setW7(w7);
						
					}
					// The other selected days then receive the period; the week != i tests stop
					// the edited day from being rebuilt a second time. When the screen was opened
					// with the time and f extras, onCreate marked selectTime[week], so
					// has_selecttime becomes true here even when no other day is chosen.
					for (int i = 0; i < selectTime.length; i++)
					{
						if(selectTime[i])
						{
							has_selecttime=true;
						if(i==0&&week!=i)
						{
							IotW1 w1;
							// A day with a chosen replacement uses its rebuilt object. Otherwise
							// the period is appended to a copy of the day object taken from the
							// loaded alarm, and that copy is sent.
							if(replacetimes[i]!=null)
							{
								w1 = (IotW1) replacetimes[i];
							}else
							{
								w1=new IotW1();
								w1.set_ad(alarm.getW1().get_ad());
								for (IotStateTime t : alarm.getW1().statetimes()) w1.addTime(t);
								w1.addTime(ST);
							}
							alarmguard.setW1(w1);
						}else if(i==1&&week!=i)
						{
							IotW2 w2;
							if(replacetimes[i]!=null)
							{
								 w2=(IotW2) replacetimes[i];
							}else
							{
								 w2=new IotW2();
								 w2.set_ad(alarm.getW2().get_ad());
								 for (IotStateTime t : alarm.getW2().statetimes()) w2.addTime(t);
								 w2.addTime(ST);
							}
							alarmguard.setW2(w2);
						}else if(i==2&&week!=i)
						{
							IotW3 w3;
							if(replacetimes[i]!=null)
							{
								 w3=(IotW3) replacetimes[i];
							}else
							{
								 w3=new IotW3();
								 w3.set_ad(alarm.getW3().get_ad());
								 for (IotStateTime t : alarm.getW3().statetimes()) w3.addTime(t);
								 w3.addTime(ST);
							}
							alarmguard.setW3(w3);
						}else if(i==3&&week!=i)
						{
							IotW4 w4;
							if(replacetimes[i]!=null)
							{
								w4 = (IotW4) replacetimes[i];
							}else
							{
								w4=new IotW4();
								w4.set_ad(alarm.getW4().get_ad());
								for (IotStateTime t : alarm.getW4().statetimes()) w4.addTime(t);
								w4.addTime(ST);
							}
							alarmguard.setW4(w4);
						}else if(i==4&&week!=i)
						{
							IotW5 w5;
							if(replacetimes[i]!=null)
							{
								w5 = (IotW5) replacetimes[i];
							}else
							{
								w5=new IotW5();
								w5.set_ad(alarm.getW5().get_ad());
								for (IotStateTime t : alarm.getW5().statetimes()) w5.addTime(t);
								w5.addTime(ST);
							}
							alarmguard.setW5(w5);
						}else if(i==5&&week!=i)
						{
							IotW6 w6;
							if(replacetimes[i]!=null)
							{
								 w6=(IotW6) replacetimes[i];
							}else
							{
								 w6=new IotW6();
								 w6.set_ad(alarm.getW6().get_ad());
								 for (IotStateTime t : alarm.getW6().statetimes()) w6.addTime(t);
								 w6.addTime(ST);
							}
							alarmguard.setW6(w6);
						}else if(i==6&&week!=i)
						{
							IotW7 w7;
							if(replacetimes[i]!=null)
							{
								 w7=(IotW7) replacetimes[i];
							}else
							{
								 w7=new IotW7();
								 w7.set_ad(alarm.getW7().get_ad());
								 for (IotStateTime t : alarm.getW7().statetimes()) w7.addTime(t);
								 w7.addTime(ST);
							}
							alarmguard.setW7(w7);
						}
						
					}//if
					}//循环
					
					
				//新增时间
				}else
				{
					// New period: every selected day gets it, either through its rebuilt
					// replacement or by appending to a copy of the loaded day.
					for (int i = 0; i < selectTime.length; i++)
					{
						if(selectTime[i])
						{
							// has_selecttime stays false only when no day is selected, which leads
							// to the toast below instead of a request.
							has_selecttime=true;
						if(i==0)
						{
							IotW1 w1;
							if(replacetimes[i]!=null)
							{
								 w1=(IotW1) replacetimes[i];
							}else
							{
								 w1=new IotW1();
								 w1.set_ad(alarm.getW1().get_ad());
								 for (IotStateTime t : alarm.getW1().statetimes()) w1.addTime(t);
								 w1.addTime(ST);
							}
							alarmguard.setW1(w1);
						}else if(i==1)
						{
							IotW2 w2;
							if(replacetimes[i]!=null)
							{
								w2 = (IotW2) replacetimes[i];
							}else
							{
								w2=new IotW2();
								w2.set_ad(alarm.getW2().get_ad());
								for (IotStateTime t : alarm.getW2().statetimes()) w2.addTime(t);
								w2.addTime(ST);
							}
							alarmguard.setW2(w2);
						}else if(i==2)
						{
							IotW3 w3;
							if(replacetimes[i]!=null)
							{
								w3 = (IotW3) replacetimes[i];
							}else
							{
								w3=new IotW3();
								w3.set_ad(alarm.getW3().get_ad());
								for (IotStateTime t : alarm.getW3().statetimes()) w3.addTime(t);
								w3.addTime(ST);
							}							
							alarmguard.setW3(w3);
						}else if(i==3)
						{
							IotW4 w4;
							if(replacetimes[i]!=null)
							{
								w4 = (IotW4) replacetimes[i];
							}else
							{
								w4=new IotW4();
								w4.set_ad(alarm.getW4().get_ad());
								for (IotStateTime t : alarm.getW4().statetimes()) w4.addTime(t);
								w4.addTime(ST);
							}
							alarmguard.setW4(w4);
						}else if(i==4)
						{
							IotW5 w5;
							if(replacetimes[i]!=null)
							{
								w5=(IotW5) replacetimes[i];
							}else
							{
								w5=new IotW5();
								w5.set_ad(alarm.getW5().get_ad());
								for (IotStateTime t : alarm.getW5().statetimes()) w5.addTime(t);
								w5.addTime(ST);
							}
							alarmguard.setW5(w5);
						}else if(i==5)
						{
							IotW6 w6;
							if(replacetimes[i]!=null)
							{
								w6=(IotW6) replacetimes[i];
							}else
							{
								w6=new IotW6();
								w6.set_ad(alarm.getW6().get_ad());
								for (IotStateTime t : alarm.getW6().statetimes()) w6.addTime(t);
								w6.addTime(ST);
							}					
							alarmguard.setW6(w6);
						}else if(i==6)
						{
							IotW7 w7;
							if(replacetimes[i]!=null)
							{
								w7=(IotW7) replacetimes[i];
							}else
							{
								w7=new IotW7();
								w7.set_ad(alarm.getW7().get_ad());
								for (IotStateTime t : alarm.getW7().statetimes()) w7.addTime(t);
								w7.addTime(ST);
							}
							alarmguard.setW7(w7);
						}
					}
					}
				}
				
				// A request is sent only when at least one day was selected; otherwise the
				// progress dialog is closed and the user is asked to choose days.
				if(has_selecttime)
				{
				// These are the same field values the delete handler uses, so the two requests
				// differ only in the alarm guard they carry.
				mstate.setAlarmguard(alarmguard);
				mstate.setBoard(-999);
				mstate.setMobile(-999);
				mstate.setEvents(-999);
				mstate.setStartTime(-999L);
				sendstate(mstate);
				}
				else {
					if (progerss != null)
					{
						progerss.dismiss();
						progerss = null;
					}
					GSUtil.showToast(getApplicationContext(), null, R.string.select_applytime, 2, 0);
				}
			
			}else if (progerss != null)
			{
				// Reached when no alarm was loaded: the dialog just closes and nothing is sent.
				progerss.dismiss();
				progerss = null;
			}
			}else{
				GSUtil.showToast(this, null, R.string.check_internet, 2, 0);
			}
			break;
		// Button of the session dialog opened on "cn.fennenia.iot.sso". It returns to login and clears
		// all activities. Login info is moved only when the message is "logged in elsewhere".
		case R.id.btn_ok:
			// commit() writes the flag synchronously, before LoginActivity starts and every
			// activity is removed.
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if (customdialog.getMessage() == R.string.loggedinother)
			{
				GSUtil.moveLoginInfo(base_appInfo.getUsername());
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		// The picker is seeded from the current label so it opens at the shown time; the date
		// fields of the calendar are set to 0 and are not used.
		case R.id.begin:
			String[] begins = begin_time.getText().toString().split(" - ");
			bcalendar.set(0, 0, 0, Integer.parseInt(begins[0].substring(0, 2)), Integer.parseInt(begins[1].substring(0, 2)));
			TimepickerDialog(v.getId());
			break;
		case R.id.over:
			String[] overs = over_time.getText().toString().split(" - ");
			ocalendar.set(0, 0, 0, Integer.parseInt(overs[0].substring(0, 2)), Integer.parseInt(overs[1].substring(0, 2)));
			TimepickerDialog(v.getId());
			break;
		// 周一
		case R.id.rl_mon:
			// Rows ignore clicks for the edited day. A day that already holds three periods turns
			// red and opens the replacement popup; any other day just turns green. Deselecting
			// clears the day's flag and drops its first temp entry, so its replacement is no
			// longer applied.
			if (week != 0)
			{
				if (img_mon.getVisibility() == View.GONE)
				{
					if(alarm!=null&&alarm.getW1().statetimes().size()==3){
						rl_mon.setBackgroundColor(getResources().getColor(R.color.week_bg_red));
						day=0;
						replacetime(v,day);
						}else{
						rl_mon.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
						}
					img_mon.setVisibility(View.VISIBLE);
					selectTime[0]=true;
					} else {
					rl_mon.setBackgroundColor(getResources().getColor(R.color.White));
					img_mon.setVisibility(View.GONE);
					selectTime[0]=false;
					// Only the first matching entry is removed, then the loop stops.
					for (int i = 0; i < temp.size(); i++)
					{
						if(temp.get(i).get("day").intValue()==0)
						{
							temp.remove(i);
							break;
						}
					}
				} 
			}

			break;
		// 周二
		case R.id.rl_tue:
			if (week != 1)
			{
				if (img_tue.getVisibility() == View.GONE)
				{
					if(alarm!=null&&alarm.getW2().statetimes().size()==3){
						rl_tue.setBackgroundColor(getResources().getColor(R.color.week_bg_red));
						day=1;
						replacetime(v,day);
						}else{
						rl_tue.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
						}
					img_tue.setVisibility(View.VISIBLE);
					selectTime[1]=true;
				} else {
					rl_tue.setBackgroundColor(getResources().getColor(R.color.White));
					img_tue.setVisibility(View.GONE);
					selectTime[1]=false;
					for (int i = 0; i < temp.size(); i++)
					{
						if(temp.get(i).get("day").intValue()==1)
						{
							temp.remove(i);
							break;
						}
					}
				}
			}
			break;
		// 周三
		case R.id.rl_wed:
			if (week != 2)
			{
				if (img_wed.getVisibility() == View.GONE)
				{
					if(alarm!=null&&alarm.getW3().statetimes().size()==3){
						rl_wed.setBackgroundColor(getResources().getColor(R.color.week_bg_red));
						day=2;
						replacetime(v,day);
						}else{
						rl_wed.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
						}
					img_wed.setVisibility(View.VISIBLE);
					selectTime[2]=true;
				} else {
					rl_wed.setBackgroundColor(getResources().getColor(R.color.White));
					img_wed.setVisibility(View.GONE);
					selectTime[2]=false;
					for (int i = 0; i < temp.size(); i++)
					{
						if(temp.get(i).get("day").intValue()==2)
						{
							temp.remove(i);
							break;
						}
					}
				}
			}
			
				break;
		// 周四
		case R.id.rl_thu:
			if (week != 3)
			{
				if (img_thu.getVisibility() == View.GONE)
				{
					if(alarm!=null&&alarm.getW4().statetimes().size()==3){
						rl_thu.setBackgroundColor(getResources().getColor(R.color.week_bg_red));
						day=3;
						replacetime(v,day);
						}else{
						rl_thu.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
						}
					img_thu.setVisibility(View.VISIBLE);
					selectTime[3]=true;
				} else {
					rl_thu.setBackgroundColor(getResources().getColor(R.color.White));
					img_thu.setVisibility(View.GONE);
					selectTime[3]=false;
					for (int i = 0; i < temp.size(); i++)
					{
						if(temp.get(i).get("day").intValue()==3)
						{
							temp.remove(i);
							break;
						}
					}
				}
			}
			
				break;
		// 周五
		case R.id.rl_fri:
			if (week != 4)
			{
				if (img_fri.getVisibility() == View.GONE)
				{
					if(alarm!=null&&alarm.getW5().statetimes().size()==3){
						rl_fri.setBackgroundColor(getResources().getColor(R.color.week_bg_red));
						day=4;
						replacetime(v,day);
						}else{
						rl_fri.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
						}
					img_fri.setVisibility(View.VISIBLE);
					selectTime[4]=true;
				} else {
					rl_fri.setBackgroundColor(getResources().getColor(R.color.White));
					img_fri.setVisibility(View.GONE);
					selectTime[4]=false;
					for (int i = 0; i < temp.size(); i++)
					{
						if(temp.get(i).get("day").intValue()==4)
						{
							temp.remove(i);
							break;
						}
					}
				}
			}
			
				break;
		// 周六
		case R.id.rl_sat:
			if (week != 5)
			{
				if (img_sat.getVisibility() == View.GONE)
				{
					if(alarm!=null&&alarm.getW6().statetimes().size()==3){
						rl_sat.setBackgroundColor(getResources().getColor(R.color.week_bg_red));
						day=5;
						replacetime(v,day);
						}else{
						rl_sat.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
						}
					img_sat.setVisibility(View.VISIBLE);
					selectTime[5]=true;
				} else
				{
					rl_sat.setBackgroundColor(getResources().getColor(R.color.White));
					img_sat.setVisibility(View.GONE);
					selectTime[5]=false;
					for (int i = 0; i < temp.size(); i++)
					{
						if(temp.get(i).get("day").intValue()==5)
						{
							temp.remove(i);
							break;
						}
					}
				}
			}
			
				break;
		// 周日
		case R.id.rl_sun:
			if (week != 6)
			{
				if (img_sun.getVisibility() == View.GONE)
				{
					if(alarm!=null&&alarm.getW7().statetimes().size()==3){
						rl_sun.setBackgroundColor(getResources().getColor(R.color.week_bg_red));
						day=6;
						replacetime(v,day);
						}else{
						rl_sun.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
						}
					img_sun.setVisibility(View.VISIBLE);
					selectTime[6]=true;
				} else {
					rl_sun.setBackgroundColor(getResources().getColor(R.color.White));
					img_sun.setVisibility(View.GONE);
					selectTime[6]=false;
					for (int i = 0; i < temp.size(); i++)
					{
						if(temp.get(i).get("day").intValue()==6)
						{
							temp.remove(i);
							break;
						}
					}
				}
			}
			
				break;
			// Delete first asks for confirmation; OnDialogClick does the removal and the sending.
			case R.id.delete_times:
				deletedialog = new DeleteDialog(this, OnDialogClick, R.string.delete_dialog_msg);
				deletedialog.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
		}
	}
	
	
	//替换时间
	private void replacetime(View parent,final int day)
	{
		// Opens a focusable popup that lists the periods of day from weektimes so the user can
		// pick one to replace. Each call overwrites the shared fields action, list, timesAdapter
		// and window, which OnClick and itemClick use together with the field day set by the
		// caller.
		LayoutInflater layout = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = layout.inflate(R.layout.customtimedialog, null);
		action = (Button) v.findViewById(R.id.action);
		popup_title=(TextView) v.findViewById(R.id.popup_title);
		popup_title.setText(R.string.selecttoreplace);
		list=(ListView) v.findViewById(R.id.list);
		timesAdapter=new DialogTimesAdapter(this, weektimes.get(day));
		list.setAdapter(timesAdapter); 
		// Full width and content height; because it is focusable, the popup takes input away from
		// the screen below.
		window = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.showAtLocation(parent, Gravity.CENTER_VERTICAL,0,0);
		// An ARGB color with alpha 0xb0 and black RGB, so the screen behind the popup is dimmed.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		window.setBackgroundDrawable(dw);
		list.setOnItemClickListener(itemClick);
		action.setOnClickListener(OnClick);
		
		// A touch released above the top of the R.id.parent view counts as cancel: the popup
		// closes, every row is unpicked, and the day is deselected and turned white. The handler
		// returns true in every case, so every touch is consumed.
		v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
			int height=	v.findViewById(R.id.parent).getTop();
			int y=(int) event.getY();
				
			if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(y<height)
					{
						window.dismiss();
						for (int i = 0; i < weektimes.get(day).size(); i++)
						{
							weektimes.get(day).get(i).put("ischeck", "false");
						}
						timesAdapter.notifyDataSetChanged();
						// selectTime is cleared so that finish ignores the day; temp needs no
						// change because no row was confirmed.
						selectTime[day]=false;
						if (day == 0)
						{
							rl_mon.setBackgroundColor(getResources().getColor(R.color.White));
							img_mon.setVisibility(View.GONE);
						} else if (day == 1)
						{
							rl_tue.setBackgroundColor(getResources().getColor(R.color.White));
							img_tue.setVisibility(View.GONE);
						} else if (day == 2)
						{
							rl_wed.setBackgroundColor(getResources().getColor(R.color.White));
							img_wed.setVisibility(View.GONE);
						} else if (day == 3)
						{
							rl_thu.setBackgroundColor(getResources().getColor(R.color.White));
							img_thu.setVisibility(View.GONE);
						} else if (day == 4)
						{
							rl_fri.setBackgroundColor(getResources().getColor(R.color.White));
							img_fri.setVisibility(View.GONE);
						} else if (day == 5)
						{
							rl_sat.setBackgroundColor(getResources().getColor(R.color.White));
							img_sat.setVisibility(View.GONE);
						} else if (day == 6)
						{
							rl_sun.setBackgroundColor(getResources().getColor(R.color.White));
							img_sun.setVisibility(View.GONE);
						}
					}
					return true;
				}
				return true;
			}
		});
	}
	
	//事件
	private View.OnClickListener OnClick = new View.OnClickListener()
	{
		
		// Action button of the popup. When its text equals R.string.sure, which itemClick sets,
		// the first picked row of day is added to temp as day and pos; any other text cancels by
		// deselecting the day and resetting its row. At most one temp entry is added per confirm
		// because the loop stops at the first picked row.
		@Override
		public void onClick(View v)
		{
			if(action.getText().toString().equals(getResources().getText(R.string.sure)))
			{
				for (int i = 0; i < weektimes.get(day).size(); i++)
				{
					if(weektimes.get(day).get(i).get("ischeck")=="true")
					{
						HashMap<String, Integer> map=new HashMap<String, Integer>();
						map.put("day", day);
						map.put("pos", i);
						temp.add(map);
						break;
					}
				}
				window.dismiss();
			}else
			{
				selectTime[day]=false;
				if (day == 0)
				{
					rl_mon.setBackgroundColor(getResources().getColor(R.color.White));
					img_mon.setVisibility(View.GONE);
				} else if (day == 1)
				{
					rl_tue.setBackgroundColor(getResources().getColor(R.color.White));
					img_tue.setVisibility(View.GONE);
				} else if (day == 2)
				{
					rl_wed.setBackgroundColor(getResources().getColor(R.color.White));
					img_wed.setVisibility(View.GONE);
				} else if (day == 3)
				{
					rl_thu.setBackgroundColor(getResources().getColor(R.color.White));
					img_thu.setVisibility(View.GONE);
				} else if (day == 4)
				{
					rl_fri.setBackgroundColor(getResources().getColor(R.color.White));
					img_fri.setVisibility(View.GONE);
				} else if (day == 5)
				{
					rl_sat.setBackgroundColor(getResources().getColor(R.color.White));
					img_sat.setVisibility(View.GONE);
				} else if (day == 6)
				{
					rl_sun.setBackgroundColor(getResources().getColor(R.color.White));
					img_sun.setVisibility(View.GONE);
				}
				window.dismiss();
			}	
		}
	};
	
	//list监听
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener()
	{
		// Keeps exactly one row picked: it clears every ischeck flag of the day, sets the tapped
		// row, redraws, and turns the action button into the confirm button with the blue selector
		// and padding.
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
				for (int i = 0; i < weektimes.get(day).size(); i++)
				{
					weektimes.get(day).get(i).put("ischeck", "false");
				}
				// arg2 is the tapped position, which matches the index in weektimes because the
				// adapter was given that same list.
				weektimes.get(day).get(arg2).put("ischeck", "true");
				timesAdapter.notifyDataSetChanged();
				action.setText(R.string.sure);
				action.setBackgroundResource(R.drawable.selector_btn_blue);
				action.setPadding(padding, padding, padding, padding);
		}
	};
	
	/**
	 * Confirm handler of the delete dialog. It copies the edited day's periods, removes the one at
	 * index item (an int, so List.remove drops by position), and sends the day with its ad value.
	 * Example: periods A, B, C with item 1 are sent as A, C. On success, onMessage dismisses the
	 * dialog and finishes.
	 */
	private View.OnClickListener OnDialogClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Iotalarmguard alm = new Iotalarmguard();
			IotState state = new IotState();
			List<IotStateTime> timeList = new ArrayList<IotStateTime>();
			if (week == 0)
			{
				List<IotStateTime> statetimeList =alarm.getW1().statetimes();
				timeList.addAll(statetimeList);
				timeList.remove(item);
				IotW1 iotw1 = new IotW1();
				iotw1.set_ad(alarm.getW1().get_ad());
				for (int i = 0; i < timeList.size(); i++)
				{
					iotw1.addTime(timeList.get(i));
				}
				alm.setW1(iotw1);

			} else if (week == 1)
			{
				List<IotStateTime> statetimeList =alarm.getW2().statetimes();
				timeList.addAll(statetimeList);
				timeList.remove(item);
				IotW2 iotw2 = new IotW2();
				iotw2.set_ad(alarm.getW2().get_ad());
				for (int i = 0; i < timeList.size(); i++)
				{
					iotw2.addTime(timeList.get(i));
				}
				alm.setW2(iotw2);
			} else if (week == 2)
			{
				List<IotStateTime> statetimeList =alarm.getW3().statetimes();
				timeList.addAll(statetimeList);
				timeList.remove(item);
				IotW3 iotw3 = new IotW3();
				iotw3.set_ad(alarm.getW3().get_ad());
				for (int i = 0; i < timeList.size(); i++)
				{
					iotw3.addTime(timeList.get(i));
				}
				alm.setW3(iotw3);
			} else if (week == 3)
			{
				List<IotStateTime> statetimeList =alarm.getW4().statetimes();
				timeList.addAll(statetimeList);
				timeList.remove(item);
				IotW4 iotw4 = new IotW4();
				iotw4.set_ad(alarm.getW4().get_ad());
				for (int i = 0; i < timeList.size(); i++)
				{
					iotw4.addTime(timeList.get(i));
				}
				alm.setW4(iotw4);
			} else if (week == 4)
			{
				List<IotStateTime> statetimeList =alarm.getW5().statetimes();
				timeList.addAll(statetimeList);
				timeList.remove(item);
				IotW5 iotw5 = new IotW5();
				iotw5.set_ad(alarm.getW5().get_ad());
				for (int i = 0; i < timeList.size(); i++)
				{
					iotw5.addTime(timeList.get(i));
				}
				alm.setW5(iotw5);
			} else if (week == 5)
			{
				List<IotStateTime> statetimeList =alarm.getW6().statetimes();
				timeList.addAll(statetimeList);
				timeList.remove(item);
				IotW6 iotw6 = new IotW6();
				iotw6.set_ad(alarm.getW6().get_ad());
				for (int i = 0; i < timeList.size(); i++)
				{
					iotw6.addTime(timeList.get(i));
				}
				alm.setW6(iotw6);
			} else if (week == 6)
			{
				List<IotStateTime> statetimeList=alarm.getW7().statetimes();
				timeList.addAll(statetimeList);
				timeList.remove(item);
				IotW7 iotw7 = new IotW7();
				iotw7.set_ad(alarm.getW7().get_ad());
				for (int i = 0; i < timeList.size(); i++)
				{
					iotw7.addTime(timeList.get(i));
				}
				alm.setW7(iotw7);
			}
			timeList.clear();
			state.setAlarmguard(alm);
			state.setBoard(-999);
			state.setMobile(-999);
			state.setEvents(-999);
			state.setStartTime(-999L);
			sendstate(state);

		}
	};

	//时间控件
	private void TimepickerDialog(final int id)
	{
		// Shows a wheel dialog for either label, chosen by view id. On OK the chosen hour and
		// minute are read as strings from the map returned by getSetCalendar, stored in the
		// matching calendar, and written back zero-padded, so 9 and 5 show as 09 and 05. After
		// show, the wheels are set from the calendar that onClick seeded.
		timePickWheelDialog = new TimePickWheelDialog.Builder(this).setPositiveButton(getString(R.string.button_ok), new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				sel_time = timePickWheelDialog.getSetCalendar();
				int H = Integer.valueOf(sel_time.get("hour"));
				int M = Integer.valueOf(sel_time.get("minute"));
				if (id == R.id.begin)
				{
					bcalendar.set(0, 0, 0, H, M);
					sel_begine = false;
					begin_time.setText((H < 10 ? "0" + H : H) + getString(R.string.string_hour) + " - " + (M < 10 ? "0" + M : M) + getString(R.string.string_minute));
				} else if (id == R.id.over)
				{
					ocalendar.set(0, 0, 0, H, M);
					sel_over = false;
					over_time.setText((H < 10 ? "0" + H : H) + getString(R.string.string_hour) + " - " + (M < 10 ? "0" + M : M) + getString(R.string.string_minute));
				}
				timePickWheelDialog.dismiss();

			}
		}).setTitle(getString(R.string.select_time)).setNegativeButton(getString(R.string.cancel), null).create();
		timePickWheelDialog.show();
		if (id == R.id.begin)
		{
			timePickWheelDialog.setDate(bcalendar, id);
		} else if (id == R.id.over)
		{
			timePickWheelDialog.setDate(ocalendar, id);
		}
	}

	/**
	 * Handles broadcasts from MessageReceiver. A result whose message is succeed with code 1
	 * closes any delete dialog and finishes with result 101 for the caller; fail with code -5
	 * restores the switch, closes the dialogs and reports a missing permission. Any other result
	 * leaves the screen as it is, progress dialog included.
	 */
	@Override
	public void onMessage(Intent intent)
	{
		String action = intent.getAction();
		if (action != null)
		{
			if (action.equals("cn.fennenia.iot.result"))
			{
				IotResult message = intent.getParcelableExtra("result");
				int code = message.code();
				if (message.message().equals("succeed"))
				{
					if (code == 1)
					{
						if (deletedialog != null)
						{
							deletedialog.dismiss();
							deletedialog = null;
						}
						setResult(101);
						finish();
					}

				} else if (message.message().equals("fail"))
				{
					if (code == -5)
					{
						// A value of -1 means no starting position was recorded, so the switch is
						// left alone.
						if (counter_st != -1)
						{
							if (counter_st == 0)
							{
								switchbtn.setChecked(false);
							} else if (counter_st == 100)
							{
								switchbtn.setChecked(true);
							}
						}
						if (deletedialog != null)
						{
							deletedialog.dismiss();
							deletedialog = null;
						}
						GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission, 2, 0);
						if (progerss != null)
						{
							progerss.dismiss();
							progerss = null;
						}
					}
				}
			} else if (action.equals("cn.fennenia.iot.sso"))
			{
				// A missing dialog_title or dialog_msg extra reads as 0 and falls back to
				// R.string.hints and R.string.loggedinother. The dialog is built only once, so
				// later sso intents reuse the first one's texts.
				int title_resid = intent.getIntExtra("dialog_title", 0);
				if (title_resid == 0)
				{
					title_resid = R.string.hints;
				}
				int msg_resid = intent.getIntExtra("dialog_msg", 0);
				if (msg_resid == 0)
				{
					msg_resid = R.string.loggedinother;
				}
				if (customdialog == null)
				{
					customdialog = new CustomDialog(this, title_resid, msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
	}

	
	/**
	 * Hands the state to IotService as a set request on the state action, tagged customtime and
	 * addressed to the device JID from IotDeviceManager. Nothing here waits for a reply; onMessage
	 * reacts when a result broadcast arrives.
	 */
	private void sendstate(IotState state)
	{
		Intent Service = new Intent(this, IotService.class);
		Service.setAction("cn.fennenia.iot.state");
		Service.putExtra("type", "set");
		Service.putExtra("state", state);
		Service.putExtra("jid", IotDeviceManager.getInstance().getIotJid());
		Service.putExtra("ordername", "customtime");
		startService(Service);
	}
	
	
	/**
	 * Marks one day as selected and green with its check mark, as a click would, but without the
	 * three-period check that opens the replacement popup. Valid values are 0 to 6; -1 does
	 * nothing.
	 */
	private void setelect(int day)
	{
		if(day!=-1)
		{
			selectTime[day]=true;
			if(day==0)
			{
				rl_mon.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
				img_mon.setVisibility(View.VISIBLE);
			}else if(day==1)
			{
				rl_tue.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
				img_tue.setVisibility(View.VISIBLE);
			}else if(day==2)
			{
				rl_wed.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
				img_wed.setVisibility(View.VISIBLE);
			}else if(day==3)
			{
				rl_thu.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
				img_thu.setVisibility(View.VISIBLE);
			}else if(day==4)
			{
				rl_fri.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
				img_fri.setVisibility(View.VISIBLE);
			}else if(day==5)
			{
				rl_sat.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
				img_sat.setVisibility(View.VISIBLE);
			}else if(day==6)
			{
				rl_sun.setBackgroundColor(getResources().getColor(R.color.week_bg_green));
				img_sun.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Unregisters the receiver so no broadcast reaches the activity after it is gone; setting the
	 * field to null makes a repeated call do nothing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver=null;
		}
	}
	
	/**
	 * Any open progress dialog is closed when the screen is paused; a result that arrives later
	 * still reaches onMessage while the receiver is registered.
	 */
	@Override
	protected void onPause()
	{
		if (progerss != null)
		{
			progerss.cancel();
			progerss.dismiss();
			progerss = null;
		}
		super.onPause();
	}


	/**
	 * Keeps sb_state at 1 or 0 so that finish can copy it into the new period's flag.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			sb_state=1;
		}else{
			sb_state=0;
		}	
	}
}

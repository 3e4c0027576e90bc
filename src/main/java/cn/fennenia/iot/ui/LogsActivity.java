/*
 * Shows the security messages of one selected controller and keeps a local database copy of them
 * in sync with an HTTP endpoint that returns XML. onCreate builds the controller list, then
 * original() loads the stored messages and synced id ranges (MsgMark rows) and submits a sync task
 * to a single-thread executor. The worker threads save new rows and merge ranges, then signal the
 * UI through handler codes 1 to 6. On code 1 the list is reloaded, and getTrans or scroll-idle
 * asks IotService for pictures; those arrive in onMessage and are cached in per-event XML files.
 * msglist, msgrange and prepics are shared between the worker and the main thread, and prepics
 * must stay index-aligned with msglist.
 */
package cn.fennenia.iot.ui;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.LogAdapter;
import cn.fennenia.iot.adapter.LogsJidAdapter;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.BitmapBase64;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.MsgMark;
import cn.fennenia.iot.model.SecurityMessages;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.DateComparator;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.MessageParser;
import cn.fennenia.iot.system.WebListener;
import cn.fennenia.iot.system.WebService;
import cn.fennenia.iot.util.GSBitmapUtils;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.util.PullToRefreshBase;
import cn.fennenia.iot.util.SqlManager;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.PullToRefreshListView;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotTrans;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own listener for clicks, list scrolling, jid-list item clicks, touches,
 * pull-to-refresh and WebService callbacks, so one object carries all the screen state below.
 */
public class LogsActivity extends BaseActivity implements View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemClickListener,
																														View.OnTouchListener,PullToRefreshBase.OnRefreshListener<ListView>, WebListener {

	private ListView listView;//显示列表
	private TextView back,set;//返回  设置
	private String jid,name;//jid 用户名
	//为了方便对界面的控件操作，每个控件由一个实例来提供内部操作方式
	private AppInfo appInfo;
	private TextView txt_jid;//界面中的jid
	private ListView jidlistview;//显示底端jid的listview
	private LogsJidAdapter jidAdapter;
	/**
	 * Set by getjids or onItemClick before original() runs; original() falls back to
	 * SqlManager.getcontroller() only when none was chosen yet.
	 */
	private Controller controller;//最后一次选择jid的控制器实体
	private SharedPreferences gssetting;
	
	/**
	 * Must run after controller, jid and name are set, because both the message query and the
	 * range query use them. The sql_no_msg and sql_no_range flags it sets decide whether
	 * getmessage shows the blocking progress dialog.
	 */
	private void original(){//页面初始化
		if(msgrange != null){
			if(msgrange.size()>0){
				msgrange.clear();
			}
		}
		if(msglist!=null){
			if(msglist.size()>0){
				msglist.clear();
			}
		}
		// jid is taken from the fallback controller only when no jid was chosen earlier, so an
		// earlier selection is kept.
		if(controller==null){
			controller = SqlManager.getcontroller();
			if(jid==null){
				jid = controller.getJid();
			}
		}
		
	
		// The list is replaced by the controller's stored messages and then sorted with
		// DateComparator before it is shown.
		msglist = controller.getMessages();//取当前colt控制器下存储的messages
		// Ranges are per user and controller jid. Their stored order matters: index 0 is read as
		// the newest range by handler code 1 and by loadmoreRunnable.
		msgrange = DataSupport.where("username=? and mjid=?",name,jid).find(MsgMark.class);//查询已同步的安全消息范围
		if(msgrange.size()>0){
			sql_no_range = false;
		}else{
			sql_no_range = true;
		}
		if(msglist.size() > 0 ){
			sql_no_msg = false;
			DateComparator dateComparator = new DateComparator();
			// 由于时间的降序排序
			Collections.sort(msglist, dateComparator);// 排序之后为消息显示的倒序
			// With no adapter yet, one is built around the new list; otherwise the existing
			// adapter is only told to redraw.
			if(adapter==null){
				adapter = new LogAdapter(LogsActivity.this, msglist);
				listView.setAdapter(adapter);//设置Adapter
			}else{
				adapter.notifyDataSetChanged();
			}
		}else{
			sql_no_msg =true;
		}
		// Always called, even when local messages exist, so every entry into the screen and every
		// pull-down syncs with the server.
		getmessage();//调用函数，联网获取更新消息
	}
	

	/**
	 * Created on the main thread, so every case runs on the UI thread. Workers send 1 when a sync
	 * ends, 2 to restore the load-more footer, 3 after load-more rows are appended, 4 to end a
	 * pull refresh, 5 when the server has nothing older, and 6 with a web error code.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			// Rebuilds the list from the database instead of merging in memory, so rows saved by
			// the worker become visible.
			case 1:{//联网数据返回完毕，手机SqLite数据插入完毕，反序列化号网络数据插入
				if(msglist!=null&&msglist.size()>0){
					msglist.clear();
				}
				// With a range, only rows whose mid lies inside the first range are shown; startid
				// is its upper bound and endid its lower. Example: startid 120 and endid 101 gives
				// mids 101 to 120.
				if(msgrange.size() != 0) {
					msglist = DataSupport.where("controller_id=? and mid<=? and mid>=?",
																								controller.getId()+"",msgrange.get(0).getStartid()+"",msgrange.get(0).getEndid()+"").find(SecurityMessages.class);
				}else{
					msglist = DataSupport.where("controller_id=?",controller.getId()+"").find(SecurityMessages.class);
				}
				
				DateComparator dateComparator = new DateComparator();
				Collections.sort(msglist, dateComparator);// 降序排列
				// A fresh adapter and a fresh prepics are built together, so that prepics.get(i)
				// belongs to msglist.get(i).
				adapter = new LogAdapter(LogsActivity.this, msglist);
				prepics.clear();
				// Each entry is null for a message without a ps value; otherwise it holds one
				// empty string per ";"-separated part. Example: "a;b;c" gives three empty slots
				// that later receive picture data.
				for(int i=0;i<msglist.size();i++){
					List<String> pis = null;
					String ps = msglist.get(i).getPs();
					if(ps != null){
							String[] picString = ps.split(";");
							pis = new ArrayList<String>();
							for(int j=0;j<picString.length;j++){
								pis.add("");
							}
					}
					prepics.add(pis);
				
				}
				adapter.setbitmap(prepics);
				listView.setAdapter(adapter);//设置Adapter
				jidAdapter.notifyDataSetChanged();
				// The footer is removed after a sync; onScrollStateChanged adds it back when the
				// user reaches the bottom.
				if(listView.getFooterViewsCount()>0){
					listView.removeFooterView(loadingView);
				}
				if(jidlistview.getVisibility()==View.VISIBLE){
					jidlistview.setVisibility(View.GONE);
					listline.setVisibility(View.GONE);
				}
				// The dialog exists only if getmessage created it for a first empty load. Nulling
				// it lets a later empty load show it again.
				if(progerss!=null){
					progerss.cancel();
					progerss.dismiss();
					progerss = null;
				}
				// Runs after the new adapter and prepics are in place, because it writes into
				// both.
				getTrans();
			}break;
			// Sent both when a load-more reply arrives and when it fails. It swaps the spinner
			// back to the load-more text, but only while the footer is still attached.
			case 2:{
				if(listView.getFooterViewsCount()>0){
					listView.removeFooterView(loadingView);
					loding.setVisibility(View.GONE);
					loadmore.setVisibility(View.VISIBLE);
				}
			}break;
			case 3:{//历史信息
				adapter.notifyDataSetChanged();
			}break;
			// Ends both refresh directions, stamps the update time, and clears refresh so the next
			// original() may show the progress dialog again.
			case 4:{//刷新
				adapter.notifyDataSetChanged();
				mPullListView.onPullDownRefreshComplete();
				mPullListView.onPullUpRefreshComplete();
				// 设置底部视图显示的更新时间
				mPullListView.setHasMoreData(true);
				setLastUpdateTime();
				refresh = false;
			}break;
			case 5:{//已全部同步
				GSUtil.showToast(getApplicationContext(), null, R.string.nomoremsg, 2, 0);
			}break;
			
			// The error code comes from OnResult; the toast carries it in its text.
			case 6:{//WebService异常，错误码：6
				int code = (Integer)msg.obj;
				GSUtil.showToast(getApplicationContext(), "操作失败，errorCode:"+code, R.string.nomoremsg, 2, 0);
			}break;
			}
		};
	};
	
	/**OnItemClick**/
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		// Only messages that received a web url from getContent open the web view; taps on all
		// other rows do nothing.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			if(msglist.get(position).getWebUrl()!=null && !msglist.get(position).getWebUrl().equals("")){
				System.out.println(msglist.get(position).getWebUrl());
				Intent intent = new Intent(LogsActivity.this, GSWebViewActivity.class);
				intent.putExtra("url", msglist.get(position).getWebUrl());
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Fetches older messages that lie below the newest synced range and hands them to dodata on
	 * this worker thread.
	 */
	Runnable loadmoreRunnable = new Runnable() {
		
		@Override
		public void run() {
			// With two or more ranges, the request covers exactly the gap between the first two.
			// Example: range 0 has endid 181 and range 1 has startid 150, so count = 181-150-1 =
			// 30 and startid = 180.
			int count = 20;//本次请求数量
			String startid = "";//本次请求的起始消息编号
			if(msgrange.size() != 0) {
				if(msgrange.size()>1){
					count = msgrange.get(0).getEndid()-msgrange.get(1).getStartid()-1;
					startid = (msgrange.get(0).getEndid()-1)+"";
				}else{
					if(msgrange.size()==1){
						count = 20;
						startid = (msgrange.get(0).getEndid()-1)+"";
					}
				}
				
			}else{
				count = 20;
				startid = "";
			}
			HttpURLConnection conn = null;
			InputStream inStream = null;
			try{
				URL url = new URL("http://api.vendor.example/message.ashx?jid="+jid+"&count="+count+"&flag=2&startid="+startid+"&order=1&tojid="+name);
				// A provisional range from startid down to startid-count+1 (180 to 151 in the
				// example above). dodata uses it to widen the bounds it computes from the reply.
				MsgMark msgmark = new MsgMark();
				msgmark.setStartid(Integer.parseInt(startid));
				msgmark.setEndid(Integer.parseInt(startid)-count+1);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(6 * 1000);
				inStream = conn.getInputStream();
				// The parsed list keeps header data in its first three entries: entry 2 carries
				// "count", and message entries start at index 3.
				List<HashMap<String, String>> HashMaps = MessageParser.parseXml(inStream);//反序列化
				if(HashMaps != null){
					// Sent before the count is checked, so the footer spinner is reset whether or
					// not messages came back.
					handler.sendEmptyMessage(2);
					// A count of 0 ends loading, and the user only sees the toast for code 5.
					if(Integer.parseInt(HashMaps.get(2).get("count"))==0){
						loading = false;
						handler.sendEmptyMessage(5);//count为0，没有更多的消息了
					}else{
						dodata(HashMaps, msgmark);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				loading = false;
				handler.sendEmptyMessage(2);
			} finally {
				if(inStream != null){
					try {
						inStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(conn != null){
					conn.disconnect();
				}
			}
		}
	};
	
	/**
	 * Requests the newest 20 messages on the executor thread, saves the ones not yet stored,
	 * extends the range list, and then signals the handler.
	 */
	private void getmessage(){//拼接URL 获取网络数据
		// The blocking dialog is shown only for a first load with nothing stored and no ranges,
		// and never during a pull refresh.
		if(progerss == null && !refresh
				&&sql_no_msg&&sql_no_range){
			progerss = CustomProgressDialog.createDialog(LogsActivity.this);
			progerss.setMessage(R.string.load_info);
			progerss.setCancelable(true);
			progerss.setCanceledOnTouchOutside(true);
			progerss.show();
		}
		
		// Submitting to the single-thread executor means a sync and a load-more never run at the
		// same time.
		singleThreadPool.submit(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream inStream = null;
				try{
					URL url = new URL("http://api.vendor.example/message.ashx?jid="+jid+"&count=20&flag=2&startid=\"\"&order=1&tojid="+name);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(6 * 1000);
					conn.setReadTimeout(6 * 1000);
					inStream = conn.getInputStream();
					
					//数据反序列化，结果存储于HashMaps中
					List<HashMap<String, String>> HashMaps = MessageParser.parseXml(inStream);
					if(HashMaps!=null){//联网返回数据
						// Any parsed reply sets the "hasRead" preference, even when no messages
						// are new.
						gssetting.edit().putBoolean("hasRead", true).commit();
						SecurityMessages securitymsg;
						
						// Despite the field comment, firstid ends up as the largest mid and lastid
						// as the smallest. Example: ids 105, 110 and 98 give firstid 110 and
						// lastid 98. With no message entries, both stay 0.
						firstid = 0;
						lastid = 0;
						for(int j=3;j<HashMaps.size();j++){//计算本次同步到消息的最小和最大MID
							int mid = Integer.parseInt(HashMaps.get(j).get("id"));
							if(j==3 || firstid < mid){
								firstid = mid;
							}
							if(j==3 || lastid > mid){
								lastid = mid;
							}
						}
						
						// First sync for this controller: one range covering the whole batch is
						// saved, and every message is stored without a range check.
						if(sql_no_msg&&sql_no_range){//之前无消息，无安全消息范围表匹配
							
							MsgMark msgmark = new MsgMark();
							msgmark.setEndid(lastid);
							msgmark.setStartid(firstid);
							msgmark.setUsername(name);
							msgmark.setMjid(jid);
							msgmark.save();
							msgrange.add(msgmark);
							
							for(int j=3;j<HashMaps.size();j++){//对网络数据保存
								// GSUtil.subtitle splits the subject into the keys used below:
								// "dev", "title", "i" and "ps".
								HashMap<String, String> titleinfo = GSUtil.subtitle(HashMaps.get(j).get("subject"));
																												
								// The source controller is looked up by "dev" plus the account's
								// domain suffix. Its label is the display name, else srcName, else
								// serial number, else the raw "dev" value; it stays empty when no
								// controller row matches.
								List<Controller> controllers = DataSupport.where
																				("jid = ?",titleinfo.get("dev")+"@vendor.example")
																					.find(Controller.class);
								//根据网络数据的jid查询数据库控制器表   获取到name
								String controllerString ="";
								if(controllers.size()>0){
									if(controllers.get(0).getDisplayname()==null||controllers.get(0).getDisplayname().equals("")){
										if(controllers.get(0).getSrcName()==null||controllers.get(0).getSrcName().equals("")){
											if(controllers.get(0).getSerialNumber()==null||controllers.get(0).getSerialNumber().equals("")){
												controllerString = titleinfo.get("dev");//标题
											}else{
												controllerString = controllers.get(0).getSerialNumber();
											}
										}else{
											controllerString = controllers.get(0).getSrcName();
										}
									}else{
										controllerString = controllers.get(0).getDisplayname();
									}
								}
								
								securitymsg = new SecurityMessages();
								securitymsg.setDatetime(HashMaps.get(j).get("datetime"));
								securitymsg.setMid(Integer.parseInt(HashMaps.get(j).get("id")));
								securitymsg.setSubject(titleinfo.get("title"));
								securitymsg.setEvtid(titleinfo.get("i"));
								securitymsg.setPs(titleinfo.get("ps"));
								String ps = titleinfo.get("ps");
								String[] pses;
								// size records how many ";"-separated parts ps has; it stays unset
								// when ps is null.
								if(ps!=null){
									pses = ps.split(";");
									securitymsg.setSize(pses.length);
								}
								// Subjects containing "/fmt:web" carry a link inside the message
								// body, which getContent separates into text and url.
								if(HashMaps.get(j).get("subject").contains("/fmt:web")){
									HashMap<String, String> contentMap = getContent(HashMaps.get(j).get("message"));
									securitymsg.setMsg(controllerString+contentMap.get("message"));
									securitymsg.setWebUrl(contentMap.get("url"));
								}else{
									securitymsg.setMsg(controllerString+HashMaps.get(j).get("message"));
								}
								// Each row is attached to the currently selected controller, not
								// to the one found by the label lookup above.
								securitymsg.setController(controller);
								securitymsg.save();
							}
							
						}else{//原来就有消息，将已存储过的的数据存储
							// Later syncs skip any id already inside a stored range, so rows are
							// not saved twice.
							for(int j=3;j<HashMaps.size();j++){
								boolean needadd = true;
								int id = Integer.parseInt(HashMaps.get(j).get("id"));
								for(int i=0;i<msgrange.size();i++){
									int rangemax = msgrange.get(i).getStartid();
									int rangemin = msgrange.get(i).getEndid();
									if(id<= rangemax && id>=rangemin){//已存在
										needadd = false;
										break;
									}
								}
								if(needadd){//如果在已存储的信息内，跳过；否则存储
									HashMap<String, String> titleinfo = GSUtil.subtitle(HashMaps.get(j).get("subject"));
									List<Controller> controllers = DataSupport.where
																								("jid = ?",titleinfo.get("dev")+"@vendor.example")
																								.find(Controller.class);
									String controllerString ="";
									if(controllers.size()>0){
										if(controllers.get(0).getDisplayname()==null||controllers.get(0).getDisplayname().equals("")){
											if(controllers.get(0).getSrcName()==null||controllers.get(0).getSrcName().equals("")){
												if(controllers.get(0).getSerialNumber()==null||controllers.get(0).getSerialNumber().equals("")){
													controllerString = titleinfo.get("dev");
												}else{
													controllerString = controllers.get(0).getSerialNumber();
												}
											}else{
												controllerString = controllers.get(0).getSrcName();
											}
										}else{
											controllerString = controllers.get(0).getDisplayname();
										}
									}
									
									securitymsg = new SecurityMessages();
									securitymsg.setDatetime(HashMaps.get(j).get("datetime"));
									securitymsg.setMid(Integer.parseInt(HashMaps.get(j).get("id")));
									securitymsg.setSubject(titleinfo.get("title"));
									securitymsg.setEvtid(titleinfo.get("i"));
									securitymsg.setPs(titleinfo.get("ps"));
									String ps = titleinfo.get("ps");
									String[] pses;
									if(ps!=null){
										pses = ps.split(";");
										securitymsg.setSize(pses.length);
									}
									
									if(HashMaps.get(j).get("subject").contains("/fmt:web")){
										HashMap<String, String> contentMap = getContent(HashMaps.get(j).get("message"));
										securitymsg.setMsg(controllerString+contentMap.get("message"));
										securitymsg.setWebUrl(contentMap.get("url"));
									}else{
										securitymsg.setMsg(controllerString+HashMaps.get(j).get("message"));
									}
									securitymsg.setController(controller);
									securitymsg.save();
								}
							}
						
							// Walks the ranges from last to first and merges the new batch into
							// every range it overlaps or touches, using a slack of 1. Example:
							// stored 200..181 and batch 190..170 merge into 200..170.
							int insert = -1;
							for(int i=msgrange.size()-1;i>=0;i--){//不断更新消息同步范围，知道消息的范围起止点包含整个消息集
								int range_left = msgrange.get(i).getStartid();//范围左
								int range_right = msgrange.get(i).getEndid();//范围右
								// The else branch fires when the batch's top is below this range's
								// bottom, meaning the batch is older. It is then appended at the
								// end of the list and the walk stops.
								if(firstid>=range_right){
									if((firstid<=range_left+1 && firstid>=(range_right-1))
										||(lastid<=range_left+1 && lastid>=(range_right-1))
										||(firstid>range_left && lastid<range_right)){
										//新消息与当前范围相交或邻接
										insert = i;//记录交换的范围区间
										int max = Math.max(firstid, range_left);
										int min = Math.min(lastid, range_right);//合并当前范围与新消息范围
										msgrange.remove(i);//移除当前范围
										MsgMark m = new MsgMark();
										m.setStartid(max);
										m.setEndid(min);
										m.setMjid(jid);
										m.setUsername(name);
										msgrange.add(i, m);//加入新的范围到列表中
									}
								}else{
									insert = -2;
									MsgMark m = new MsgMark();
									m.setStartid(firstid);
									m.setEndid(lastid);
									m.setMjid(jid);
									m.setUsername(name);
									msgrange.add(m);//加在首尾
									break;
								}
							}
							// A batch newer than all ranges and not touching any of them goes to
							// index 0, keeping the newest range first. Example: stored 200..181
							// and batch 230..211 gives [230..211, 200..181].
							if(insert==-1){//该条消息范围没有与原来消息范围相交或接邻
								MsgMark m = new MsgMark();
								m.setStartid(firstid);
								m.setEndid(lastid);
								m.setMjid(jid);
								m.setUsername(name);
								msgrange.add(0, m);//加在首尾
							}
							
							// The stored ranges for this jid and user are replaced wholesale by
							// the in-memory list, so the database always mirrors msgrange.
							DataSupport.deleteAll(MsgMark.class, "mjid=? and username=?",jid,name);
							DataSupport.saveAll(msgrange);//先移除此jid下该用户的所有消息范围，再重新存储消息范围
						}
					}
					// Code 4 is queued before code 1, so the refresh UI is closed before the
					// reload. Both are also sent from the catch block, so a failed request still
					// resets the screen.
					if(refresh){
						handler.sendEmptyMessage(4);
					}
					handler.sendEmptyMessage(1);
				}catch(Exception e){
					e.printStackTrace();
					if(refresh){
						handler.sendEmptyMessage(4);
					}
					handler.sendEmptyMessage(1);
				} finally {
					if(inStream != null){
						try {
							inStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(conn != null){
						conn.disconnect();
					}
				}
			}
		});
	}
	
	/**
	 * Spinner inside the load-more footer; shown while loadmoreRunnable runs.
	 */
	private LinearLayout loding;
	private TextView loadmore;
	/**
	 * Created in onCreate and shut down in onDestroy; all network syncs run on it one after
	 * another.
	 */
	private ExecutorService singleThreadPool ;
	private View listline;
	/**
	 * Index just past the last visible row, compared in onScrollStateChanged with the adapter
	 * count to detect the bottom.
	 */
	private int visibleLastIndex = 0;
	private int firstid=0,lastid=0;//安全消息同步时的最小MID和最大MID
	/**
	 * First visible row at the previous scroll callback; comparing it with the current one tells
	 * the scroll direction.
	 */
	private int lastVisibleItemPosition;
	private List<SecurityMessages> msglist;
	/**
	 * True only while the user drags the list; onScroll changes the jid label only then.
	 */
	private boolean scrollFlag = false;
	private MessageReceiver receiver;
	private LogAdapter adapter;
	private boolean sql_no_msg=true ;//SQLite在加载界面时未有安全消息，若无则true
	private boolean sql_no_range=true;//SQLite在加载界面时未有安全消息同步范围，若无则true
	/**
	 * Keeps the load-more footer from being re-added after the settings screen cleared the list.
	 * It is reset when another controller is picked.
	 */
	private boolean hasclear=false;//true 从设置界面清空了所有消息
	/**
	 * Each MsgMark has startid >= endid. The list holds the synced id intervals, with the newest
	 * at index 0.
	 */
	private List<MsgMark> msgrange;
	private View loadingView;//加载更多
	private CustomProgressDialog progerss;
	/**
	 * Set by a pull-down; it suppresses the progress dialog and makes the sync also send code 4.
	 */
	private boolean refresh=false;
	
	//jid 显示上拉 下拉刷新控件
	private PullToRefreshListView mPullListView;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    private boolean pause = false;
	
    /**
     * 是否正在加载更多
     */
	private boolean loading=false;
	
	/**
	 * Sets up preferences, account names, the web service, views and the broadcast receiver. It
	 * then loads controllers before original(), because original() needs controller and jid.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_logs);
		 super.onCreate(savedInstanceState);
		 gssetting = getSharedPreferences("gsiot_setting",MODE_PRIVATE);
		 // Clears the notification flag, so the first onResume after creation does not reload a
		 // second time.
		 gssetting.edit().putBoolean("notification", false).commit();
		 
		 appInfo = DataSupport.findFirst(AppInfo.class);
		 if(appInfo != null){
			 // Opens on the last viewed controller jid, falling back to the account jid when none
			 // was stored.
			 localjid = appInfo.getLastMsgJid();
			 if(localjid.equals("")){
				 localjid = appInfo.getJid();
			 }
			 // name is the username plus the domain suffix. It is sent as tojid and used as the
			 // username key of MsgMark rows.
			 name = appInfo.getUsername()+"@vendor.example";
			 userName = appInfo.getUsername();
		 }
		 
		 wservice = new WebService();
		 wservice.setweb(this);
 		 
		initViews();
		// Registered for the same three actions that onMessage handles: login elsewhere, picture
		// transfer and transfer result.
		receiver = new MessageReceiver(this);
		IntentFilter filter= new IntentFilter();
		filter.addAction("cn.fennenia.iot.sso");
		filter.addAction("cn.fennenia.iot.trans");
		filter.addAction("cn.fennenia.iot.result");
		localBroadcastManager.registerReceiver(receiver,filter);

		// Per-user folder under GsDirectory; getjids adds one subfolder per controller for the
		// picture XML files.
		File f = new File(GsDirectory + userName+"/");
		if(!f.exists()){
			f.mkdir();
		}
		
		singleThreadPool = Executors.newSingleThreadExecutor();
		// getjids must come first so that controller and jid are set. getFromList only starts a
		// request, and its answer arrives later in OnWebJids.
		getjids();//本地SQLite中获取控制器列表，初始化列表界面，选定最后访问的中控，获取相应的本地数据
		getFromList(userName);
		original();
	}
	
	/**
	 * Wires the pull-to-refresh list and the footer. The footer is attached from the start, so the
	 * first sync (handler code 1) removes it.
	 */
	private void initViews() {
		// 展示列表
		mPullListView = (PullToRefreshListView) findViewById(R.id.list);
		// Only pull-down is active, so onPullUpToRefresh is never driven by the widget.
		mPullListView.setPullLoadEnabled(false);//禁止上拉拖动刷新
		mPullListView.setScrollLoadEnabled(false);
		mPullListView.setOnRefreshListener(this);
		listView=mPullListView.getRefreshableView();
		listView.setDivider(null);//listview中的两个item之间不显示分隔线
		Drawable d = getResources().getDrawable(R.color.transparent);
		listView.setSelector(d);
		/*ListView*/
		loadingView = getLayoutInflater().inflate(R.layout.loadmore, null);
		loding = (LinearLayout)loadingView.findViewById(R.id.loding);
		// TextView
		back = (TextView) findViewById(R.id.back);//返回按钮
		set = (TextView) findViewById(R.id.setting);//设置按钮
		txt_jid = (TextView) findViewById(R.id.txtjid);//底端显示的jid
		// Other
		listline = findViewById(R.id.listline);
		// TextView
		loadmore = (TextView) loadingView.findViewById(R.id.loadmore);
		listView.setOnScrollListener(this);
		back.setOnClickListener(this);
		set.setOnClickListener(this);
		listView.addFooterView(loadingView);//listView 底端增加视图 加载更多
		jidlistview = (ListView) findViewById(R.id.jidlist);
		jidlistview.setOnItemClickListener(this);
		txt_jid.setOnClickListener(this);
		listView.setOnTouchListener(this);
		loadmore.setOnClickListener(this);
		listView.setOnItemClickListener(itemClickListener);
	}
	
	private WebService wservice;
	
	/**
	 * Reads the user's stored password, decrypts it, and asks for the list of message-source jids.
	 * The reply comes back through OnWebJids with method "GetFromList".
	 */
	private void getFromList(String userName) {
		String pass = DataSupport.where("username=?", userName).find(User.class).get(0).getPassword();
		pass = GSEncryptionAndDecryption.decryptionPassword(pass);

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("username", userName);
		paramMap.put("password", pass);
		paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));

		wservice.setMethod("GetFromList");
		wservice.request(paramMap);
	}
	
	/**
	 * Same credentials as getFromList plus opt=get. The reply arrives in OnWebJids with method
	 * "Blacklist".
	 */
	private void getBackList(String userName) {
		String pass = DataSupport.where("username=?", userName).find(User.class).get(0).getPassword();
		pass = GSEncryptionAndDecryption.decryptionPassword(pass);

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("username", userName);
		paramMap.put("password", pass);
		paramMap.put("opt", "get");
		paramMap.put("devtoken", GSUtil.getUniversalID(getApplicationContext()));

		wservice.setMethod("Blacklist");
		wservice.request(paramMap);
	}
	
	private String localjid;//用户jid
	String userName;//用户名
	private CustomDialog customdialog;
	
	/**
	 * Handles the back, settings, jid-label and load-more buttons, and the ok button of the
	 * login-elsewhere dialog.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:{
			if(!loading)
				finish();
		}break;
		// Ok on the login-elsewhere dialog: marks a safe exit, moves stored login info only when
		// the dialog showed the loggedinother text, then closes every activity and opens login.
		case R.id.btn_ok: {
			gssetting.edit().putBoolean("safetoexit", true).commit();
			if(customdialog.getMessage()==R.string.loggedinother){
				GSUtil.moveLoginInfo(userName);
			}
			Intent loginintent = new Intent();
			loginintent.setClass(this, LoginActivity.class);
			startActivity(loginintent);
			ActivitysManager.removeAllActivity();
			customdialog.dismiss();
			finish();
			break;
		}
		// Passes the controller count and the selected controller. The settings screen's result
		// code 11 is handled in onActivityResult.
		case R.id.setting:{
			if(!loading){
				Intent intent = new Intent(LogsActivity.this, SecuritySetActivity.class);
				intent.putExtra("size", maps.size());
				intent.putExtra("controller",(Controller)maps.get(seljid_pos).get("controller"));
				startActivityForResult(intent, 101);
			}
		}break;
		case R.id.txtjid:{
			if(jidlistview.getVisibility()==View.GONE){
				jidlistview.setVisibility(View.VISIBLE);
				listline.setVisibility(View.VISIBLE);
			}else{
				jidlistview.setVisibility(View.GONE);
				listline.setVisibility(View.GONE);
			}
		}break;
		// Shows the spinner, hides the text, and queues loadmoreRunnable behind any running sync
		// on the single-thread executor.
		case R.id.loadmore:{//点击加载更多
			loading = true;
			loding.setVisibility(View.VISIBLE);
			loadmore.setVisibility(View.GONE);
			singleThreadPool.submit(loadmoreRunnable);
		}
		}
	}

	/**
	 * While the user drags, the jid label shrinks to 13dp on a transparent background when
	 * scrolling down and grows to 15dp with its shape background when scrolling up.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		visibleLastIndex = firstVisibleItem + visibleItemCount;//计算最后一个可见地子项的下标
		if(scrollFlag){
			if(firstVisibleItem>lastVisibleItemPosition){
				txt_jid.setBackgroundResource(R.color.transparent);
				txt_jid.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13f);
			}
			if(firstVisibleItem<lastVisibleItemPosition){
				txt_jid.setBackgroundResource(R.drawable.shape_logsjid_bg);
				txt_jid.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15f);
			}
			if(firstVisibleItem!=lastVisibleItemPosition){
				lastVisibleItemPosition = firstVisibleItem;
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//业务逻辑  加载更多   
		if(adapter!=null)//判断是否adapter为空，非空才ScrollChange才是有效数据
		{
			// Re-adds the load-more footer when scrolling stops exactly at the bottom, the list
			// was not cleared, and more than one message is shown.
			int lastIndex = adapter.getCount();
			
			// 滚动到了最后一项
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& visibleLastIndex == lastIndex && !hasclear
					&& msglist.size()>1) {
				listView.addFooterView(loadingView);
			}
			// State 1 is a touch scroll; it closes the jid list and enables the label changes in
			// onScroll. State 0 is idle.
			if(scrollState == 1)//非空闲状态时隐藏JidListview
			{
				if(jidlistview.getVisibility()==View.VISIBLE){
					jidlistview.setVisibility(View.GONE);
					listline.setVisibility(View.GONE);
				}
				scrollFlag=true;//列表滚动
			}else{
				scrollFlag=false;
			}
			
			// When scrolling stops, pictures are filled in for the visible rows: from the cached
			// XML when it holds every part, otherwise by asking IotService.
			if(scrollState == 0){//滾動停止
				String GSEvtDirectory = GsDirectory+userName+"/"+controller.getJid()+"/";
				if(listView.getLastVisiblePosition()<msglist.size()){
					for(int i=listView.getFirstVisiblePosition();i<=listView.getLastVisiblePosition();i++){
						// Visible positions can include the footer, whose index equals
						// msglist.size(), so the loop stops there. It also stops when prepics has
						// not been built yet.
						if(i==msglist.size() || msglist.size()==0 || prepics.size()==0){//滑动时会跳到不存在的ITEM
							break;
						}
						//设置图片展示用;
						if(msglist.get(i).getPs()!=null){
							if(fileIsExists(GSEvtDirectory+msglist.get(i).getEvtid()+".xml")){
								String picidString = msglist.get(i).getPs();
								try {
									List<BitmapBase64> bitmaps = GSBitmapUtils.parser(GSEvtDirectory+msglist.get(i).getEvtid()+".xml");//反序列化

									int location ;
									if(bitmaps.size()>0){
										String[] picids = picidString.split(";");
										// A cache holding fewer entries than ps has parts counts
										// as incomplete, so the whole ps is requested again.
										if(bitmaps.size()!=picids.length){
											Intent intent = new Intent(this,IotService.class);//最后一张图片还没加载完
											intent.setAction("cn.fennenia.iot.trans");
											intent.putExtra("ps", msglist.get(i).getPs());
											intent.putExtra("evtid", msglist.get(i).getEvtid());
											intent.putExtra("tojid", controller.getJid());
											intent.putExtra("size", "s");
											intent.putExtra("ordername", "safetyMessagePs_"+i);
											startService(intent);
										}else{
											for(int j=0;j<picids.length;j++){
												// The second character of each part is read as its
												// 1-based slot number. Example: a part whose second
												// character is 3 replaces prepics slot index 2 with
												// the cached data.
												location = Integer.parseInt(picids[j].substring(1, 2));
												prepics.get(i).remove(location-1);
												prepics.get(i).add(location-1, bitmaps.get(location-1).getTempBase64());
											}
										}
									}
								} catch (XmlPullParserException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								adapter.setbitmap(prepics);
								adapter.notifyDataSetChanged();
							}else{
								// No cache file yet, so every part is requested. The ordername
								// "safetyMessagePs_" plus the row index tells onMessage which
								// prepics row to fill.
								Intent intent = new Intent(this,IotService.class);
								intent.setAction("cn.fennenia.iot.trans");
								intent.putExtra("ps", msglist.get(i).getPs());
								intent.putExtra("evtid", msglist.get(i).getEvtid());
								intent.putExtra("tojid", controller.getJid());
								intent.putExtra("size", "s");
								intent.putExtra("ordername", "safetyMessagePs_"+i);
								startService(intent);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the executor thread. It saves the load-more messages that are not already in a
	 * range, posts them to the UI list, and merges the range. Example: ids 180, 175 and 170 with
	 * msgmark 180..151 give loadfid 180 and loadlid 151.
	 */
	private void dodata(List<HashMap<String, String>> HashMaps,MsgMark msgmark) {
		
		List<SecurityMessages> loadmoremsg = new ArrayList<SecurityMessages>();
		int loadfid = 0,loadlid = 0;
		// loadfid keeps the running maximum, raised to msgmark's start. Any id not above it sets
		// loadlid, lowered to msgmark's end, so the requested window is claimed even if fewer ids
		// came back.
		for(int j=3;j<HashMaps.size();j++){
			if(loadfid < Integer.parseInt(HashMaps.get(j).get("id"))){
				loadfid = Integer.parseInt(HashMaps.get(j).get("id"));
				loadfid = Math.max(loadfid, msgmark.getStartid());
			}else{
				loadlid = Integer.parseInt(HashMaps.get(j).get("id"));
				loadlid = Math.min(loadlid, msgmark.getEndid());
			}
		}
		SecurityMessages securitymsg;
		
		for(int j=3;j<HashMaps.size();j++){
			boolean needadd = true;
			// Same skip rule as the sync: ids inside any stored range are not saved again.
			for(int i=0;i<msgrange.size();i++){
				if(Integer.parseInt(HashMaps.get(j).get("id"))<=msgrange.get(i).getStartid()
						&&Integer.parseInt(HashMaps.get(j).get("id"))>=msgrange.get(i).getEndid()){
					needadd = false;
					break;
				}
			}
			if(needadd){
				HashMap<String, String> titleinfo = GSUtil.subtitle(HashMaps.get(j).get("subject"));

				List<Controller> controllers = DataSupport.where
																("jid = ?",titleinfo.get("dev")+"@vendor.example")
																	.find(Controller.class);
				String controllerString ="";
				if(controllers.size()>0){
					if(controllers.get(0).getDisplayname()==null||controllers.get(0).getDisplayname().equals("")){
						if(controllers.get(0).getSrcName()==null||controllers.get(0).getSrcName().equals("")){
							if(controllers.get(0).getSerialNumber()==null||controllers.get(0).getSerialNumber().equals("")){
								controllerString = titleinfo.get("dev");
							}else{
								controllerString = controllers.get(0).getSerialNumber();
							}
						}else{
							controllerString = controllers.get(0).getSrcName();
						}
					}else{
						controllerString = controllers.get(0).getDisplayname();
					}
				}
				
				
				securitymsg = new SecurityMessages();
				securitymsg.setDatetime(HashMaps.get(j).get("datetime"));
				securitymsg.setMid(Integer.parseInt(HashMaps.get(j).get("id")));
				securitymsg.setSubject(titleinfo.get("title"));
				securitymsg.setEvtid(titleinfo.get("i"));
				securitymsg.setPs(titleinfo.get("ps"));
				String ps = titleinfo.get("ps");
				String[] pses;
				if(ps!=null){
					pses = ps.split(";");
					securitymsg.setSize(pses.length);
				}
				if(HashMaps.get(j).get("subject").contains("/fmt:web")){
					HashMap<String, String> contentMap = getContent(HashMaps.get(j).get("message"));
					securitymsg.setMsg(controllerString+contentMap.get("message"));
					securitymsg.setWebUrl(contentMap.get("url"));
				}else{
					securitymsg.setMsg(controllerString+HashMaps.get(j).get("message"));
				}
				// As in the sync, rows are linked to the selected controller.
				securitymsg.setController(controller);
				securitymsg.save();
				
				loadmoremsg.add(securitymsg);
			}
		}
		
		// The posted task runs later on the main thread while loadmoremsg is cleared below, so it
		// gets its own copy.
		final List<SecurityMessages> addmsg = new ArrayList<SecurityMessages>(loadmoremsg);
		// Appending to msglist and prepics on the main thread keeps the two index-aligned, with no
		// adapter read happening between the two additions.
		handler.post(new Runnable() {
		@Override
		public void run() {
		for(int i=0;i<addmsg.size();i++){
			msglist.add(addmsg.get(i));
			
			List<String> pis = null;
			String ps = addmsg.get(i).getPs();
			if(ps != null){
					String[] picString = ps.split(";");
					pis = new ArrayList<String>();
					for(int j=0;j<picString.length;j++){
						pis.add("");
					}
			}
			prepics.add(pis);
		}
		}
		});
		loading = false;
		// Code 3 is queued after the posted append on the same looper, so notifyDataSetChanged
		// sees the new rows.
		handler.sendEmptyMessage(3);
		loadmoremsg.clear();
		
		//合并消息范围
		int insert =-1;
		// A batch ending more than one below a range's bottom is older; it is appended at the end
		// and the walk stops. Otherwise overlapping ranges are merged. Example: stored 200..181
		// and load 180..151 merge into 200..151.
		for(int i=msgrange.size()-1;i>=0;i--)
		{
			int range_left = msgrange.get(i).getStartid();//范围左
			int range_right = msgrange.get(i).getEndid();//范围右
			if(loadfid<range_right-1){//比当前范围左边还要小
				insert = -2;
				MsgMark m = new MsgMark();
				m.setStartid(loadfid);
				m.setEndid(loadlid);
				m.setMjid(jid);
				m.setUsername(name);
				msgrange.add(m);//加在首尾
				break;
			}else{
				
				if((loadfid<=range_left+1 && loadfid>=(range_right-1))
					||(loadlid<=range_left+1 && loadlid>=(range_right-1))
					||(loadfid>range_left && loadlid<range_right)){
					insert = i;
					int max = Math.max(loadfid, range_left);
					int min = Math.min(loadlid, range_right);
					msgrange.remove(i);
					MsgMark m = new MsgMark();
					m.setStartid(max);
					m.setEndid(min);
					m.setMjid(jid);
					m.setUsername(name);
					msgrange.add(i, m);//加入新的范围到列表中
				}
			}
		}
		// No overlap with any range and not older than the last one, so the batch becomes the
		// first range.
		if(insert==-1){//插在首尾的情况
			MsgMark m = new MsgMark();
			m.setStartid(loadfid);
			m.setEndid(loadlid);
			m.setMjid(jid);
			m.setUsername(name);
			msgrange.add(0, m);//加在首尾
		}
		
		DataSupport.deleteAll(MsgMark.class, "mjid=? and username=?",jid,name);
		DataSupport.saveAll(msgrange);
	}
	
	/**
	 * Splits the message at the first "web" into text and url, cutting one separator character on
	 * each side. Example: "alarm|web|page" gives message "alarm" and url "page". Without "web", no
	 * url key is set.
	 */
	private HashMap<String, String> getContent(String content){
		String[] info = content.split("web", 2);
		HashMap<String, String> map = new HashMap<String, String>();
		
		// An empty text part is kept as "", avoiding substring on an empty string.
		if(!info[0].equals("")){
			map.put("message", info[0].substring(0,info[0].length()-1));
		}else{
			map.put("message", info[0]);
		}
		if(info.length>1){
			if(!info[1].equals("")){
				map.put("url", info[1].substring(1, info[1].length()));
			}else{
				map.put("url", info[1]);
			}
		}
		
		return map;
	}
	
	
	/**
	 * shutdown() lets an already queued sync or load-more finish but accepts no new tasks. The
	 * receiver is unregistered so onMessage stops firing.
	 */
	@Override
	protected void onDestroy() {//注销广播
		adapter = null;
		if(receiver != null){
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		singleThreadPool.shutdown();
		super.onDestroy();
	}
	
	/**
	 * One map per controller with the keys "controller" and "checked" ("true"/"false"). It is the
	 * data of the jid list adapter, and seljid_pos indexes it.
	 */
	private List<HashMap<String, Object>> maps = new ArrayList<HashMap<String,Object>>();
	private int seljid_pos;
	
	/**
	 * Selecting a controller marks it as the only checked entry and stores it as lastmsgjid in
	 * AppInfo row 1. It then drops the adapter so original() builds a new one for that controller.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		hasclear = false;
		for(int i=0;i<maps.size();i++){
			if(maps.get(i).get("checked").equals("true")){
				maps.get(i).put("checked", "false");
			}
		}
		maps.get(position).put("checked", "true");
		controller = (Controller)maps.get(position).get("controller");
		jid = controller.getJid();
		ContentValues values = new ContentValues();
		values.put("lastmsgjid", jid);
		DataSupport.update(AppInfo.class, values, 1);
		
		// Label fallback: display name, then srcName, then serial number, then the jid.
		// getDisplayname() is read without a null check here.
		if(!controller.getDisplayname().equals("")){
			txt_jid.setText(controller.getDisplayname());
		}else{
			if(controller.getSrcName()!=null&&!controller.getSrcName().equals("")){
				txt_jid.setText(controller.getSrcName());
			}else{
				if(controller.getSerialNumber()!=null&&!controller.getSerialNumber().equals("")){
					txt_jid.setText(controller.getSerialNumber());
				}else{
					txt_jid.setText(jid);
				}
			}
		}
		seljid_pos = position;
		adapter = null;
		original();
	}

	/**
	 * Any touch-down on the message list closes the jid list. Returning false lets the list still
	 * scroll and click.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(jidlistview.getVisibility() == View.VISIBLE){
				jidlistview.setVisibility(View.GONE);
				listline.setVisibility(View.GONE);
			}
		}
		return false;
	}
	

	/**
	 * Result code 11 from the settings screen with "clear" set empties the shown list and removes
	 * the footer. SetTagmsg is applied to the adapter, creating one first if needed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==11){
			hasclear = data.getBooleanExtra("clear", false);
			if(hasclear){
				if(listView.getFooterViewsCount()>0){
					listView.removeFooterView(loadingView);
				}
				msglist.clear();
				if(adapter == null){
					adapter = new LogAdapter(getApplicationContext(), msglist);
				}
				adapter.SetTagmsg();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	//下拉刷新
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// Sets refresh before original() so the sync skips the dialog and answers with code 4.
		refresh = true;
		original();
	}

	/**
	 * Left empty because pull-up was disabled in initViews.
	 */
	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		
	}
	
	// 刷新更新时间
	private void setLastUpdateTime() {
		// Stamps the current time, formatted "MM-dd HH:mm", as the pull view's last-update label.
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	/**
	 * A time of 0 gives an empty label instead of a formatted date.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	
	/**
	 * Rebuilds maps from the current user's controllers and checks the one matching localjid,
	 * making it the selection. When no controller matches, the first is selected and stored as
	 * lastmsgjid. With no user row, maps stays empty.
	 */
	private void getjids(){
		
		if(maps!=null){
			maps.clear();
		}else{
			maps = new ArrayList<HashMap<String,Object>>();
		}
		
		String username = SqlManager.getUserName();
		List<User> users = DataSupport.where("username=?",username).find(User.class);
		if(users.size() > 0)
		{
			List<Controller> controllers = DataSupport.where("user_id=?",String.valueOf(users.get(0).getId())).find(Controller.class);
			// With a single controller there is nothing to switch, so the label that opens the jid
			// list is hidden.
			if(controllers.size()==1){//仅有一台中控时隐藏中控切换
				txt_jid.setVisibility(View.GONE);
			}
			HashMap<String, Object> map;
			boolean jidInList = false;
			int sel = -1;
			Controller mcontroller;
			for(int i=0;i<controllers.size();i++){
				// Creates the per-controller picture folder used by getTrans, onScrollStateChanged
				// and onMessage.
				File file = new File(Environment.getExternalStorageDirectory()+"/gsiot/"+username+
																						"/"+controllers.get(i).getJid()+"/");
				if(!file.exists()){
					file.mkdir();
				}
				// sel is incremented once per controller, so it always equals i.
				sel++;
				map = new HashMap<String, Object>();
               	mcontroller = controllers.get(i);
               	map.put("controller", mcontroller);
               	
               	if(controllers.get(i).getJid().equals(localjid)){
               		controller = controllers.get(i);
               		jidInList = true;
               		map.put("checked", "true");
               		seljid_pos = sel;
 					jid = controllers.get(i).getJid();
 					if(!controllers.get(i).getDisplayname().equals("")){
 						txt_jid.setText(controllers.get(i).getDisplayname());
 					}else{
 						if(controllers.get(i).getSrcName()!=null&&!controllers.get(i).getSrcName().equals("")){
 							txt_jid.setText(controllers.get(i).getSrcName());
 						}else{
 							if(controllers.get(i).getSerialNumber()!=null&&!controllers.get(i).getSerialNumber().equals("")){
 								txt_jid.setText(controllers.get(i).getSerialNumber());
 							}else{
 								txt_jid.setText(jid);
 							}
 						}
 					}
               	}else{
               		map.put("checked", "false");
               	}
               	
               	maps.add(map);
			}
			if(!jidInList && controllers.size()>0){//最后选择的不在下列中，默认选第一个
				seljid_pos = 0;
				controller = controllers.get(seljid_pos);
				jid = controller.getJid();
				ContentValues values = new ContentValues();
				values.put("lastmsgjid", controller.getJid());
				DataSupport.update(AppInfo.class, values, 1);
			
				maps.get(seljid_pos).put("checked", "true");
				if(controller.getDisplayname()!=null&&!controller.getDisplayname().equals("")){
					txt_jid.setText(controller.getDisplayname());
				}else{
					txt_jid.setText(jid);
				}
			}
			
			// Caps the jid list at half the screen height. Example: phoneh 1920 gives a 960px cap,
			// and if 55dp is 165px, six entries (990px) are cut to 960.
			if((maps.size()*GSUtil.dip2px(getApplicationContext(), 55))>(appInfo.getPhoneh()/2)){
				RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) jidlistview.getLayoutParams();
				laParams.height = (appInfo.getPhoneh()/2);;
				jidlistview.setLayoutParams(laParams);
			}
			
			jidAdapter = new LogsJidAdapter(LogsActivity.this,maps);
			jidlistview.setAdapter(jidAdapter);
		}
	}
	
	/**
	 * Reloads only when the notification preference is set; onCreate clears it, so a normal start
	 * loads once.
	 */
	@Override
	protected void onResume() {
		pause = false;
		// Resetting this lets the no-permission toast appear once again after each resume.
		noPermission = false;//图片没有权限提示
		boolean isnotification = gssetting.getBoolean("notification", false);//当前界面是否为通知点击后进入
		if(isnotification){
			gssetting.edit().putBoolean("notification", false).commit();
			if(appInfo!=null){
				 localjid = appInfo.getLastMsgJid();
				 if(localjid.equals("")){
					 localjid = appInfo.getJid();
				 }
				 name = appInfo.getUsername()+"@vendor.example";
				 userName = appInfo.getUsername();
		    	 }
			
			getjids();
			original();
		}
		super.onResume();
	}
	/**
	 * Keeps the code -5 toast to one showing until the next onResume.
	 */
	private boolean noPermission = false;
	/**
	 * Handles the three broadcast actions registered in onCreate: login elsewhere, a picture
	 * transfer, and a transfer result code.
	 */
	@Override	
	public void onMessage(Intent data) {
		 final String action = data.getAction();
	     final String msgid = data.getStringExtra("msgid");
	     
	     if(action.equals("cn.fennenia.iot.sso")){//有其他登陆，注销本次登陆
	    	ActivitysManager.addActivity(LogsActivity.this);
	    	// While paused, no dialog is shown. The dialog object is created once and then reused,
	    	// so later titles or texts do not replace the first ones.
	    	if(!pause){
				int title_resid = data.getIntExtra("dialog_title",0);
				if(title_resid==0) title_resid = R.string.hints;
				int msg_resid = data.getIntExtra("dialog_msg",0);
				if(msg_resid==0) msg_resid = R.string.loggedinother;
				if(customdialog==null){
					customdialog = new CustomDialog(LogsActivity.this, title_resid, msg_resid, this);
					customdialog.setCancelable(false);
				}
				customdialog.show();
	    	}
		}else if(action.equals("cn.fennenia.iot.trans")){
			// Only replies whose order name begins with "safetyMessage" belong to this screen. The
			// part after "_" is the msglist row the request was made for.
			if(msgid.startsWith("safetyMessage")){
				IotTrans iotTrans = data.getParcelableExtra("trans");
				if(iotTrans.getResultcode()==1){
			 		 String GSEvtDirectory = GsDirectory+userName+"/"+controller.getJid()+"/";
			 		 String[] orderNames = msgid.split("_");
			    	 String picidString = iotTrans.getEvtPic().getPicid();
			    	 // The picture id is split at "-": the part before is the event id used as the
			    	 // XML file name, and the part after holds the slot digit at its second
			    	 // character.
			    	 String piclocationString=picidString.split("-")[1];
			    	 String evtidString=picidString.split("-")[0];
			    	 // The event id comes from the reply. Checking that the resolved XML path
			    	 // stays inside the controller folder keeps writes from escaping it.
			    	 if(!isInsideDirectory(GSEvtDirectory, evtidString+".xml")){
			    		 return;
			    	 }
			    	 try {
			    		 bitmaps = GSBitmapUtils.parser(GSEvtDirectory+evtidString+".xml");
			    	 } catch (XmlPullParserException e) {
			    		 	e.printStackTrace();
			    	 } catch (IOException e) {
			    		 	e.printStackTrace();
			    	 }
			    	 // The cache entry with the same scene id is updated in place; if none exists
			    	 // a new entry is appended. The file is then rewritten whole.
			    	 boolean hasExist = false;
			    	 if(bitmaps!=null){
			    		 for(int i=0;i<bitmaps.size();i++){
			    			 if(bitmaps.get(i).getSceneID().equals(picidString)){
			    				 bitmaps.get(i).setTempBase64(iotTrans.getBase64());
			    				 bitmaps.get(i).setLen(iotTrans.getEvtPic().getLen());
			    				 hasExist = true;
			    			 	break;
			    			 }
			    		 }
			    	 }else{
			    		 bitmaps = new ArrayList<BitmapBase64>();
			    	 }
			    	 if(!hasExist){
			    		 BitmapBase64 base64 = new BitmapBase64();
			    		 base64.setTempBase64(iotTrans.getBase64());
			    		 base64.setLen(iotTrans.getEvtPic().getLen());
				    	 base64.setController(controller.getJid());
				    	 base64.setUsername(appInfo.getUsername());
				    	 base64.setSceneID(picidString);
				    	 base64.setLen(iotTrans.getEvtPic().getLen());
				    	 bitmaps.add(base64);
			    	 }
			    	 GSBitmapUtils.XmlFileCreator(bitmaps, evtidString, GSEvtDirectory);
			    	 // The field is cleared after writing, so the next reply parses its own file
			    	 // instead of reusing this list.
			    	 bitmaps = null;
			    	 
					 // Example: a position part whose second character is 2 replaces slot index 1
					 // of the row named in the order name.
					 int location = Integer.parseInt(piclocationString.substring(1, 2));
					 prepics.get(Integer.parseInt(orderNames[1])).remove(location-1);
					 prepics.get(Integer.parseInt(orderNames[1])).add(location-1, iotTrans.getBase64());
					 adapter.setbitmap(prepics);
					 adapter.notifyDataSetChanged();
				}else{
					GSUtil.showToast(LogsActivity.this, "图片获取失败,错误码:"+iotTrans.getResultcode(), 0, 2, 0);
				}
			}
		}else if("cn.fennenia.iot.result".equals(action)){
			if(msgid.startsWith("safetyMessage")){
				IotResult iotResult = data.getParcelableExtra("result");
				int code = iotResult.code();
				// -5 is the code this screen treats as missing picture permission.
				if(code==-5&&!noPermission){
					noPermission = true;
					GSUtil.showToast(getApplicationContext(), "没有权限获取图片", 0, 2, 0);
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		pause=true;
		super.onPause();
	}

	/**
	 * Both paths are made canonical first, so ".." or links in fileName are resolved. The target
	 * must then start with the folder path plus a separator. Example: "../a.xml" resolves outside
	 * and gives false; an IOException also gives false.
	 */
	private boolean isInsideDirectory(String dir, String fileName) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, fileName).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Parallel to msglist. Each entry is null or a list of picture strings, one slot per ps part,
	 * holding "" until the data is loaded.
	 */
	List<List<String>> prepics = new ArrayList<List<String>>();
   	private List<BitmapBase64> bitmaps = null; 
	/**
	 * Base folder on external storage; user and controller subfolders are appended to it.
	 */
	String GsDirectory = Environment.getExternalStorageDirectory()+"/gsiot/";
	
	@Override
	public void OnWebUserState(int mod) {
	}

	/**
	 * Web errors may be reported off the main thread, so the code is sent through handler case 6
	 * to show the toast.
	 */
	@Override
	public void OnResult(String method, int code) {
		Message msg = new Message();
		msg.what = 6;
		msg.obj = code;
		handler.sendMessage(msg);
	}

	@Override
	public void OnWebEmpower(List<HashMap<String, String>> empowers) {
	}

	/**
	 * Both web replies update the database for the current user; with no such user row, nothing
	 * happens.
	 */
	@Override
	public void OnWebJids(String method, List<String> jids) {
		User user = getUser_2();
		if (user == null){
			return;
		}
		
		if(method.equals("Blacklist")){//获取黑名单列表

			List<Controller> controllers = DataSupport.where("user_id=?",String.valueOf(user.getId())).find(Controller.class);
			
			boolean hasAll = false;
			for(int i=0;i<controllers.size();i++){
				boolean isBlackList = false;
				String jid = controllers.get(i).getJid();
				int ID = controllers.get(i).getId();
				// Jids are compared by the part before "@" only, so differing domain suffixes
				// still match.
				if(jid.contains("@")){
					jid = jid.substring(0,jid.indexOf("@"));
				}
				for(int j=0;j<jids.size();j++){
					// An "(all)" entry does not blacklist any controller; it sets the user's
					// notification column to 1, and its absence sets it to 0.
					if(jids.get(j).equals("(all)")){
						hasAll=true;
					}else{
						if(jid.equals(jids.get(j).split("@")[0])){
							isBlackList = true;
							
							ContentValues values = new ContentValues();
							values.put("blacklist", 1);
							DataSupport.update(Controller.class, values, ID);//修改ID相对应的Controllers表中的是否是黑名单
							
							break;
						} 
					}
				}
				// Every controller is written each time, so ones dropped from the server list get
				// their blacklist column reset to 0.
				if(!isBlackList){
					ContentValues values = new ContentValues();
					values.put("blacklist", 0);
					DataSupport.update(Controller.class, values, ID);//修改ID相对应的Controllers表中的是否是黑名单
				}
			}
			
			if(hasAll){
				ContentValues values = new ContentValues();
				values.put("notification", 1);
				DataSupport.update(User.class, values, user.getId());
			}else{
				ContentValues values = new ContentValues();
				values.put("notification", 0);
				DataSupport.update(User.class, values, user.getId());
			}
		}else if(method.equals("GetFromList")){//获取消息来源的中控列表
			// The blacklist request is chained here, so it always follows a GetFromList reply.
			getBackList(user.getUsername());//后续操作请求黑名单列表
			
			boolean hasChange = false;//本次判断中是否有JID不在当前控制器列表中
			
			for(int i=0;i<jids.size();i++){
				boolean isExistJid = false;
				String JID = jids.get(i);
				Controller controller;
				for(int j=0;j<maps.size();j++){
					controller = (Controller)maps.get(j).get("controller");
					String mjid = controller.getJid();
					if(mjid.contains("@")){
						mjid = mjid.substring(0,mjid.indexOf("@"));
					}
					if(JID.split("@")[0].equals(mjid)){
						isExistJid = true;
						break;
					}
				}
				// Unknown source jids become new Controller rows of type 2, saved for the user and
				// appended unchecked to the jid list.
				if(!isExistJid){
					hasChange = true;
					controller = new Controller();
					controller.setCtl_type(2);
					controller.setJid(JID+"@vendor.example");
					controller.setEnable(1);
					// "system" and "webservice" get fixed display names; any other jid is shown as
					// is.
					if(JID.equals("system")){
						controller.setDisplayname("系统公告");
					}else{
						if(JID.equals("webservice")){
							controller.setDisplayname("系统消息s");
						}else{
							controller.setDisplayname(JID);
						}
					}
					controller.setUser(user);
					controller.save();
					HashMap<String, Object> map = new HashMap<String, Object>();
		        	map.put("controller", controller);
		        	map.put("checked", "false");
		        	maps.add(map);
				}
			}
			
			// The adapter is refreshed only when entries were added.
			if(hasChange){
				jidAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Returns the first User row matching userName, or null when there is none.
	 */
	private User getUser_2() {

		List<User> users = DataSupport.where("username=?", userName).find(
				User.class);

		User user = null;
		if (users.size() > 0) {
			user = users.get(0);
		}
		return user;
	}
	
	/**
	 * 
	 * 图片文件如果不存在，会交互获取图片。
	 */
	
	private void getTrans(){
			// Runs after each sync and fills pictures for at most the first five rows (indexes 0
			// to 4), limiting how many downloads start at once.
			if(msglist.size()!=0){
                String GSEvtDirectory = GsDirectory+userName+"/"+controller.getJid()+"/";
				for(int i=0;i<msglist.size();i++){
					if(i>4){//限制进入联网下载图片的总数
						break;
					}
					if(msglist.get(i).getPs()!=null){
						// With a cache file, each part is handled separately: if the cache count
						// differs from the part count, every part is requested; otherwise only
						// parts whose cached string is "" are requested, and the rest are copied
						// into prepics.
						if(fileIsExists(GSEvtDirectory+msglist.get(i).getEvtid()+".xml")){
								String picidString = msglist.get(i).getPs();
								try {
									List<BitmapBase64> bitmaps = GSBitmapUtils.parser(GSEvtDirectory+msglist.get(i).getEvtid()+".xml");//反序列化
									
									int location ;
									if(bitmaps.size()>0){
										String[] picids = picidString.split(";");
										
										for(int m=0;m<picids.length;m++){
											location = Integer.parseInt(picids[m].substring(1, 2));
											if(bitmaps.size()!=picids.length){
												Intent intent = new Intent(this,IotService.class);//最后一张图片还没加载完
												intent.setAction("cn.fennenia.iot.trans");
												intent.putExtra("ps", picids[m]);
												intent.putExtra("evtid", msglist.get(i).getEvtid());
												intent.putExtra("tojid", controller.getJid());
												intent.putExtra("ordername", "safetyMessagePs_"+i);
												intent.putExtra("size", "s");
												startService(intent);
											}else{
												if(bitmaps.get(location-1).getTempBase64().equals("")){
													Intent intent = new Intent(this,IotService.class);//对于文件中没有的图片
													intent.setAction("cn.fennenia.iot.trans");
													intent.putExtra("ps", picids[m]);
													intent.putExtra("evtid", msglist.get(i).getEvtid());
													intent.putExtra("tojid", controller.getJid());
													intent.putExtra("ordername", "safetyMessagePs_"+i);
													intent.putExtra("size", "s");
													startService(intent);
												}else{
													prepics.get(i).remove(location-1);
													prepics.get(i).add(location-1, bitmaps.get(location-1).getTempBase64());
												}
											}
										}
									}
								} catch (XmlPullParserException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								adapter.setbitmap(prepics);
								adapter.notifyDataSetChanged();
						}else{
								// No cache file, so the whole ps is requested in one intent,
								// tagged with the row index for onMessage.
								Intent intent = new Intent(this,IotService.class);
								intent.setAction("cn.fennenia.iot.trans");
								intent.putExtra("ps", msglist.get(i).getPs());
								intent.putExtra("evtid", msglist.get(i).getEvtid());
								intent.putExtra("tojid", controller.getJid());
								intent.putExtra("ordername", "safetyMessagePs_"+i);
								intent.putExtra("size", "s");
								startService(intent);
						}
					}
				}
			}
	}
	
	/**判断文件是否存在
	 * 
	 */
	public boolean fileIsExists(String strFile)
	  {
	   // Returns true only when the file exists; any exception while checking counts as missing.
	   try
	   {
		   File f=new File(strFile);
	       if(!f.exists())
	      {
	       return false;
	      }
	   
	   }
	   catch (Exception e)
	   {
	    return false;
	   }
	  
	   return true;
	  }
	
}

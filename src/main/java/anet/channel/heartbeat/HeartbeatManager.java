/*
 * Schedules a one-shot alarm that later broadcasts to Receiver, which calls onPing on the object
 * returned by f.a(). One manager is created through the synchronized a(Context). a(int) builds one
 * reusable PendingIntent and sets an ELAPSED_REALTIME alarm, exact from KitKat on. The static
 * alarmPending flag is raised after each scheduling. Receiver does not reschedule, so a(int) must
 * be called again for each further beat.
 */
package anet.channel.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import anet.channel.f;
import anet.channel.util.ALog;

import java.util.Calendar;

public final class HeartbeatManager {

	/**
	 * Values returned by a(), picked by intervalIndex.
	 */
	private static final int[] INTERVALS = {20,65,70};
	
	private long startTime;
	private int intervalIndex;
	
	private static boolean alarmPending = false;
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager;
	private boolean e = false;
	private int[] f_2 = {0,0,0};
	private Context context;
	
	/**
	 * Use lazy-loading.
	 */
	private static HeartbeatManager instance = null;
	
	private HeartbeatManager(Context context){
		try{
			this.context = context;
			this.intervalIndex = 0;
			this.startTime = System.currentTimeMillis();
			// If this throws, alarmManager stays null and a(int) schedules nothing.
			this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
		}catch(Throwable e){
			ALog.b("HeartbeatManager", null, e);
		}
	}
	
	/**
	 * Only the first call's Context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static synchronized HeartbeatManager a(Context context){
		if(instance == null){
			instance = new HeartbeatManager(context);
		}
		return instance;
	}
	
	public final int a(){
		// intervalIndex must stay within 0..2. The constructor sets it to 0, so this returns 20.
		return INTERVALS[intervalIndex];
	}
	
	public final synchronized void a(int interval){
		if(this.alarmManager != null){
			if(startTime < 0){
				this.startTime = System.currentTimeMillis();
			}
			// Built once and reused. AlarmManager cancels an earlier alarm for the same
			// PendingIntent, so a second a(int) call replaces the pending alarm rather than adding
			// another.
			if(this.pendingIntent == null){
				Intent intent = new Intent(this.context, Receiver.class);
				intent.setAction("anetwork.channel.intent.action.COMMAND");
				intent.putExtra("command", 1);
				this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, 0);
			}
			if(ALog.a(ALog.Level.D)){
				ALog.a("heartbeat interval:" + interval + " ms", null);
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				Calendar calendar = Calendar.getInstance();
				// The trigger time is the elapsed-realtime clock moved forward by interval
				// milliseconds, e.g. 500000 and 20 give 500020. ELAPSED_REALTIME does not wake the
				// device, so the alarm may fire later if the device is asleep.
				calendar.setTimeInMillis(SystemClock.elapsedRealtime());
				calendar.add(Calendar.MILLISECOND, interval);
				boolean scheduled = false;
				try{
					this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), this.pendingIntent);
					scheduled = true;
				}catch(Exception e){
					ALog.c(e.toString(), null);
					e.printStackTrace();
				}finally{
					// fall back to an inexact alarm when setExact did not succeed
					if(!scheduled){
						this.alarmManager.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), this.pendingIntent);
					}
				}
			}else{
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(SystemClock.elapsedRealtime());
				calendar.add(Calendar.MILLISECOND, interval);
				this.alarmManager.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), this.pendingIntent);
			}
			// The receiver clears this on any broadcast.
			alarmPending = true;
			
		}
	}
	
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ALog.a("[onReceive]", null);
			alarmPending = false;
			String action = intent.getAction();
			// Only command 1 leads to onPing; any other action or command value, including the
			// default -1 for a missing extra, does nothing more.
			if("anetwork.channel.intent.action.COMMAND".equals(action)){
				int command = intent.getIntExtra("command", -1);
				switch(command){
				case 1:
					f.a().onPing();
					break;
				default:
					break;
				}
			}
		}
	}
}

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

	private static final int[] b = {20,65,70};
	
	private long d;
	private int c;
	
	private static boolean j = false;
	private PendingIntent h;
	private AlarmManager i;
	private boolean e = false;
	private int[] f_2 = {0,0,0};
	private Context g;
	
	/**
	 * Use lazy-loading.
	 */
	private static HeartbeatManager a = null;
	
	private HeartbeatManager(Context context){
		try{
			this.g = context;
			this.c = 0;
			this.d = System.currentTimeMillis();
			// If this throws, i stays null and a(int) schedules nothing.
			this.i = (AlarmManager) this.g.getSystemService(Context.ALARM_SERVICE);
		}catch(Throwable e){
			ALog.b("HeartbeatManager", null, e);
		}
	}
	
	/**
	 * Only the first call's context is kept; contexts passed later are ignored.
	 */
	public static synchronized HeartbeatManager a(Context context){
		if(a == null){
			a = new HeartbeatManager(context);
		}
		return a;
	}
	
	public final int a(){
		// Index c must stay within 0..2. The constructor sets it to 0, so this returns 20.
		return b[c];
	}
	
	public final synchronized void a(int interval){
		if(this.i != null){
			if(d < 0){
				this.d = System.currentTimeMillis();
			}
			// The PendingIntent is built once and reused, so each call replaces the pending alarm
			// instead of adding another.
			if(this.h == null){
				Intent intent = new Intent(this.g, Receiver.class);
				intent.setAction("anetwork.channel.intent.action.COMMAND");
				intent.putExtra("command", 1);
				this.h = PendingIntent.getBroadcast(this.g, 0, intent, 0);
			}
			if(ALog.a(ALog.Level.D)){
				ALog.a("heartbeat interval:" + interval + " ms", null);
			}
			// From API 19, set() is inexact, so setExact is tried first and set() is the fallback.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				Calendar calendar = Calendar.getInstance();
				// Calendar is used only for millisecond arithmetic on elapsedRealtime. For
				// example, 1000000 plus an interval of 20000 triggers at 1020000. ELAPSED_REALTIME
				// alarms do not wake the device.
				calendar.setTimeInMillis(SystemClock.elapsedRealtime());
				calendar.add(Calendar.MILLISECOND, interval);
				boolean scheduled = false;
				try{
					this.i.setExact(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), this.h);
					scheduled = true;
				}catch(Exception e){
					ALog.c(e.toString(), null);
					e.printStackTrace();
				}finally{
					// fall back to an inexact alarm when setExact did not succeed
					if(!scheduled){
						this.i.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), this.h);
					}
				}
			}else{
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(SystemClock.elapsedRealtime());
				calendar.add(Calendar.MILLISECOND, interval);
				this.i.set(AlarmManager.ELAPSED_REALTIME, calendar.getTimeInMillis(), this.h);
			}
			// j is true while an alarm is pending; the receiver clears it on any broadcast.
			j = true;
			
		}
	}
	
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent)
		{
			ALog.a("[onReceive]", null);
			j = false;
			String action = paramIntent.getAction();
			if("anetwork.channel.intent.action.COMMAND".equals(action)){
				// Only command 1 is acted on. A missing extra reads as -1 and is ignored.
				int command = paramIntent.getIntExtra("command", -1);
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

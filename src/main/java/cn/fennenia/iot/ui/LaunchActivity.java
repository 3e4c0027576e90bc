/*
 * Shows a splash screen for 1.5 seconds, then routes the user. When the stored AppInfo names a
 * user with a saved password and a controller matching the saved jid, it starts a service login,
 * configures the IotDeviceManager singleton and opens a main screen. Every other case goes to the
 * login screen.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.AppInfo;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.User;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.GSEncryptionAndDecryption;
import cn.fennenia.iot.system.IotDeviceManager;
import cn.fennenia.iot.util.GSUtil;

import java.util.List;

import org.litepal.crud.DataSupport;

public class LaunchActivity extends Activity {  
	private AppInfo appInfo;
	/**
	 * Runs the routing step after the delay. The back key removes the pending callback so no
	 * screen opens after leaving.
	 */
	Handler handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState)  
    {  
         super.onCreate(savedInstanceState);  
         requestWindowFeature(Window.FEATURE_NO_TITLE);   
         setContentView(R.layout.launch);   
         // On first launch an empty AppInfo row is saved, but the field stays null, so the
         // runnable goes to login.
         appInfo=DataSupport.findFirst(AppInfo.class);
         if (appInfo==null) {
			AppInfo appinfo_new=new AppInfo();
			appinfo_new.save();
		}
         handler.postDelayed(runnable, 1500);
    }
    
    private void gotoLogin(){
    	Intent login=new Intent(LaunchActivity.this,LoginActivity.class);
		startActivity(login);
		this.finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode==KeyEvent.KEYCODE_BACK) {
			handler.removeCallbacks(runnable);
		}
    	return super.onKeyDown(keyCode, event);
    }
    
    Runnable runnable=new Runnable() {
		@Override
		public void run() {
			if(appInfo==null){
				gotoLogin();
			}else{
				String username=appInfo.getUsername();
				String jid=appInfo.getJid();
				// A missing username becomes "", so the query argument is never null.
				if (username==null) {
					username="";
				}
				List<User> users=DataSupport.where("username=?",username).find(User.class);
				
				if (users.size()>0) {
					final User user=users.get(0);
					if (user.getPassword()==null||user.getPassword().equals("")) {
						gotoLogin();
					}else{
						Controller ctler = null;
						List<Controller> controlers=user.getControllers();
						boolean hasjid=false;
						// If several controllers share the jid, the last match is kept.
						for (int i = 0; i < controlers.size(); i++) {
							if (controlers.get(i).getJid().equals(jid)) {
								hasjid=true;
								ctler = controlers.get(i);
							}
						}
						if (hasjid) {
							Intent iotService=new Intent(LaunchActivity.this,IotService.class);
							iotService.setAction("cn.fennenia.iot.login");
							iotService.putExtra("username", user.getUsername());
							iotService.putExtra("password", GSEncryptionAndDecryption.decryptionPassword(user.getPassword()));
							iotService.putExtra("sso", user.getSso());
							startService(iotService);
							
							// Reuses the existing manager when there is one, updating only its
							// credentials, and sets the jid in both cases.
							IotDeviceManager iot=IotDeviceManager.getInstance();
							if (iot==null) {
								iot=IotDeviceManager.buildInstance(username, GSEncryptionAndDecryption.decryptionPassword(user.getPassword()));
							}else{
								iot.setUsername(username);
								iot.setPassword(GSEncryptionAndDecryption.decryptionPassword(user.getPassword()));
							}	
							iot.setIotJid(jid);
							Intent mainIntent;  
							boolean hasGesture=false;
							// hasGesture is true only when a non-empty gesture password is stored;
							// the next screen receives it.
							if (user.getGesturepwd()==null||user.getGesturepwd().equals("")) 
								hasGesture=false;
							else 
								hasGesture=true;
							// Robot jids go to WatchmenIndexActivity when wm_updated is 1, and to
							// LoadingDataActivity otherwise; every other jid goes to
							// SecurityActivity.
							if ( GSUtil.isRobotJid(jid) ) {
								if ( ctler.getWm_updated() == 1 )
									mainIntent=new Intent(LaunchActivity.this, WatchmenIndexActivity.class);  
								else
									mainIntent = new Intent(LaunchActivity.this, LoadingDataActivity.class); 
							}	
							else
								mainIntent=new Intent(LaunchActivity.this, SecurityActivity.class);  
							mainIntent.putExtra("hasGesture",hasGesture);
							startActivity(mainIntent);     
							finish();  
						}else{
							gotoLogin();
						}
					}
				}else{
					gotoLogin();
				}
			}
		}
	};
}

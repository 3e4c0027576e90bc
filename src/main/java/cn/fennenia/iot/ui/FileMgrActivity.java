/*
 * Shows the progress of a software-update download and lets the user stop, restart or install it.
 * A receiver registered in onCreate listens for three actions; it copies the broadcast progress
 * and update info into shared fields and refreshes the views. cancel() reads those same fields to
 * decide whether to ask DownloadService to stop, to restart with the last info, or to open the
 * finished package for installation. On the sso action the receiver shows a non-cancelable dialog
 * whose button sends the user back to login. The receiver is unregistered in onDestroy.
 */
package cn.fennenia.iot.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.system.ActivitysManager;
import cn.fennenia.iot.system.DownloadService;
import cn.fennenia.iot.system.UpdateInfo;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.CustomDialog;
import cn.fennenia.iot.widgets.CustomDialog.LeaveDialogListener;

import java.io.File;

public class FileMgrActivity extends BaseActivity implements OnClickListener {
	private TextView back;
	private ProgressBar progressBar;
	private Button cancel;
	private TextView txtprogress;
	private TextView filename;
	
	private TextView state;
	
	/**
	 * True while the button acts as "stop"; cancel() flips it on each tap below 100 percent.
	 */
	private Boolean isdownload = true;
	/**
	 * Percent from 0 to 100; once it reaches 100, cancel() takes the install branch.
	 */
	private int progress = 0;
	
	private UpdateInfo info;
	
	private MyReceiver receiver;
	private CustomDialog customdialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.filemgr);
		super.onCreate(savedInstanceState);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		txtprogress = (TextView)findViewById(R.id.rate);
		filename = (TextView)findViewById(R.id.Name);
		back = (TextView)findViewById(R.id.back);
		back.setOnClickListener(this);
		cancel = (Button)findViewById(R.id.cancel);
		
		state = (TextView)findViewById(R.id.state);
		//判断活动状态
		if("yes".equals(getIntent().getStringExtra("completed"))){
			progress = 100;
			info = getIntent().getParcelableExtra("info");
			progressBar.setProgress(100);
			txtprogress.setText(R.string.defalut_percente);
			cancel.setText(R.string.install);
		}
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.softwareupdate");
		filter.addAction("cn.fennenia.iot.softwarecancel");
		filter.addAction("cn.fennenia.iot.sso");
		// From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
		// accepts only this app's broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}


	/**
	 * For example, at 40 percent with isdownload true, a tap sends the cancel action and relabels
	 * the button; a second tap resends the last info to restart.
	 */
	public void cancel(View view){
		if(progress < 100){
			if(isdownload){
				//停止下载
				Intent intent = new Intent(this,DownloadService.class);
				intent.putExtra("cancel", true);
				intent.setAction("cn.fennenia.iot.softwarecancel");
				startService(intent);
				isdownload = false;
				cancel.setText(R.string.download);
			}else{
				//开启下载
				Intent intent = new Intent(this,DownloadService.class);
				intent.putExtra("info", info);
				intent.setAction("cn.fennenia.iot.softwareupdate");
				startService(intent);
				isdownload = true;
				cancel.setText(R.string.cancel);
			}
			
		}else{
			//安装应用
	    	String sdpath = Environment.getExternalStorageDirectory()+"/";
	    	File apkfile = new File(sdpath+"gsss/download",info.getName());
	    	if(apkfile.exists()){
	    		Intent i = new Intent(Intent.ACTION_VIEW); 
	  	      	i.setDataAndType(Uri.parse("file://"+apkfile.toString()),"application/vnd.android.package-archive"); 
	  	      	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	  	      	startActivity(i); 
	    	}   	
		}
	}



	private class MyReceiver extends BroadcastReceiver implements LeaveDialogListener{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("cn.fennenia.iot.softwareupdate")){
				Bundle bundle = intent.getExtras();
				txtprogress.setVisibility(View.VISIBLE);
				// Each broadcast overwrites progress and info, so a later restart in cancel() uses
				// the newest info.
				progress = bundle.getInt("progress");
				info = bundle.getParcelable("info");
				progressBar.setProgress(progress);
				txtprogress.setText(progress+"%");
				filename.setText(info.getName());
				state.setText(R.string.downloading);
				// At 100 the button switches to install and the bar and percentage are hidden.
				if(progress == 100){
					cancel.setText(R.string.install);
					state.setText(R.string.download_finiish);
					progressBar.setVisibility(View.INVISIBLE);
					txtprogress.setVisibility(View.GONE);
				}
			}else if(action.equals("cn.fennenia.iot.softwarecancel")){
				Bundle bundle = intent.getExtras();
				// Info is kept here so that restarting from cancel() can send it again.
				info = bundle.getParcelable("info");
				txtprogress.setText("0%");
				txtprogress.setVisibility(View.GONE);
				progressBar.setProgress(0);
				state.setText(R.string.redownload);
			}  else if(action.equals("cn.fennenia.iot.sso")){
				// A missing or zero resource id falls back to the default title and message.
				int title_resid = intent.getIntExtra("dialog_title", 0);
			    if(title_resid == 0){
			    	title_resid =  R.string.hints;
			    }
			    int msg_resid = intent.getIntExtra("dialog_msg", 0);
			    if(msg_resid == 0){
			    	msg_resid = R.string.loggedinother;
			    }
				// The dialog is built only once, so later broadcasts reuse the first title and
				// message.
				if(customdialog == null){
					customdialog = new CustomDialog(FileMgrActivity.this,title_resid,msg_resid,this);  
					customdialog.setCancelable(false);
				}
				customdialog.show();
			}
		}
		
		@Override
		public void onClick(View v) {
	        // Sets safetoexit, hands the current username to GSUtil.moveLoginInfo, starts
	        // LoginActivity, then clears all tracked activities before closing the dialog and this
	        // screen.
	        gssetting.edit().putBoolean("safetoexit", true).commit();
	        GSUtil.moveLoginInfo(base_appInfo.getUsername());
			Intent loginintent = new Intent();
		    loginintent.setClass(FileMgrActivity.this, LoginActivity.class);
		    startActivity(loginintent);
		    ActivitysManager.removeAllActivity();
		    customdialog.dismiss();
		    finish();
		}
		
	}

	@Override
	public void onClick(View v) {
		// The base class handles its shared clicks first; here only back is handled, by finishing.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

}

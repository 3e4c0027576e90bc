/*
 * Lets the user choose when a linkage applies: the all-day option, or a custom time picked through
 * a LinkageDatePicker. The incoming "times" extra decides which check mark is shown at start. The
 * visible check mark is the state that closing the screen reads to return a "time" extra with
 * result code 11112.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.widgets.LinkageDatePicker;

public class LinkageTimeActivity extends BaseActivity implements View.OnClickListener {
	private TextView back;
	private TextView linkageTime;
	private RelativeLayout rl_allDay;
	private RelativeLayout rl_custom;
	private ImageView img_allDay;
	private ImageView img_custom;
	private LinkageDatePicker timePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_linkage_time);
		super.onCreate(savedInstanceState);
		String time=this.getIntent().getStringExtra("times");
		initViews();
		initDatePicker();

		// Any value other than the all-day text is treated as a custom time and shown in the
		// label.
		if(time.equals("全天")){
			img_allDay.setVisibility(View.VISIBLE);
		}else{
			img_custom.setVisibility(View.VISIBLE);
			linkageTime.setText(time);
		}
	}

	private void initViews() {
		back = (TextView) findViewById(R.id.back);
		linkageTime = (TextView) findViewById(R.id.linkage_time);
		rl_allDay = (RelativeLayout) findViewById(R.id.rl_all_day);
		rl_custom = (RelativeLayout) findViewById(R.id.rl_custom_time);
		img_allDay = (ImageView) findViewById(R.id.img_allDay_select);
		img_custom = (ImageView) findViewById(R.id.img_custom_select);

		rl_allDay.setOnClickListener(this);
		rl_custom.setOnClickListener(this);
		back.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			Intent dataIntent = new Intent();
			// If neither check mark is visible, the result intent carries no "time" extra.
			if(img_allDay.getVisibility()==View.VISIBLE){
				dataIntent.putExtra("time", "全天");
			}else if(img_custom.getVisibility()==View.VISIBLE){
				dataIntent.putExtra("time", linkageTime.getText());
			}
			setResult(11112, dataIntent);
			finish();
			break;
		case R.id.rl_all_day:
			img_allDay.setVisibility(View.VISIBLE);
			img_custom.setVisibility(View.INVISIBLE);
			
			break;
		case R.id.rl_custom_time:	
			// The picker opens at the time currently shown; its handler below then switches the
			// selection to custom.
			timePicker.show(linkageTime.getText().toString());
			break;

		default:
			break;

		}

	}

	@Override
	public void onBackPressed() {
		// The system back key takes the same path as the back view, so the selection is returned
		// either way.
		onClick(back);
	}

	private void initDatePicker() {

		timePicker = new LinkageDatePicker(this, new LinkageDatePicker.ResultHandler() {
			@Override
			public void handle(String time) {
				linkageTime.setText(time);
				img_allDay.setVisibility(View.INVISIBLE);
				img_custom.setVisibility(View.VISIBLE);
			}
		});
		timePicker.showSpecificTime(false);
		timePicker.setIsLoop(true);
	}

}

/*
 * Shows the compare-capture layout; the back text is the only control handled, and it closes the
 * screen.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.fennenia.iot.R;

/*
 * 抓图对比（设置页的入口已隐藏）
 * */
public class CompareCaptureActivity extends Activity implements View.OnClickListener {
	private TextView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compare_capture);
		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}

/*
 * Shows a web page from the url extra under a fixed notice title, with a progress bar and a
 * refresh action. The chrome client drives the progress bar, and the view client decides how
 * in-page navigation is handled. onClick handles back and reload, plus a retry area that either
 * loads the url again or hides the WebView when offline.
 */
package cn.fennenia.iot.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.util.GSUtil;

public class GSWebViewActivity extends BaseActivity 
{
	private TextView title;
	private TextView back;
	private TextView refresh;
	private TextView cut;
	private WebView webview;
	private ProgressBar pro;
	private LinearLayout ll_reload;
	private String urlString;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.layout_foreground);
		super.onCreate(savedInstanceState);
		urlString = getIntent().getStringExtra("url");
		// With no url, the screen shows an error toast and returns before initViews, so no view is
		// bound and no listener is set.
		if (urlString == null || urlString.equals("")) 
		{
			GSUtil.showToast(this, "加载出错", 0, 2, 0);
			return;
		}
		initViews();
		title.setText("系统公告");
		webview.loadUrl(urlString);
	}
	
	private void initViews() {
		refresh = (TextView)findViewById(R.id.refresh);
		title = (TextView)findViewById(R.id.title);
		back = (TextView)findViewById(R.id.back);
		cut = (TextView)findViewById(R.id.cut);
		webview = (WebView)findViewById(R.id.web);
		webview.setWebViewClient(new GSWebViewClient());
		webview.setWebChromeClient(new GSWebChromeClient());
		pro = (ProgressBar)findViewById(R.id.progress);
		ll_reload = (LinearLayout)findViewById(R.id.ll_reload);
		cut.setText("刷新");
		cut.setOnClickListener(this);
		ll_reload.setOnClickListener(this);
		refresh.setVisibility(View.GONE);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
	}

	private class GSWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress) 
		{
			// The bar is made visible on every update and hidden again once progress reaches 100,
			// so each reload shows it anew.
			pro.setVisibility(View.VISIBLE);
			pro.setProgress(newProgress);
			if (newProgress == 100)
			{
				pro.setVisibility(View.GONE);
			}
		}
	}
	private class GSWebViewClient extends WebViewClient
	{
		// Links inside the page are not followed
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			return true;
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		switch (v.getId()) 
		{
			case R.id.back:
				finish();
				break;
			// The view labelled "刷新" reloads the current page; the separate refresh view is hidden
			// in initViews.
			case R.id.cut:
				webview.reload();
				break;
			case R.id.ll_reload:
				// The retry area checks connectivity first. When online, it makes the WebView
				// visible and loads the url from the extra again; when offline, it hides the
				// WebView.
				if (urlString == null || urlString.equals("")) 
				{
					GSUtil.showToast(this, "加载出错", 0, 2, 0);
					return;
				}
				if (GSUtil.isConnectingToInternet(this)) 
				{
					// GONE is set by the offline branch below.
					if (webview.getVisibility() == View.GONE) 
					{
						webview.setVisibility(View.VISIBLE);
					}
					webview.loadUrl(urlString);
				}
				else
				{
					webview.setVisibility(View.GONE);
				}
				
				break;
		}
	}
}

/*
 * A loading dialog with an animated image and one line of text. createDialog applies the
 * CustomProgressDialog style and the layout and centers the window. setMessage looks its TextView
 * up in that layout, so it only works on dialogs made by createDialog, and it returns the dialog
 * so calls can be chained before show.
 */
package cn.fennenia.iot.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fennenia.iot.R;

/**
 * 加载中对话框：转动的图片（loadingImageView 背景为帧动画）加一行提示文字。
 * 用法：createDialog(context)，setMessage(..)，show()。
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 窗口显示后才能启动帧动画
		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);
		// The image's background must be an AnimationDrawable, or this cast fails; start is called
		// on every focus change.
		AnimationDrawable animation = (AnimationDrawable) imageView.getBackground();
		animation.start();
	}

	public CustomProgressDialog setMessage(int resId) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(resId);
		return this;
	}

	public CustomProgressDialog setMessage(String message) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(message);
		return this;
	}
}

/*
 * Draws a two-state switch as a pill-shaped track with a round thumb. onDraw reads isChecked and
 * isEnabled on every pass, while toggling and listener notification come unchanged from
 * CompoundButton.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：圆角轨道加圆形滑块，点击切换选中状态（CompoundButton.toggle），
 * 状态变化照常通知 OnCheckedChangeListener。
 */
public class SwitchButton extends CompoundButton {

	private static final int COLOR_ON = 0xff4cd964;
	private static final int COLOR_OFF = 0xffdddddd;
	private static final int COLOR_THUMB = 0xffffffff;
	private static final int COLOR_DISABLED = 0x80ffffff;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF track = new RectF();
	private float density;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setClickable(true);
		setFocusable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 默认 51dp x 31dp
		int w = (int) (51 * density) + getPaddingLeft() + getPaddingRight();
		int h = (int) (31 * density) + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps that default size unless the parent's spec is exact or smaller.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		float height = bottom - top;
		// Nothing is drawn when the padding leaves no room for the track.
		if (right <= left || height <= 0) {
			return;
		}
		// A corner radius of half the height makes both track ends semicircles; for example a
		// height of 31 gives a radius of 15.5.
		float radius = height / 2;
		track.set(left, top, right, bottom);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(track, radius, radius, paint);

		// 滑块：选中在右，未选中在左
		float inset = 2 * density;
		// The thumb sits 2dp inside the track end; for example a radius of 15.5 at density 1
		// leaves a thumb radius of 13.5.
		float thumbRadius = radius - inset;
		float cx = isChecked() ? right - radius : left + radius;
		paint.setColor(COLOR_THUMB);
		canvas.drawCircle(cx, top + radius, thumbRadius, paint);
		// A disabled switch is shown by drawing half-transparent white over the whole track and
		// thumb.
		if (!isEnabled()) {
			paint.setColor(COLOR_DISABLED);
			canvas.drawRoundRect(track, radius, radius, paint);
		}
	}
}

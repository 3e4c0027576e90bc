/*
 * Draws one dashed line through the middle of the view, choosing horizontal or vertical by
 * comparing width and height on every draw.
 */
package cn.fennenia.iot.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 虚线：宽大于高时画横线，否则画竖线，线居中。
 */
public class DashedLineView extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();

	public DashedLineView(Context context) {
		this(context, null);
	}

	public DashedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffcccccc);
		paint.setStrokeWidth(density);
		// Both lengths are scaled by density, so the pattern is 4dp dash and 3dp gap, with a 1dp
		// stroke.
		paint.setPathEffect(new DashPathEffect(new float[] { 4 * density, 3 * density }, 0));
		// 硬件加速下虚线效果会丢失
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		path.reset();
		// A square view (w == h) takes the horizontal branch.
		if (w >= h) {
			path.moveTo(0, h / 2f);
			path.lineTo(w, h / 2f);
		} else {
			path.moveTo(w / 2f, 0);
			path.lineTo(w / 2f, h);
		}
		canvas.drawPath(path, paint);
	}
}

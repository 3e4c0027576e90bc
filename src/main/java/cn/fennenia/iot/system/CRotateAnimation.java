/*
 * Rotates a view about the vertical axis through a given center over 800 ms and keeps the end
 * state. It reports progress to an optional listener on each frame.
 */
package cn.fennenia.iot.system;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 绕中心点的Y轴翻转动画（半圈）。过半时视图已转到侧面，
 * 调用者通过InterpolatedTimeListener在此时换上另一面的内容；
 * 后半段角度减去180度，使新内容不显示为镜像。reverse为反向翻转。
 */
public class CRotateAnimation extends Animation {
	private static final long DURATION = 800;

	private final float centerX;
	private final float centerY;
	private final boolean reverse;
	private Camera camera;
	private InterpolatedTimeListener listener;

	public CRotateAnimation(float centerX, float centerY, boolean reverse) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.reverse = reverse;
		setDuration(DURATION);
		setFillAfter(true);
	}

	public void setInterpolatedTimeListener(InterpolatedTimeListener listener) {
		this.listener = listener;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera exists only after initialize, which the animation framework calls before
		// applyTransformation.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (listener != null) {
			listener.interpolatedTime(interpolatedTime);
		}
		float degrees = 180f * interpolatedTime;
		// Example: at 0.25 the angle is 45, at 0.5 it is 90, at 0.75 it becomes 135 minus 180,
		// which is -45, and at 1.0 it is 0, so the view ends flat.
		if (interpolatedTime > 0.5f) {
			degrees -= 180f;
		}
		if (reverse) {
			degrees = -degrees;
		}
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Shifting by minus the center before the camera matrix and back afterwards makes the
		// rotation pivot on the center instead of the top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

	/** 动画进度回调（0~1） */
	public interface InterpolatedTimeListener {
		void interpolatedTime(float interpolatedTime);
	}
}

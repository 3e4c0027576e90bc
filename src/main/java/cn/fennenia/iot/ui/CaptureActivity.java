/*
 * Scans a QR code from the live camera preview and returns its text. Preview frames are taken one
 * at a time and passed to a background HandlerThread, where a ZXing QRCodeReader decodes the
 * luminance. The result goes back to the main-thread handler: on success it beeps and finishes
 * with the text, and on failure it asks the camera for one more frame. The camera opens only once
 * both the surface exists and the activity is resumed. Either surfaceCreated or onResume opens it,
 * whichever comes last. onPause closes the camera and quits the decode thread.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.fennenia.iot.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

/**
 * 二维码扫描：相机预览帧交给解码线程，识别出二维码后把文字放在 "result" 里以 RESULT_OK 返回。
 * One frame is decoded at a time; a failed frame asks the camera for the next one.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private SurfaceView preview;
	private ImageView scanLine;
	/**
	 * Set true in surfaceCreated and false in surfaceDestroyed; onResume reads it to decide
	 * whether it must open the camera itself.
	 */
	private boolean hasSurface = false;
	private Camera camera;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * Used only on the decode thread, one frame at a time, and reset after every frame.
	 */
	private QRCodeReader reader = new QRCodeReader();

	/** 主线程：解码结果 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				returnResult((String) msg.obj);
			} else if (msg.what == R.id.decode_failed) {
				requestPreviewFrame();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		preview = (SurfaceView) findViewById(R.id.capture_preview);
		scanLine = (ImageView) findViewById(R.id.capture_scan_line);
		// 扫描线在取景框里上下移动
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0.9f);
		animation.setDuration(4500);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		scanLine.startAnimation(animation);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread is made on every resume because onPause quits the previous one, and a Java
		// thread cannot be started twice.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		// 从后台回来时 surface 还在，不会再回调 surfaceCreated
		if (hasSurface) {
			openCamera(preview.getHolder());
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		decodeThread.quit();
		// Drops results already posted by the decode thread, so a late success cannot return a
		// result and finish a paused screen.
		handler.removeMessages(R.id.decode_succeeded);
		handler.removeMessages(R.id.decode_failed);
		super.onPause();
	}

	private void openCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			// getSupportedFocusModes may return null, so the focus mode is only changed when
			// continuous-picture focus is listed.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Rotates only what the surface shows; the frames handed to onPreviewFrame keep the
			// sensor's landscape layout.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Asks for the first frame; every later request comes from a decode_failed message.
			requestPreviewFrame();
		} catch (Exception e) {
			// 相机打不开（被占用或没有权限）
			e.printStackTrace();
			closeCamera();
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before release so no frame is delivered for a camera that is
			// being released.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void requestPreviewFrame() {
		if (camera != null) {
			// A one-shot callback fires for a single frame and is then removed, so at most one
			// frame is being decoded at any time.
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is read for each frame and travels as arg1 and arg2 of the message,
		// then becomes decode's width and height.
		Camera.Size size = camera.getParameters().getPreviewSize();
		decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/**
	 * Runs on the decode thread. The frame is NV21: its first width*height bytes are the
	 * luminance the reader needs; a QR code is found in any rotation, so the landscape frame is
	 * used as it is.
	 */
	private void decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			// Throws a ReaderException subclass when no readable QR code is in the frame, which
			// turns into decode_failed.
			Result result = reader.decode(bitmap);
			handler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
		} catch (ReaderException e) {
			handler.sendEmptyMessage(R.id.decode_failed);
		} finally {
			reader.reset();
		}
	}

	private void returnResult(String text) {
		// MediaPlayer.create returns null when the sound cannot be prepared, and then no beep
		// plays; finish does not wait for the beep.
		android.media.MediaPlayer beep = android.media.MediaPlayer.create(this, R.raw.beep);
		if (beep != null) {
			beep.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(android.media.MediaPlayer mp) {
					mp.release();
				}
			});
			beep.start();
		}
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("result", text);
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first surfaceCreated after a surfaceDestroyed opens the camera.
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}

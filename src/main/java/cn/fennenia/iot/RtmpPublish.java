/*
 * Wraps a native RTMP publisher. The static block runs native_init once per class load, and each
 * constructor registers its object through native_setup. start, stop, pushData and the init
 * methods go straight to native code. Native code reports events through postEventFromNative,
 * which forwards start and stop to one handler shared by every instance.
 */
package cn.fennenia.iot;

import java.lang.ref.WeakReference;

public class RtmpPublish {

	/**
	 * Static, so setHandler on any instance replaces the handler seen by all of them.
	 */
	private static IRtmpPublishHandler mPubishHandler = null;

	public static final int PUBLISH_FAIL_NONE = 0;

	public static final int PUBLISH_FAIL_SETUP_URL = -1;

	public static final int PUBLISH_FAIL_CONNECT = -2;

	public static final int PUBLISH_FAIL_STREAM = -3;

	public static final int PUBLISH_FAIL_PACKET = -4;

	public static final int PUBLISH_FAIL_ENCODE = -5;

	public static final int PUBLISH_INFO_UNKNOWN = 1;

	public static final int PUBLISH_INFO_STARTED = 500;

	public static final int PUBLISH_INFO_STOPPED = 600;

	private static final native void native_init() throws RuntimeException;

	private final native void native_setup(Object rtmppublish_this);

	private native void _start(String url) throws IllegalStateException;

	private native void _stop() throws IllegalStateException;

	public native void pushData(int type, byte[] buff)
			throws IllegalStateException;

	public native void initAudio(int channelConfig, int sampleRateHz, int bitrate)
			throws IllegalStateException;

	public native void initVideo(int width, int height, int fps, int bitrate)
			throws IllegalStateException;

	private int mNativeContext; // accessed by native methods

	static {
		native_init();
	}

	public RtmpPublish() {
		// Passes a weak reference rather than this, so the native side's reference does not by
		// itself keep the object alive.
		native_setup(new WeakReference<RtmpPublish>(this));
	}

	public void start(String url) throws IllegalStateException {
		_start(url);
	}

	public void stop() throws IllegalStateException {
		_stop();
	}

	public interface IRtmpPublishHandler {
		public void onPublishStart();

		public void onPublishStop(int reason);
	}

	/*
	 * Called from native code when a publish event happens. Start and stop
	 * events are passed directly to the registered handler, if any.
	 */
	@SuppressWarnings("rawtypes")
	private static void postEventFromNative(Object mediaplayer_ref, int what,
			int arg1, int arg2, Object obj) {
        // what values other than 500 and 600 are ignored. A STOPPED event forwards arg1 as the
        // reason, e.g. arg1 -2 reaches onPublishStop(-2).
        switch(what) {
        case RtmpPublish.PUBLISH_INFO_STARTED:
			if (mPubishHandler != null) {
				mPubishHandler.onPublishStart();
			}
			break;

        case RtmpPublish.PUBLISH_INFO_STOPPED:
			if (mPubishHandler != null) {
				mPubishHandler.onPublishStop(arg1);
			}
			break;
        }
	}

	public void setHandler(IRtmpPublishHandler ph) {
		mPubishHandler = ph;
	}
}

package cn.fennenia.iot;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Stream player of the native library "gsiotclient" (loaded by GSIOTLoader). Native code draws the
 * video into the display surface and hands decoded audio back through IAudioHandler.
 */
public class MediaPlayer {

	/**
	 * Audio event codes native code posts through postEventFromNative. Buffers come as obj.
	 */
	public static final int MEDIA_AUDIO_START = 1;

	public static final int MEDIA_AUDIO_STOP = 2;

	public static final int MEDIA_AUDIO_QUIT = 3;

	public static final int MEDIA_AUDIO_SHORT_BUFFER = 4;

	public static final int MEDIA_AUDIO_BYTE_BUFFER = 5;

	private IAudioHandler mAudioHandler = null;

	private static final native void native_init() throws RuntimeException;

	private final native void native_setup(Object mediaplayer_this);

	private native void _setDataSource(String url)
			throws IOException, IllegalArgumentException, IllegalStateException;

	private native void _setVideoSurface(Surface surface) throws IOException, IllegalStateException;

	private native void _prepare() throws IOException, IllegalStateException;

	private native void _start() throws IllegalStateException;

	private native void _suspend() throws IllegalStateException;

	/**
	 * Native code reads and writes this field by name, so renaming or removing it breaks the
	 * native side.
	 */
	private int mNativeContext; // accessed by native methods

	static {
		native_init();
	}

	public MediaPlayer() {
		// Native code gets a WeakReference, so holding it does not keep this object reachable.
		native_setup(new WeakReference<MediaPlayer>(this));
	}

	/** rtmp url of the stream */
	public void setDataSource(String url)
			throws IOException, IllegalArgumentException, IllegalStateException {
		_setDataSource(url);
	}

	/** A null holder clears the video output. */
	public void setDisplay(SurfaceHolder holder) throws IOException, IllegalStateException {
		Surface surface = holder != null ? holder.getSurface() : null;
		_setVideoSurface(surface);
	}

	public void prepare() throws IOException, IllegalStateException {
		_prepare();
	}

	public void start() {
		_start();
	}

	/** Stops playing and closes the stream; setDataSource and prepare start the next one. */
	public void suspend() {
		_suspend();
	}

	public void setAudioHandler(IAudioHandler handler) {
		mAudioHandler = handler;
	}

	/**
	 * Decoded audio goes to the host, which plays it (AudioTrack).
	 */
	public interface IAudioHandler {
		/** Returns 0 when the output is ready, -1 when it could not be set up. */
		public int onAudioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames);

		public void onAudioWriteShortBuffer(short[] buffer);

		public void onAudioWriteByteBuffer(byte[] buffer);

		public void onAudioStart();

		public void onAudioStop();

		public void onAudioQuit();
	}

	/*
	 * Called from native code before the first audio buffer. Without a handler there is no audio
	 * output, which native code is told with -1.
	 */
	@SuppressWarnings("unchecked")
	private static int audioInitFromNative(Object mediaplayer_ref, int sampleRate, boolean is16Bit,
			boolean isStereo, int desiredFrames) {
		MediaPlayer mp = ((WeakReference<MediaPlayer>) mediaplayer_ref).get();
		if (mp == null || mp.mAudioHandler == null) {
			return -1;
		}
		return mp.mAudioHandler.onAudioInit(sampleRate, is16Bit, isStereo, desiredFrames);
	}

	/*
	 * Called from native code for the other audio events; buffers come as obj.
	 */
	@SuppressWarnings("unchecked")
	private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2,
			Object obj) {
		MediaPlayer mp = ((WeakReference<MediaPlayer>) mediaplayer_ref).get();
		if (mp == null || mp.mAudioHandler == null) {
			return;
		}
		switch (what) {
		case MEDIA_AUDIO_START:
			mp.mAudioHandler.onAudioStart();
			break;
		case MEDIA_AUDIO_STOP:
			mp.mAudioHandler.onAudioStop();
			break;
		case MEDIA_AUDIO_QUIT:
			mp.mAudioHandler.onAudioQuit();
			break;
		case MEDIA_AUDIO_SHORT_BUFFER:
			mp.mAudioHandler.onAudioWriteShortBuffer((short[]) obj);
			break;
		case MEDIA_AUDIO_BYTE_BUFFER:
			mp.mAudioHandler.onAudioWriteByteBuffer((byte[]) obj);
			break;
		}
	}
}

/*
 * Loads the gsiotclient native library when the class is first used and hands out one shared
 * MediaPlayer and one shared RtmpPublish, each created on first request.
 */
package cn.fennenia.iot;

public class GSIOTLoader {

	private static MediaPlayer _mplayer = null;
	
	private static RtmpPublish _mpublish = null;
	
	static {
		System.loadLibrary("gsiotclient");
	}

	public static MediaPlayer getPlayerInstance() {
		if (_mplayer == null) {
			_mplayer = new MediaPlayer();
		}
		return _mplayer;
	}
	
	public static RtmpPublish getPublishInstance() {
		if (_mpublish == null) {
			_mpublish = new RtmpPublish();
		}
		return _mpublish;
	}
}

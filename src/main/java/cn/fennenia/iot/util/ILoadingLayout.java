package cn.fennenia.iot.util;

/**
 * Define an interface so that the spinner view can be used by any widget through encapsulation.
 *
 */
public interface ILoadingLayout {

	public int getContentSize();

	public void setState(State state);

	public State getState();

	public void onPull(float scale);

	/**
	 * Ordinals follow declaration order, so reordering constants changes ordinal() values. LOADING
	 * is deprecated; REFRESHING covers loads caused by a pull.
	 */
	public enum State {
		/**
		 * Initial state
		 */
		NONE,

		/**
		 * When the UI is in a state which means that user is not interacting with the Pull-to-Refresh.
		 */
		RESET,

		/**
		 * When the UI is currently pulling by the user, but has not been pulled far enough so that it refreshes when
		 * released.
		 */
	    PULL_TO_REFRESH,

	    /**
		 * When the UI is being pulled by the user, and <strong>has</strong> been pulled far enough so that it will
		 * refresh when released.
		 */
		RELEASE_TO_REFRESH,

		/**
		 * When the UI is currently refreshing, caused by a pull gesture.
		 */
        REFRESHING,

		/**
		 * When the UI is currently loading, not caused by a pull gesture.
		 */
		@Deprecated
		LOADING,

		/**
		 * No more data to be loaded.
		 */
		NO_MORE_DATA
	}
}

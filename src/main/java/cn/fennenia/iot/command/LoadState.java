/*
 * Two int constants, 0 and 1, marking an idle or a loading state.
 */
package cn.fennenia.iot.command;

public interface LoadState {
    int LOADSTATE_IDLE = 0;
    int LOADSTATE_LOADING = 1;
}

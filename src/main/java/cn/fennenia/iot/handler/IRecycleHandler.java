/*
 * Single-method callback interface whose method takes no arguments.
 */
package cn.fennenia.iot.handler;

public interface IRecycleHandler {
    /**
     * 页面销毁时回调*/
    void onDestroy();
}

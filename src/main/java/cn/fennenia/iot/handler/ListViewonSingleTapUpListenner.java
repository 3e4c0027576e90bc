/*
 * Callback interface with one void, no-argument method.
 */
package cn.fennenia.iot.handler;

public interface ListViewonSingleTapUpListenner {
    /**
     * 在listview内部点击item之后触发的事件回调
     */
    void onSingleTapUp ();
}

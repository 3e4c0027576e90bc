/*
 * Callback reporting a chosen index through its single onSelect method.
 */
package cn.fennenia.iot.handler;

public interface OnSelectListioner {

    void onSelect(int index);
}

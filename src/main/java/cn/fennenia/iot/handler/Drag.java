/*
 * Callback interface with a single no-argument hook, postExec, that returns nothing.
 */
package cn.fennenia.iot.handler;

public interface Drag {
    void postExec();
}

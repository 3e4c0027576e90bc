/*
 * Delete and back callbacks, plus isCandelete answering for each index.
 */
package cn.fennenia.iot.handler;

public interface OnDeleteListioner {

    void onDelete(int index);

    void onBack();

    boolean isCandelete(int index);
}

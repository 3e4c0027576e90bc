/*
 * Delete, edit and back callbacks, plus an isCandelete check by index.
 */
package cn.fennenia.iot.handler;

public interface OnSlideActionListioner {

    void onDelete(int index);

    void onEdit(int index);

    void onBack();

    boolean isCandelete(int index);
}

/*
 * Base for list adapters whose items can be dragged to new positions: subclasses must move their
 * data in onDataModelMove, and by default no copied item view is offered.
 */
package cn.fennenia.iot.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 支持项目位置拖动的适配器
 */
public abstract class DragAdapter extends BaseAdapter {

    /**
     * 是否支持复制ItemView
     */
    public boolean isUseCopyView() {
        return false;
    }

    /**
     * 复制ItemView
     */
    public View copyView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * 移动时数据模型也移动
     */
    public abstract void onDataModelMove(int oldPosition, int newPosition);

}

/*
 * Holds the views of one list row so an adapter can store it in a view tag and rebind without new
 * lookups. Each constructor fills a different subset of fields for a different row layout and
 * leaves the rest null, so an adapter may only use the fields set by the constructor it called.
 */
package cn.fennenia.iot.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class EventHolder {
    ImageView icon;        //图标
    TextView title;         //标题
    ImageView title_icon;        //图标
    TextView s_title;         //子标题
    TextView type;       //类型
    TextView evttype;       //类型
    TextView action1;       //动作1
    TextView action2;       //动作2
    ImageView handle;    //控制手柄
    ImageView arrow;    //箭头
    View divider;//分割线
    TextView mTitleView;
    TextView mSubTileView;


    public EventHolder(TextView titleView, TextView subTileView) {
        mTitleView = titleView;
        mSubTileView = subTileView;
    }
    public EventHolder(ImageView icon, TextView title, ImageView title_icon, TextView s_title, TextView type, TextView evttype, TextView action1, TextView action2) {
        this.icon = icon;
        this.title = title;
        this.title_icon = title_icon;
        this.s_title = s_title;
        this.type = type;
        this.evttype = evttype;
        this.action1 = action1;
        this.action2 = action2;
    }

    public EventHolder(ImageView icon, TextView title, ImageView title_icon, TextView s_title, TextView type, TextView evttype, ImageView handle, ImageView arrow, TextView action1, TextView action2) {
        this.icon = icon;
        this.title = title;
        this.title_icon = title_icon;
        this.s_title = s_title;
        this.type = type;
        this.evttype = evttype;
        this.handle = handle;
        this.arrow = arrow;
        this.action1 = action1;
        this.action2 = action2;
    }

    /**
     * This and the next constructor both take four arguments ending in a View; Java picks between
     * them by the static type of the first argument, ImageView here and TextView there, so callers
     * must cast the first view to match.
     */
    public EventHolder(ImageView icon, TextView title, TextView s_title, View divider) {
        this.icon = icon;
        this.title = title;
        this.s_title = s_title;
        this.divider = divider;
    }

    public EventHolder(TextView mTitleView, TextView mSubTileView, TextView s_title, View divider) {
        this.mTitleView = mTitleView;
        this.mSubTileView = mSubTileView;
        this.s_title = s_title;
        this.divider = divider;
    }

}

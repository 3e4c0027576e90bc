/*
 * Holds one controls row's views so ControlsAdapter reads them from the view tag instead of
 * looking them up on every bind.
 */
package cn.fennenia.iot.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class ControlsHolder {
    TextView title;
    TextView operation;
    TextView unit;
    ImageView arrow;
    TextView delete;

    public ControlsHolder(TextView title, TextView operation, TextView unit,
                          ImageView arrow, TextView delete) {
        this.title = title;
        this.operation = operation;
        this.unit = unit;
        this.arrow = arrow;
        this.delete = delete;
    }
}

/*
 * Holds the views of one preset_item row, so PresetAdapter can rebind a recycled row without
 * looking them up again.
 */
package cn.fennenia.iot.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PresetHolder {
    ImageView more;
    TextView top;
    TextView reset;
    TextView rename;
    TextView delete;
    TextView title;
    LinearLayout menu;

    /**
     * Argument order is title, more, the four actions, then menu, matching the call in
     * PresetAdapter.
     */
    public PresetHolder(TextView title, ImageView more, TextView top, TextView reset, TextView rename, TextView delete, LinearLayout menu) {
        this.title = title;
        this.more = more;
        this.top = top;
        this.reset = reset;
        this.rename = rename;
        this.delete = delete;
        this.menu = menu;
    }
}

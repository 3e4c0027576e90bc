/*
 * Renders security messages as a timeline. A year header appears only where the year changes from
 * the previous row. Each row shows a relative day label, the time, the subject, the message and an
 * optional picture grid. An empty list gets one placeholder message added in the constructor
 * through SetTagmsg, which sets nologs so getView draws a "no content" row without parsing dates.
 * Picture lists arrive separately through setbitmap, indexed by the same positions as the
 * messages; tapping a picture opens ImagePagerActivity with that message and the tapped index.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.SecurityMessages;
import cn.fennenia.iot.system.DateDifference;
import cn.fennenia.iot.system.TimeFormat;
import cn.fennenia.iot.ui.ImagePagerActivity;
import cn.fennenia.iot.widgets.NoScrollGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogAdapter extends BaseAdapter {
    private Context mContext;
    private List<SecurityMessages> list = null;
    private DateDifference dateDifference;
    /**
     * Formatted once in the constructor, so every row is compared against the date on which the
     * adapter was built.
     */
    private String today;
    /**
     * In this code nologs has no path back to false once SetTagmsg sets it. Every row, including
     * rows appended later through addNewItem, then takes the placeholder branch of getView.
     */
    private boolean nologs = false;
    private String dataFormat;
    /**
     * Starts empty, so rows bound before setbitmap is called get a null grid adapter instead of
     * failing on get.
     */
    private List<List<String>> mprepics = new ArrayList<List<String>>();


    public LogAdapter(Context context, List<SecurityMessages> list) {
        dataFormat = context.getText(R.string.dataFormat).toString();
        this.mContext = context;
        this.list = list;
        // The placeholder is added to the caller's own list, so the caller sees one entry where it
        // passed none.
        if (list.size() == 0) {
            SetTagmsg();
        } else {
            nologs = false;
        }
        dateDifference = new DateDifference();
        SimpleDateFormat sdf = new SimpleDateFormat(context.getText(R.string.SimpleDateFormat).toString(), Locale.getDefault());
        today = sdf.format(new Date());

    }

    public void setbitmap(List<List<String>> prepics) {
        mprepics = prepics;
    }

    public void SetTagmsg() {

        long currentTimeMillis = System.currentTimeMillis();
        SecurityMessages msg = new SecurityMessages();
        // The time is stored as milliseconds in text form, the same form that TimeFormat.format
        // receives for real messages.
        msg.setDatetime(currentTimeMillis + "");
        msg.setId(0);
        msg.setMsg("");
        msg.setSubject(mContext.getText(R.string.nocontent).toString());
        list.add(msg);
        nologs = true;

    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int loc, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.log_item, null);
            holder.year = (TextView) view.findViewById(R.id.year);
            holder.data = (TextView) view.findViewById(R.id.data);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.title = (TextView) view.findViewById(R.id.log_title);
            holder.content = (TextView) view.findViewById(R.id.log_content);
            holder.gridView = (NoScrollGridView) view.findViewById(R.id.gridview);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (!nologs) {
            String logdata = list.get(loc).getDatetime();
            // The first row never shows a year header; its text is filled even though it stays
            // hidden. For rows whose years are A, A, B, only the third row shows a header.
            if (loc == 0) {
                holder.year.setVisibility(View.GONE);
                holder.year.setText(TimeFormat.format(dataFormat, logdata).substring(0, 4));
            } else {
                // The first four characters of the formatted date are taken as the year, so
                // dataFormat has to put a four-character year first.
                String year1 = TimeFormat.format(dataFormat, logdata).substring(0, 4);
                String year2 = TimeFormat.format(dataFormat, list.get(loc - 1).getDatetime()).substring(0, 4);
                if (year1.equals(year2)) {
                    holder.year.setVisibility(View.GONE);
                } else {
                    holder.year.setVisibility(View.VISIBLE);
                    holder.year.setText(TimeFormat.format(dataFormat, logdata).substring(0, 4));
                }
            }


            // The first 11 characters of the formatted date are compared with today using the
            // SimpleDateFormat pattern. A result of 0, 1 or 2 picks today, yesterday or the day
            // before. Any other result shows characters 5 to 10 of the formatted date. The same
            // dateDiff call can run up to three times per row.
            if (dateDifference.dateDiff(TimeFormat.format(dataFormat, logdata).substring(0, 11), today, mContext.getText(R.string.SimpleDateFormat).toString()) == 0) {
                holder.data.setText(R.string.today);
            } else if (dateDifference.dateDiff(TimeFormat.format(dataFormat, logdata).substring(0, 11), today, mContext.getText(R.string.SimpleDateFormat).toString()) == 1) {
                holder.data.setText(R.string.yesterday);
            } else if (dateDifference.dateDiff(TimeFormat.format(dataFormat, logdata).substring(0, 11), today, mContext.getText(R.string.SimpleDateFormat).toString()) == 2) {
                holder.data.setText(R.string.before_yesterday);
            } else {
                holder.data.setText(TimeFormat.format(dataFormat, logdata).substring(5, 11));
            }

            // Everything from index 11 onward is shown as the time, matching the 11-character date
            // prefix used above.
            holder.time.setText(TimeFormat.format(dataFormat, logdata).substring(11));
            holder.title.setText(list.get(loc).getSubject());
            holder.content.setText(list.get(loc).getMsg());

            if (list.get(loc).getPs() != null && !list.get(loc).getPs().equals("")) {
                holder.gridView.setVisibility(View.VISIBLE);
                holder.gridView.setSelector(R.color.transparent);

                // The picture list can be shorter than the message list. Rows past its end get a
                // null grid adapter rather than an out-of-range get.
                if (mprepics.size() > loc) {
                    holder.gridView.setAdapter(new LogsGridViewAdapter(mContext, mprepics.get(loc)));
                } else {
                    holder.gridView.setAdapter(null);
                }


            } else {
                holder.gridView.setVisibility(View.GONE);
            }


            // The listener is set on every bind so it captures this row's loc and opens the
            // browser with this row's message.
            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    imageBrower(position, list.get(loc));
                }
            });


        } else {
            // Content and time are hidden here and set back to visible nowhere, which matches
            // nologs never being cleared.
            long currentTimeMillis = System.currentTimeMillis();
            holder.year.setVisibility(View.VISIBLE);
            holder.year.setText(TimeFormat.format(dataFormat, currentTimeMillis + "").substring(0, 4));
            holder.data.setText(R.string.now);
            holder.content.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
            holder.title.setText(R.string.nocontent);
        }

        return view;
    }

    /**
     * The item is appended without notifying the view, so the caller has to call
     * notifyDataSetChanged for it to appear.
     */
    public void addNewItem(SecurityMessages newitem) {
        list.add(newitem);
    }


    static final class ViewHolder {
        TextView year, data, time, title, content;
        NoScrollGridView gridView;

    }

    /**
     * Putting msg into the intent as an extra needs SecurityMessages to be Serializable or
     * Parcelable. position is the picture's index within the grid.
     */
    protected void imageBrower(int position, SecurityMessages msg) {
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("msg", msg);
        intent.putExtra("location", position);
        mContext.startActivity(intent);
    }


}

/*
 * Draws a horizontal row of day cells from a list of string-keyed maps. Each cell's layout is
 * inflated once and its three subviews are cached in a ViewHolder, so recycled views skip the
 * lookups. Each map must supply "day" (the label text), "select" (compared with "true") and
 * "adState" (an Integer that picks the badge). A selected cell gets a blue background and white
 * text; any other cell gets a transparent background and the default text colour.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fennenia.iot.R;

import java.util.HashMap;
import java.util.List;

public class HorizontalListViewAdapter extends BaseAdapter
{
    private Context                   mContext;
    /**
     * The caller's list is kept by reference, not copied, so getCount follows later changes once
     * the view is told to refresh with notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> mTitles;
    
    public HorizontalListViewAdapter(Context context, List<HashMap<String, Object>> data)
    {
        mContext = context;
        mTitles = data;
    }
    
    @Override
    public int getCount()
    {
        return mTitles.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return null;
    }
    
    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            
            // The layout is inflated with a null parent, so layout params on the item's root
            // element in XML are not applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.horizontallist_item, null);
            holder.mTitle = (TextView) convertView.findViewById(R.id.help);  
			holder.hours = (TextView) convertView.findViewById(R.id.time);
			holder.relative = (RelativeLayout) convertView.findViewById(R.id.main);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTitle.setText((String)mTitles.get(position).get("day"));
		// equals is called on the stored value, so a map without a "select" key throws
		// NullPointerException here.
		if(mTitles.get(position).get("select").equals("true")){
			holder.relative.setBackgroundColor(mContext.getResources().getColor(R.color.blue));
			holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.White));
		}else{
			holder.relative.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.textcolor));
		}
		
		// This unboxing cast throws if "adState" is missing or is not an Integer.
		int ad = (Integer)mTitles.get(position).get("adState");
		
		// Only 0, 1 and 2 are handled: 1 shows "24" on a circle, 0 shows "0" on a disabled circle,
		// and 2 hides the badge. Any other value matches no branch, so a recycled view keeps the
		// badge of the row it last showed.
		if(ad == 1){
			holder.hours.setText("24");
			holder.hours.setBackgroundResource(R.drawable.circle);
			holder.hours.setVisibility(View.VISIBLE);
		}else if(ad == 0){
			holder.hours.setText("0");
			holder.hours.setBackgroundResource(R.drawable.circle_unable);
			holder.hours.setVisibility(View.VISIBLE);
		}else if(ad == 2){
			holder.hours.setVisibility(View.INVISIBLE);
		}
        
        return convertView;
    }
    
    private class ViewHolder
    {
        private TextView  mTitle;
		private TextView hours;
        private RelativeLayout relative;
    }
}

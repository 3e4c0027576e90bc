/*
 * Fills a grid with one image per picture string. An entry not yet filled shows a waiting image
 * and any other entry shows a decoded bitmap, with row views recycled through a tagged holder.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.util.GSUtil;

import java.util.List;

/**
 * Thumbnails of one security message. Each entry is a picture's Base64 JPEG, or "" while
 * LogsActivity is still fetching it.
 */
public class LogsGridViewAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Entries can change between binds, and getView reads the current value of an entry each time.
	 */
	private List<String> pics;

	public LogsGridViewAdapter(Context context, List<String> pics) {
		this.context = context;
		this.pics = pics;
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	@Override
	public Object getItem(int position) {
		return pics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_logs_gridview, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String base64 = pics.get(position);
		if (base64 == null || base64.equals("")) {
			// not loaded yet
			holder.image.setImageResource(R.drawable.wait);
		} else {
			// The string is decoded again on every bind, including each time a recycled cell
			// scrolls back into view, and no bitmap is kept.
			holder.image.setImageBitmap(GSUtil.base64ToBitmap(base64));
		}
		return convertView;
	}

	private static class ViewHolder {
		private ImageView image;
	}
}

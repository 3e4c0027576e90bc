/*
 * Shows a list of items, one text line each, and narrows it with a case-insensitive substring
 * filter. The constructor copies the given list into wifiList, which getView reads. The first
 * filter run snapshots wifiList into fData, and every later run matches against that snapshot, so
 * the list can widen again after being narrowed. publishResults then replaces wifiList with the
 * matches and notifies the view.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.fennenia.iot.R;

import java.util.ArrayList;
import java.util.List;

public class WifiSSiDAdapter<T> extends BaseAdapter implements Filterable {
	LayoutInflater con;
	private List<T> wifiList;
	// mLock创建一个常量object类型的mLock实例
	private final Object mLock = new Object();
	// 定义一个SSIDFilter类型的变量过滤器，初值为null；Filter的意思是过滤器
	private SSIDFilter mFilter = null;
	// 定一个全局列表变量，以便在SSIDFilter类中用到
	private List<T> fData;

	// 构造函数
	public WifiSSiDAdapter(Context con, List<T> data) {
		// 将被引入的Context上下文传到LayoutInflater的from方法，并返回一个LayoutInflater实例

		// 实例化布局的方式：Layoutinflater
		this.con = LayoutInflater.from(con);
		// 创建一个Filter的实例

		mFilter = new SSIDFilter();
		// 将集合传过来 创建wifiList作为函数内引用
		this.wifiList = new ArrayList<T>(data);
	}

	@Override
	public int getCount() {

		return wifiList.size();
	}

	@Override
	public Object getItem(int position) {

		return wifiList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = con.inflate(R.layout.item_single_text, null);

			holder.te = (TextView) convertView.findViewById(R.id.textName);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// Items must be Strings here, because the cast fails for any other T; filtering uses
		// toString instead.
		holder.te.setText((String) wifiList.get(position));
		return convertView;
	}

	class ViewHolder {
		TextView te;
	}

	private class SSIDFilter extends Filter {

		/*
		 * 实现Filter类的performFiltering方法，该方法传入过滤的原始数据，以及过滤的条件，
		 * 在这里使用元素的字符串来过滤列表中的数据，相当于SQL查询中的： select
		 * * from table where content like '%constraint%'
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// results为过滤器类Filter里自带的类，用来返回结果的
			FilterResults results = new FilterResults();
			// 如果fData还没有初始化，就需要初始化之
			if (fData == null) {
				// The snapshot is taken once, on the first filter run, before any filtered result
				// has replaced wifiList.
				synchronized (mLock) {
					fData = new ArrayList<T>(wifiList);
				}
			}
			int count = fData.size();
			// 过滤后得到的值，用于保存返回的结果，在和constraint进行比较后，获得
			ArrayList<T> values = new ArrayList<T>();
			// 遍历每一个元素，也可以用迭代器来实现
			for (int i = 0; i < count; i++) {
				final T value = fData.get(i);
				String valueText = value.toString();

				// A null constraint matches nothing and gives an empty result, while an empty
				// constraint matches every item because every string contains "". Example: the
				// constraint "Home" keeps "home-5G" but not "Office".
				if (valueText != null && constraint != null) {

					// 忽略大小写
					if (valueText.toLowerCase().contains(constraint.toString().toLowerCase()))

						values.add(value);
				}
			}

			results.values = values;
			results.count = values.size();

			return results;
		}

		/**
		 * 当执行完过滤操作时，系统将调用输出结果的方法
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			wifiList = (List<T>) results.values;
			// Zero matches invalidate the view instead of just refreshing it. wifiList is replaced
			// either way, so getCount then returns 0.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();

			}

		}

	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

}

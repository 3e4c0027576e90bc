package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.Command;

import java.util.List;

/**
 * Voice commands sorted by the first pinyin letter (Command.getSortLetters, "A"-"Z" or "#").
 * The first row of each letter shows the letter as a section header; a section is the letter's
 * char value, as SideBar hands it over.
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	private List<Command> commands;

	public SortAdapter(Context context, List<Command> commands) {
		this.context = context;
		this.commands = commands;
	}

	@Override
	public int getCount() {
		return commands.size();
	}

	@Override
	public Object getItem(int position) {
		return commands.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.command_item, null);
			holder = new ViewHolder();
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Command command = commands.get(position);
		// the letter header shows only above the first command of its section
		if (position == getPositionForSection(getSectionForPosition(position))) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(command.getSortLetters());
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		holder.title.setText(command.getOrdername());
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * First row whose letter is section, or -1 when no command starts with it.
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < commands.size(); i++) {
			if (commands.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return commands.get(position).getSortLetters().charAt(0);
	}

	private static class ViewHolder {
		private TextView catalog;
		private TextView title;
	}
}

/*
 * Lists scene names for selection, reusing inflated rows through a holder kept in the view tag.
 * Only the row at the stored index shows the holder's arrow view; the constructor sets that index
 * and setindex changes it.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.model.Scene;

import java.util.List;

public class SelSceneAdapter extends BaseAdapter{
	
	private List<Scene> scenes;
	/**
	 * Position of the marked row; a position outside the list marks none.
	 */
	private int index;
	private Context context;
	
	public SelSceneAdapter(Context context,List<Scene> s,int pos){
		this.context=context;
		this.scenes=s;
		index=pos;
	}

	/**
	 * Stores the new position only; rows pick it up on their next getView.
	 */
	public void setindex(int position){
		index=position;
	}
	
	@Override
	public int getCount() {
		// The scene list must be non-null, since it is read here without a check.
		return scenes.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		RelationHolder relationHolder=null;
		if(view==null){
			view = LayoutInflater.from(context).inflate(R.layout.select_item,null);
			relationHolder=new RelationHolder(
					(ImageView)view.findViewById(R.id.icon),
					(TextView)view.findViewById(R.id.device_name),
					(ImageView)view.findViewById(R.id.check));
			view.setTag(relationHolder);
		}else{
			relationHolder=(RelationHolder)view.getTag();
		}
		relationHolder.title.setText(scenes.get(position).getName());
		// Set on every bind, because a recycled row may carry another position's mark.
		if(position==index){
			relationHolder.arrow.setVisibility(View.VISIBLE);
		}else{
			relationHolder.arrow.setVisibility(View.GONE);
		}
		return view;
	}
	
}

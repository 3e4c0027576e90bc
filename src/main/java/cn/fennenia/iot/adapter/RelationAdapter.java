/*
 * Binds a list of Device objects to list rows, each showing the device name, a translated type
 * label, a "new" tag, a check mark and a remove action. getView fills a RelationHolder for each
 * recycled row and passes taps out by row position. A tap on the check mark goes to the handler
 * set through setHandler, and a tap on the action text goes to the OnSlideActionListioner. remove
 * and insert change the same list the adapter reads from, and the edit flag decides whether the
 * check mark and icon are shown.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.OnSelectListioner;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.util.GSUtil;

import java.util.List;

public class RelationAdapter extends BaseAdapter {
	private Context context;
	private List<Device> devices;
	private OnSlideActionListioner mOnSlideActionListioner;
    /**
     * Each RelationAdapter instance keeps the handler passed to its own setHandler, and that
     * handler receives this adapter's selections.
     */
    private OnSelectListioner monSelectListioner = null;
    /**
     * 是否编辑状态
     */
    public boolean edit;
	public RelationAdapter(Context context, List<Device> devices,boolean edit) {
		super();
		this.context = context;
		this.devices = devices;
		this.edit = edit;
	}
	public void setOnSlideActionListioner(
			OnSlideActionListioner mOnSlideActionListioner) {
		this.mOnSlideActionListioner = mOnSlideActionListioner;
	}
	/**
	 * Changes the list passed to the constructor, which the caller shares; the rows on screen only
	 * change after notifyDataSetChanged.
	 */
	public void remove(int pos) {
		devices.remove(pos);
	}
	/**
	 * Uses List.add(index, element), so pos may run from 0 up to the current size; any other value
	 * throws IndexOutOfBoundsException.
	 */
	public void insert(Device device,int pos) {
		devices.add(pos, device);
	}
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		Device device = devices.get(position);
		RelationHolder holder;
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.relation_item, null);			
			// Arguments follow the holder's (icon, tag, title, type, arrow, action) order, so the
			// handle view becomes icon, newtag becomes tag and mark becomes arrow.
			holder = new RelationHolder((ImageView)convertView.findViewById(R.id.handle),
                    (ImageView)convertView.findViewById(R.id.newtag),
					(TextView)convertView.findViewById(R.id.title),
					(TextView)convertView.findViewById(R.id.type),
					(ImageView)convertView.findViewById(R.id.mark),
					(TextView)convertView.findViewById(R.id.action1));					
			convertView.setTag(holder);
		}else{
			holder = (RelationHolder) convertView.getTag();
		}
		// Label and colours are set on every bind, so reused rows get them too.
		holder.action.setText(R.string.relation_remove);
		holder.action.setTextColor(context.getResources().getColor(R.color.White));
		holder.action.setBackgroundColor(context.getResources().getColor(R.color.sensor_red));
		// Both views are set in both branches, so a recycled row never keeps the visibility of the
		// mode it was last bound in.
		if(edit){
			holder.arrow.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
		}
		else{
			holder.arrow.setVisibility(View.GONE);
			holder.icon.setVisibility(View.GONE);
		}
	
		// A listener is created on every bind rather than once per row, because a recycled row
		// must report the position it now shows, not the one it was inflated for.
		holder.arrow.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
                    if(monSelectListioner!=null) {
                        monSelectListioner.onSelect(position);
                    }
				}				
		});

        OnClickListener actionlistener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    case R.id.action1:
                        if(mOnSlideActionListioner!=null)
                        {
                            mOnSlideActionListioner.onEdit(position);
                        }

                        break;
                    default:
                        break;
                }
            }
        };
        holder.action.setOnClickListener(actionlistener);

        // The mark follows the Device's own checked flag, so it only changes once that flag
        // changes and the row is bound again.
        if(device.isChecked()){
            holder.arrow.setBackgroundResource(R.drawable.global_check_red_on);
            }
        else{
            holder.arrow.setBackgroundResource(R.drawable.global_check_off);
            }
        if(device.isIsnew()){
            holder.tag.setVisibility(View.VISIBLE);
            }
        else{
            holder.tag.setVisibility(View.GONE);
            }
        holder.title.setText(device.getName());
        String type= GSUtil.translatetype(device.getType(),0, context);
        holder.type.setText(type);
		return convertView;
	}
    public void setHandler(OnSelectListioner handler) {
        monSelectListioner = handler;
    }
}

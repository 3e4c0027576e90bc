/*
 * Lists saved report forms, each row showing an icon for the form's period code, the form name,
 * the device name and the unit name. getView binds a five-view ReportFormHolder and wires the
 * row's action1 view. A tap on that view reports the row position to the OnSlideActionListioner as
 * a delete. The listener is optional, and without it taps do nothing.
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
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.model.ReportFormInfo;

import java.util.List;

public class ReportFormsAdapter extends BaseAdapter {
	private Context context;
	private List<ReportFormInfo> forms;
	private OnSlideActionListioner mOnSlideActionListioner;
	public ReportFormsAdapter(Context context,
			List<ReportFormInfo> forms) {
		super();
		this.context = context;
		this.forms = forms;
	}
	public void setOnSlideActionListioner(
			OnSlideActionListioner mOnSlideActionListioner) {
		this.mOnSlideActionListioner = mOnSlideActionListioner;
	}
	@Override
	public int getCount() {
		return forms.size();
	}

	@Override
	public Object getItem(int position) {
		return forms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ReportFormHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_report_form_info, null);
			holder = new ReportFormHolder(
					(ImageView)convertView.findViewById(R.id.form_type),
					(TextView)convertView.findViewById(R.id.form_name),
					(TextView)convertView.findViewById(R.id.device_name),
					(TextView)convertView.findViewById(R.id.unit_name),
					(TextView)convertView.findViewById(R.id.action1));						
			convertView.setTag(holder);
		} else {
			holder = (ReportFormHolder) convertView.getTag();
		}

		// Built on every bind, so the captured position matches the row the recycled view now
		// shows.
		OnClickListener actionlistener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.action1:
                        if(mOnSlideActionListioner!=null){
                            mOnSlideActionListioner.onDelete(position);
                        }

                        break;
                    default:
                        break;
                }
            }
        };
		
		// The codes H, D, M and Y select the hour, day, month and year icons; for any other code
		// no background is set here, so a reused row keeps its earlier icon.
		if(forms.get(position).getFormType().equals("H"))
			holder.formType.setBackgroundResource(R.drawable.report_form_type_hour);
		else if(forms.get(position).getFormType().equals("D"))
			holder.formType.setBackgroundResource(R.drawable.report_form_type_day);
		else if(forms.get(position).getFormType().equals("M"))
			holder.formType.setBackgroundResource(R.drawable.report_form_type_month);
		else if(forms.get(position).getFormType().equals("Y"))
			holder.formType.setBackgroundResource(R.drawable.report_form_type_year);
		// Shows the fourth comma-separated part of the stored form name, so "a,b,c,Kitchen" shows
		// "Kitchen"; a name with fewer than four parts throws ArrayIndexOutOfBoundsException.
		holder.formName.setText(forms.get(position).getFormName().split(",")[3]);
		holder.deviceName.setText(forms.get(position).getDeviceName());
		// getUnit must return a Unit here, because its name is read without a null check.
		holder.unitName.setText(forms.get(position).getUnit().getName());
		holder.delete.setOnClickListener(actionlistener);
		return convertView;
	}

}

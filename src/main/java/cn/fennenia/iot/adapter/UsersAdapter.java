/*
 * Adapts a list of UserSortModel entries to user_item rows, each showing a name, a colored status
 * text and two action views. Clicks on the action views reach an OnSlideActionListioner as onEdit
 * or onDelete with the row position. Calling setempowers switches the adapter into a mode where
 * the status comes from an empower code from 0 to 4. It computes that code by matching users
 * against an authorization list, and appends unmatched list entries as new users. The user list is
 * held by reference, so those appended users also land in the caller's list, and the caller should
 * call notifyDataSetChanged to redraw.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.handler.OnSlideActionListioner;
import cn.fennenia.iot.system.UserSortModel;

import java.util.HashMap;
import java.util.List;

public class UsersAdapter extends BaseAdapter 
{
	private List<UserSortModel> mUsers;
	private Context context;
	private OnSlideActionListioner mOnSlideActionListioner;
	/**
	 * Starts false and only setempowers sets it true; nothing in this class resets it, so once it
	 * is set every row shows the empower code instead of the enable flag.
	 */
	private boolean empowermode=false;
	
	public UsersAdapter(Context context,List<UserSortModel> Users) 
	{
		this.context = context;
		// Keeps the caller's list itself, so getCount, getView and setempowers all work on that
		// same list.
		this.mUsers = Users;
		
	}
	 public void setOnSlideActionListioner(OnSlideActionListioner onSlideActionListioner) {
	        this.mOnSlideActionListioner = onSlideActionListioner;
	    }
	@Override
	public int getCount() 
	{
		return mUsers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The row position doubles as its id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		UserSortModel sortModel = mUsers.get(position);
		SensorHolder holder;
		// A fresh row is inflated and its views looked up once; the holder is stored as the view's
		// tag so recycled rows skip findViewById.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.user_item, null);
			
			holder = new SensorHolder( 
					(TextView) convertView.findViewById(R.id.name),
					(TextView) convertView.findViewById(R.id.s_title),
					(TextView) convertView.findViewById(R.id.state),
					
					(TextView) convertView.findViewById(R.id.action1),
					(TextView) convertView.findViewById(R.id.action2));
					
			convertView.setTag(holder);
		}else{
			holder = (SensorHolder) convertView.getTag();
		}	
		 // A new listener is made on each bind so it captures this call's position; the one from a
		 // recycled row would report the row it was first bound to.
		 View.OnClickListener actionlistener = new View.OnClickListener() {
			 @Override
	            public void onClick(View v) {
	                switch (v.getId()) {
	                    case R.id.action1:
	                    	 
	                        // The listener is optional; clicks before setOnSlideActionListioner do
	                        // nothing.
	                        if (mOnSlideActionListioner != null) {
	                        	
	                            mOnSlideActionListioner.onEdit(position);
	                        }
	                        break;
	                    case R.id.action2:
	                        if (mOnSlideActionListioner != null) {
	                            mOnSlideActionListioner.onDelete(position);
	                        }
	                        break;
	                    default:
	                        break;
	                }
	            }
	        };
	        holder.action1.setOnClickListener(actionlistener);
	        holder.action2.setOnClickListener(actionlistener);
	      
		holder.title.setText(sortModel.getName());
		
		// Codes as set by setempowers: 0 and 4 show green, 1 and 2 red, 3 the line color; codes 1
		// and 2 join two strings with an ampersand.
		if(empowermode){
			int state=mUsers.get(position).getEmpower();
			if(state==0)
			{
				holder.type.setText(context.getText(R.string.enable));
				holder.type.setTextColor(context.getResources().getColor(R.color.sensor_green));
			}
			else if(state==1)
			{
				holder.type.setText(context.getText(R.string.disable)+"&"+context.getText(R.string.empower));
				holder.type.setTextColor(context.getResources().getColor(R.color.sensor_red));
			}else if(state==2){
				holder.type.setText(context.getText(R.string.enable)+"&"+context.getText(R.string.unempower));
				holder.type.setTextColor(context.getResources().getColor(R.color.sensor_red));
			}else if(state==3){
				holder.type.setText(context.getText(R.string.disable));
				holder.type.setTextColor(context.getResources().getColor(R.color.setlinecolor));
			}else if(state==4){
				holder.type.setText(context.getText(R.string.guest));
				holder.type.setTextColor(context.getResources().getColor(R.color.sensor_green));
			}
		}else{
			// Outside empower mode only enable()==1 counts as enabled; any other value shows the
			// disabled text in red.
			if(sortModel.enable()==1)
			{
				holder.type.setText(R.string.enable);
				holder.type.setTextColor(context.getResources().getColor(R.color.sensor_green));
			}
			else
			{
				holder.type.setText(R.string.disable);
				holder.type.setTextColor(context.getResources().getColor(R.color.sensor_red));
			}
		}
		
		return convertView;
	}

	/**
	 * setempowers: 将授权列表中多出的用户添加到当前用户内，设置用户授权状态
	 */
	public void setempowers(List<HashMap<String, String>> empowers,String name) 
	{
		// Switched on first, so every later getView reads the codes set below.
		empowermode=true;
		
		int i,j;
		for(i=0;i<mUsers.size();i++){
			boolean needtoadd=true;
			String userjid=mUsers.get(i).jid();
			// Only the fixed domain suffix is stripped, e.g. u1 plus that suffix becomes u1; a jid
			// with any other suffix is compared whole.
			if(userjid.endsWith("@fennenia.cn"))
			{
				userjid=userjid.substring(0,userjid.lastIndexOf('@'));
			}
			for(j=0;j<empowers.size();j++){
				// Both sides are lowercased, so a subuser "U1" matches jid "u1".
				if(userjid.toLowerCase().equals(empowers.get(j).get("subuser").toLowerCase()))
				{
					needtoadd=false;
					if(mUsers.get(i).enable()==0){
						mUsers.get(i).setEmpower(1);
					}else{
						mUsers.get(i).setEmpower(0);
					}
					// The matched entry is removed from the caller's list and j is stepped back so
					// the element that slides into index j is still checked; what survives this
					// loop is every entry that matched no user.
					empowers.remove(j);
					j--;
				}
			}
			// Users absent from the list get 3 when enable()==0, otherwise 2.
			if(needtoadd){
				if(mUsers.get(i).enable()==0){
					mUsers.get(i).setEmpower(3);
				}else{
					mUsers.get(i).setEmpower(2);
				}
			}
		}
		// Leftover entries become new users with code 4, using subuser as both jid and name.
		for(i=0;i<empowers.size();i++){
			UserSortModel sortModel = new UserSortModel();
			sortModel.setJid(empowers.get(i).get("subuser"));
			sortModel.setName(empowers.get(i).get("subuser"));
			sortModel.setEmpower(4);
			this.mUsers.add(sortModel);
		}
		// The guest account and the account for the given name (name plus the domain suffix) are
		// lifted from the unmatched codes: 3 becomes 1 and 2 becomes 0, so they read like matched
		// users.
		for(i=0;i<mUsers.size();i++)
		{
			if(mUsers.get(i).jid().equals("guest@fennenia.cn"))
			{
				if(mUsers.get(i).getEmpower()==3){
					mUsers.get(i).setEmpower(1);
				}else if(mUsers.get(i).getEmpower()==2){
					mUsers.get(i).setEmpower(0);
				}
			}
			if(mUsers.get(i).jid().equals(name+"@fennenia.cn"))
			{
				if(mUsers.get(i).getEmpower()==3){
					mUsers.get(i).setEmpower(1);
				}else if(mUsers.get(i).getEmpower()==2){
					mUsers.get(i).setEmpower(0);
				}
			}
		}
	}
}

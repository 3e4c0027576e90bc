/*
 * Keeps one remote button's views and counts taps on its background. The running total is shown in
 * the count view, and each tap is forwarded with its Device and Unit to an IDeviceEventListener.
 * Nothing is counted until setOnClickListener has stored the target and registered the click.
 */
package cn.fennenia.iot.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.fennenia.iot.handler.IDeviceEventListener;
import cn.fennenia.iot.model.Device;
import cn.fennenia.iot.model.Unit;

public class RemoteHolder implements OnClickListener
{
		TextView _buttonView;
		TextView _countView;
    	View mBackground;
        TextView selected;
        private IDeviceEventListener mListener = null;
        private Device device;
        private Unit unit;
        private int count=0;
        private String mCountText;
        private boolean mHasCount=false;
        /**
         * Prefix form: the count view shows the text followed by the tap count, starting at 0.
         */
        public RemoteHolder(TextView buttonView, TextView countView, View background, String text){
        	_buttonView = buttonView;
        	_countView = countView;
        	mBackground =background;
        	mCountText=text;
        	_countView.setText(mCountText+"0");
        }
        /**
         * Flag form: the count view shows the bare count, and only when the flag is set.
         */
        public RemoteHolder(TextView buttonView, TextView countView, View background, boolean hasCountFlag){
        	_buttonView = buttonView;
        	_countView = countView;
        	mBackground =background;
        	mHasCount=hasCountFlag;
        	if(hasCountFlag){
        		_countView.setText("0");
        	}
        }

		@Override   
        public void onClick(View arg0) {   
            if(mListener!=null){
            	// The prefix takes precedence over the flag; with neither, taps are forwarded but
            	// not counted.
            	if(mCountText!=null){
            		_countView.setText(mCountText+(++count));
            	}else if(mHasCount){
            		_countView.setText((++count)+"");
            	}
            	mListener.OnRemoteClick(device,unit);
            }
        }

        public void setOnClickListener(Device device,Unit unit,IDeviceEventListener listener) {
        	this.device=device;
        	this.unit=unit;
        	mListener=listener;
            // A null listener registers nothing, but a holder that is already registered stays
            // attached, and its taps then do nothing because onClick checks mListener.
            if (mListener!= null) {
                mBackground.setOnClickListener(this);
            }
        }   
}

/*
 * Pages zoomable images in a ViewPager, with one page for each slot of the ZoomImageView array
 * passed in. instantiateItem builds a fresh ZoomImageView, decodes that position's base64 image
 * into it, adds it to the container and stores it back into the array. destroyItem later removes
 * the same view from that array slot. getItemPosition always returns POSITION_NONE, so
 * notifyDataSetChanged makes the pager recreate every page.
 */
package cn.fennenia.iot.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.fennenia.iot.handler.OnZoomImageViewFinish;
import cn.fennenia.iot.model.BitmapBase64;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.ZoomImageView;

import java.util.List;

public class ImageViewAdapter extends PagerAdapter{
	private ZoomImageView[] mImageViews;
	private Context mContext;
	private List<BitmapBase64> mBase64s;
	private OnZoomImageViewFinish finishListener;
	
	public ImageViewAdapter(Context contexts,ZoomImageView[] ImageViews,List<BitmapBase64> base64s,OnZoomImageViewFinish listener){
		mContext=contexts;
		mImageViews=ImageViews;
		mBase64s = base64s;
		finishListener = listener;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		container.removeView(mImageViews[position]);
	}
	@Override
	public int getCount() {
		// The page count comes from the array length, not from mBase64s, so mBase64s needs at
		// least that many entries or instantiateItem fails on get.
		return mImageViews.length;

	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		ZoomImageView imageView = new ZoomImageView(mContext);
		imageView.setFinishListioner(finishListener);
		Bitmap bitmap;
		// When the main base64 string is null or empty, the temporary base64 string is decoded
		// instead, whatever its content.
		if(mBase64s.get(position).getBase64()!=null&&!mBase64s.get(position).getBase64().equals("")){
			bitmap = GSUtil.base64ToBitmap(mBase64s.get(position).getBase64());
		}else{
			bitmap = GSUtil.base64ToBitmap(mBase64s.get(position).getTempBase64());
		}
		imageView.setImageBitmap(bitmap);
		container.addView(imageView);
		// The new view is written into the caller's array, replacing whatever view held that slot
		// before.
		mImageViews[position] = imageView;
		return imageView;
	}
	 
	@Override
	public boolean isViewFromObject(View view, Object object) {

		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}

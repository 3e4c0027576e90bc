/*
 * Shows a set of event pictures in a swipeable pager of zoomable images. The pictures are parsed
 * from an XML file of base64 images in a per-user, per-controller folder on external storage. For
 * a page that has no full image, the original-picture button asks IotService for one. The reply
 * arrives as a local broadcast in onMessage, which updates the in-memory list, refreshes the
 * adapter and rewrites the event's XML file. The download button saves the current page as a JPEG
 * and asks the media scanner to index it. viewPagerPosition, set by onPageSelected, chooses the
 * page for both the download and the original-picture request.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.ImageViewAdapter;
import cn.fennenia.iot.handler.IBroadcastHandler;
import cn.fennenia.iot.handler.OnZoomImageViewFinish;
import cn.fennenia.iot.model.BitmapBase64;
import cn.fennenia.iot.model.Controller;
import cn.fennenia.iot.model.SecurityMessages;
import cn.fennenia.iot.receiver.MessageReceiver;
import cn.fennenia.iot.service.IotService;
import cn.fennenia.iot.system.EncodeHelper;
import cn.fennenia.iot.util.GSBitmapUtils;
import cn.fennenia.iot.util.GSUtil;
import cn.fennenia.iot.widgets.ZoomImageView;
import cn.fennenia.iot.xmpp.IotResult;
import cn.fennenia.iot.xmpp.IotTrans;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ImagePagerActivity extends Activity implements OnZoomImageViewFinish,
		IBroadcastHandler, View.OnClickListener, ViewPager.OnPageChangeListener, View.OnTouchListener {

	/**
	 * Sized to the bitmap list in onCreate and handed to the adapter together with that list.
	 */
	private ZoomImageView[] mImageViews;
	private ViewPager viewPager;
	private TextView originalPic;
	/**
	 * Updated only by onPageSelected; both download and getOriginalPicture read it to pick the
	 * current bitmap.
	 */
	private int viewPagerPosition;
	private MessageReceiver receiver;
	private ProgressBar progress;
	private ImageViewAdapter adapter;
	private List<BitmapBase64> bitmaps;
	/**
	 * Base folder; onCreate appends "<username>/<jid>/" when a message extra is present, otherwise
	 * the filename extra is resolved directly against it.
	 */
	private String GsDirectory = Environment.getExternalStorageDirectory() + "/gsiot/";
	private String username;
	private Controller controller;
	private ImageView download;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		Intent intent = getIntent();
		// location has two uses: it is the initial page, and it is compared as a string with each
		// sceneID. For example, with location 3 and sceneIDs "a" and "3", the pager opens at index
		// 1.
		int location = intent.getIntExtra("location", 0);
		SecurityMessages msg = (SecurityMessages) intent.getParcelableExtra("msg");
		String filename;
		if (msg != null) {
			position = location;
			controller = msg.getController();
			String jid = controller.getJid();
			username = controller.getUser().getUsername();
			GsDirectory += username + "/" + jid + "/";
			filename = msg.getEvtid() + ".xml";
		} else {
			filename =  getIntent().getStringExtra("filename"); 
		}
		receiver = new MessageReceiver(ImagePagerActivity.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.fennenia.iot.trans");
		filter.addAction("cn.fennenia.iot.error");
		filter.addAction("cn.fennenia.iot.result");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		try {
			// A parse failure leaves bitmaps null, which leads to the empty-state branch below.
			bitmaps = GSBitmapUtils.parser(GsDirectory + filename);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		initViews();
		if (bitmaps != null && !bitmaps.isEmpty()) {
			for(int i=0;i<bitmaps.size();i++) {
				if(bitmaps.get(i).getSceneID().equals(location+"")) {
					position = i;
					break;
				}
			}
			mImageViews = new ZoomImageView[bitmaps.size()];
			adapter = new ImageViewAdapter(ImagePagerActivity.this, mImageViews, bitmaps, this);
			viewPager.setAdapter(adapter);

			// The view-original label is shown only when the page has no full base64; when a
			// length is known it appears in brackets, e.g. len "120K" gives the label with
			// "(120K)".
			if (bitmaps.get(position).getBase64() != null
					&& !bitmaps.get(position).getBase64().equals("")) {
				originalPic.setVisibility(View.GONE);
			} else {
				originalPic.setVisibility(View.VISIBLE);
				String len = bitmaps.get(position).getLen();
				if (len != null) {
					originalPic.setText("查看原图(" + len + ")");
				}
			}
			// false jumps straight to the page without a scroll animation.
			viewPager.setCurrentItem(position, false);
		} else {
			// In the empty state a touch on the pager closes the screen, and both buttons are
			// hidden.
			viewPager.setOnTouchListener(ImagePagerActivity.this);
			originalPic.setVisibility(View.GONE);
			download.setVisibility(View.GONE);
			GSUtil.showToast(this, "当前没有图片", 0, 2, 1);
		}

	}

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.image_pager);
		originalPic = (TextView) findViewById(R.id.original_picture);
		download = (ImageView) findViewById(R.id.download_picture);
		progress = (ProgressBar) findViewById(R.id.progress);
		originalPic.setOnClickListener(this);
		download.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);

	}

	@Override
	public void onFinishActivity() {
		finish();
	}

	@Override
	public void onMessage(Intent intent) {
		String action = intent.getAction();
		String msgid = intent.getStringExtra("msgid");
		if (action.equals("cn.fennenia.iot.trans")) {
			// The page index follows the first underscore in msgid, matching the "original_<page>"
			// order name sent by getOriginalPicture; for example, "original_2" gives pos 2.
			int pos = Integer.parseInt(msgid.split("_")[1]);
			IotTrans trans = (IotTrans) intent.getParcelableExtra("trans");
			if (trans.getResultcode() == 1) {
				bitmaps.get(pos).setBase64(trans.getBase64());
				originalPic.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				String picidString = trans.getEvtPic().getPicid();
				// Picture ids have the form "<evtid>-<ps>", the same split that getOriginalPicture
				// uses, so "E1-p2" gives event file E1.xml.
				String s = picidString.split("-")[1];
				String evtidString = picidString.split("-")[0];
				// Canonical-path check: an evtid such as "../x" would resolve outside GsDirectory,
				// so the method stops after the in-memory update and never reads or writes that
				// file.
				if (!isInsideDirectory(GsDirectory, evtidString + ".xml")) {
					return;
				}
				List<BitmapBase64> mBase64s = null;
					try {
						mBase64s = GSBitmapUtils.parser(GsDirectory + evtidString + ".xml");
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				// A stored entry with the same sceneID gets the full base64; if none exists, a new
				// entry carrying the data as temp base64 is appended.
				boolean hasExist = false;
				if (mBase64s != null) {
					for (int i=0;i<mBase64s.size();i++) {
						if(mBase64s.get(i).getSceneID().equals(picidString)) {
							mBase64s.get(i).setBase64(trans.getBase64());
							hasExist = true;
							break;
						}
					}
				} else {
					mBase64s = new ArrayList<BitmapBase64>();
				}
				if (!hasExist) {
					BitmapBase64 base64 = new BitmapBase64();
					base64.setTempBase64(trans.getBase64());
					// Uses the controller from the opening message when there was one, otherwise
					// the controller stored with the page.
					base64.setController(controller != null ? controller.getJid()
							: bitmaps.get(pos).getController());
					base64.setUsername(username);
					base64.setSceneID(picidString);
					mBase64s.add(base64);
				}
				// Rewrites the whole event file from mBase64s, including entries that did not
				// change.
				GSBitmapUtils.XmlFileCreator(mBase64s, evtidString, GsDirectory);
			} else {
				GSUtil.showToast(this, "图片获取失败,错误码:" + trans.getResultcode(),
						0, 2, 0);
			}
		} else if(action.equals("cn.fennenia.iot.error")) {
			int errorcode = intent.getIntExtra("code", -1);
			// Only code 503 is handled: the spinner is hidden and a controller-offline toast is
			// shown.
			if(errorcode == 503) {
				if(progress.getVisibility() == View.VISIBLE) {
					progress.setVisibility(View.GONE);
				}
				GSUtil.showToast(this, "控制器不在线，图片获取失败",
						0, 2, 0);
			}
		} else if("cn.fennenia.iot.result".equals(action)) {
			// Only replies to original-picture requests are examined, and only code -5 has an
			// effect, hiding the spinner and showing the no-permission message.
			if(msgid.startsWith("original_")) {
				IotResult result = (IotResult) intent.getParcelableExtra("result");
				int code = result.code();
				if(code == -5) {
					progress.setVisibility(View.GONE);
					GSUtil.showToast(getApplicationContext(), null, R.string.tip_nopermission,
							2, 0);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Guards every button in the empty state, since all the branches below index into bitmaps.
		if (bitmaps == null || bitmaps.size() == 0) {
			GSUtil.showToast(this, "暂无图片", 0, 2, 0);
			return;
		}
		switch (v.getId()) {
		case R.id.image_pager:
			finish();
			break;
		case R.id.original_picture:
			getOriginalPicture();
			progress.setVisibility(View.VISIBLE);
			break;
		case R.id.download_picture:
			BitmapBase64 base64 = bitmaps.get(viewPagerPosition);
			// The file name is the md5 of the sceneID, so saving the same page twice overwrites
			// the file; the full image is preferred, and the temp image gets an "_s" suffix.
			String picNameString = EncodeHelper.md5(base64.getSceneID());
			Bitmap downBitmap;
			if (base64.getBase64() != null && !base64.getBase64().equals("")) {
				downBitmap = GSUtil.base64ToBitmap(base64.getBase64());
			} else if (base64.getTempBase64() != null && !base64.getTempBase64().equals("")) {
				downBitmap = GSUtil.base64ToBitmap(base64.getTempBase64());
				picNameString += "_s";
			} else {
				return;
			}
			if (saveImageToGallery(downBitmap, picNameString, ImagePagerActivity.this)) {
				GSUtil.showToast(ImagePagerActivity.this, "图片已保存到本地", 0, 2, 0);
			} else {
				GSUtil.showToast(ImagePagerActivity.this, "图片保存失败", 0, 2, 0);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links; appending the separator stops a sibling
	 * such as "/x/gsiot2" from matching base "/x/gsiot". Returns false when either path cannot be
	 * resolved.
	 */
	private static boolean isInsideDirectory(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void getOriginalPicture() {
		BitmapBase64 base64 = bitmaps.get(viewPagerPosition);
		// The sceneID must contain a "-", since index 0 is sent as evtid and index 1 as ps.
		String[] picinfo = base64.getSceneID().split("-");
		Intent iotService = new Intent(this, IotService.class);
		iotService.setAction("cn.fennenia.iot.trans");
		iotService.putExtra("ps", picinfo[1]);
		iotService.putExtra("evtid", picinfo[0]);
		iotService.putExtra("tojid", base64.getController());
		iotService.putExtra("size", "nm");
		// The page index is carried in the order name so the reply can be mapped back to its page
		// in onMessage.
		iotService.putExtra("ordername", "original_" + viewPagerPosition);
		startService(iotService);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		// Any change in scroll state hides the spinner, even while a request is still pending.
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		viewPagerPosition = arg0;
		// Same label rule as in onCreate, applied to the newly selected page.
		if (bitmaps.get(arg0).getBase64() != null && !bitmaps.get(arg0).getBase64().equals("")) {
			originalPic.setVisibility(View.GONE);
		} else {
			originalPic.setVisibility(View.VISIBLE);
			String len = bitmaps.get(arg0).getLen();
			if (len != null) {
				originalPic.setText("查看原图(" + len + ")");
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	public static boolean saveImageToGallery(Bitmap bmp, String name, Context context) {
		boolean saved = false;
		// Fixed folder, separate from GsDirectory; mkdir creates only the last level, so the
		// parent gsiot folder must already exist.
		String storePath = Environment.getExternalStorageDirectory() + "/gsiot/pic/";

		File appDir = new File(storePath);
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String fileName = name + ".jpg";
		File file = new File(appDir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 60; the scan broadcast is sent even when compress fails, but the
			// method returns true only if compress succeeded and no IOException was thrown.
			boolean isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
			fos.flush();
			fos.close();
			/** 图片保存到相册 */
			Uri uri = Uri.fromFile(file);
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			if (isSuccess) {
				saved = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN on the pager finishes the screen; returning false leaves the event to
		// the pager.
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.image_pager:
				finish();
				break;

			default:
				break;
			}
		}
		return false;
	}
}

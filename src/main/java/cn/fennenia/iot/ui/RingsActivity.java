/*
 * Lets the user pick one alert sound from a list and returns its name to the caller. getRings
 * builds the list from two string arrays, record entries first and ring entries after. It marks
 * the entry equal to the "ring" extra as checked and remembers its position in selectedID. A
 * background thread fills ringList with raw sound ids, which onItemClick plays as a preview when a
 * row is tapped. The finish button returns the selected name with result code 112.
 */
package cn.fennenia.iot.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.fennenia.iot.R;
import cn.fennenia.iot.adapter.RingAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RingsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private TextView back, finish;
	private ListView ringsListView;
	/**
	 * Position in ringlist of the checked row; stays 0 if no entry matches the incoming name.
	 */
	private int selectedID = 0;
	private MediaPlayer mediaPlayer = null;
	/**
	 * ringlist is the adapter's data and the same list object as rings, since getRings returns
	 * rings.
	 */
	private List<HashMap<String, String>> ringlist, rings;
	private RingAdapter adapter;
	/**
	 * Raw sound ids in preview order; synchronized because RingThread adds to it while the UI
	 * thread may read it in onItemClick.
	 */
	private List<Integer> ringList = Collections.synchronizedList(new ArrayList<Integer>());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_rings);
		super.onCreate(savedInstanceState);
		String selected = this.getIntent().getStringExtra("ring");
		ringlist =  getRings(selected);
		initViews();
		adapter = new RingAdapter(this, ringlist);
		ringsListView.setAdapter(adapter);
		// Sounds load off the UI thread; a tap before loading ends finds its index at or past the
		// size and plays nothing.
		new RingThread().start();
	}
	
	private void initViews(){
		back = (TextView)findViewById(R.id.back);
		finish = (TextView) findViewById(R.id.finish);
		ringsListView = (ListView) findViewById(R.id.ring_list);
		back.setOnClickListener(this);
		finish.setOnClickListener(this);
		ringsListView.setOnItemClickListener(this);
	}
	
	private class RingThread extends Thread{
		@Override
		public void run() {
			loadRings();
		}
	}
	
	private void loadRings(){
		// Order matters: onItemClick maps list position p to index p, or p-1 past 18, so position
		// 17 plays co2serious and position 19 plays ring107.
		ringList.add(R.raw.door);
		ringList.add(R.raw.window);
		ringList.add(R.raw.smoke);
		ringList.add(R.raw.lel);
		ringList.add(R.raw.localhelp);
		ringList.add(R.raw.locationandhelp);
		ringList.add(R.raw.temperaturehot);
		ringList.add(R.raw.humiditymoisture);
		ringList.add(R.raw.humiditydry);
		ringList.add(R.raw.hcholight);
		ringList.add(R.raw.hchomoderate);
		ringList.add(R.raw.hchoserious);
		ringList.add(R.raw.pm25light);
		ringList.add(R.raw.pm25moderate);
		ringList.add(R.raw.pm25serious);
		ringList.add(R.raw.co2light);
		ringList.add(R.raw.co2moderate);
		ringList.add(R.raw.co2serious);
		ringList.add(R.raw.ring107);
		ringList.add(R.raw.ring108);
		ringList.add(R.raw.ring109);
		ringList.add(R.raw.ring110);
		ringList.add(R.raw.ring111);
		ringList.add(R.raw.ring112);
		ringList.add(R.raw.ring113);
		ringList.add(R.raw.ring114);
		ringList.add(R.raw.ring115);
		ringList.add(R.raw.ring116);
		ringList.add(R.raw.ring117);
	}
	
	private List<HashMap<String, String>> getRings(String selectedRing){
		Resources res = getResources();
		// This local array shadows the ringList field and holds display names, not sound ids.
		String[] ringList = res.getStringArray(R.array.ring_array);
		String[] ringRecordList = res.getStringArray(R.array.record_array);
		if(rings == null){
			rings = new ArrayList<HashMap<String,String>>();
		} else {
			rings.clear();
		}
		for(int i = 0; i < ringRecordList.length; i++){
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("name", ringRecordList[i]);
			if(ringRecordList[i].equals(selectedRing)){
				hashMap.put("checked", "true");
				selectedID = i;
			} else {
				hashMap.put("checked", "false");
			}
			hashMap.put("type", "语音");
			rings.add(hashMap);
		}
		for(int i = 0; i < ringList.length; i++){
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("name", ringList[i]);
			if(ringList[i].equals(selectedRing)){
				hashMap.put("checked", "true");
				// Ring entries come after all record entries, so with 3 record names the ring at
				// index 2 sits at position 5.
				selectedID = ringRecordList.length + i;
			} else {
				hashMap.put("checked", "false");
			}
			hashMap.put("type", "铃声");
			rings.add(hashMap);
		}
		return rings;
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Any earlier preview is stopped and released first, so only one player exists at a time.
		if (mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Tapping the row that is already checked changes nothing but still replays its sound;
		// otherwise the old row is unchecked and the tapped one checked, so at most one row stays
		// checked.
		if(ringlist.get(position).get("checked").equals("false")){
			ringlist.get(selectedID).put("checked", "false");
			ringlist.get(position).put("checked", "true");
			selectedID = position;
		}
		adapter.notifyDataSetChanged();
		// entry 18 has no sound; the sounds after it are shifted by one
		if(position != 18){
			int ringId = 0;
			int index = position > 18 ? position - 1 : position;
			if (index < ringList.size()) {
				ringId = ringList.get(index);
			}
			if (ringId != 0) {
				mediaPlayer = MediaPlayer.create(this, ringId);
				mediaPlayer.start();
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.finish:
			// Returns the name at selectedID; with no match and no tap this is the first entry's
			// name.
			String ringName = ringlist.get(selectedID).get("name");
			Intent data = new Intent();
			data.putExtra("ringName", ringName);
			setResult(112, data);
			finish();
			break;
		default:
			break;
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Only stops playback; the player is released on the next tap or in onDestroy.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.stop();
	}
	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();// 指用之后删除，以释放内存
		}
		super.onDestroy();
	}
}

/*
 * Name-entry page shown by WatchmenPresetFragment, which fills in its "name" argument. The field
 * is cleared when the page is hidden and reloaded from that argument when it is shown again, so a
 * bundle rewritten by the parent takes effect on show.
 */
package cn.fennenia.iot.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.fennenia.iot.R;

public class WatchmenPresetNameFragment extends Fragment {

	private EditText edt_presetName;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_preset_edit_name, container,
				false);
		String name = getArguments().getString("name");
		initViews(v);
		edt_presetName.setText(name);
		return v;
	}

	private void initViews(View v) {
		this.edt_presetName = (EditText) v.findViewById(R.id.edt_preset_name);

	}

	/**
	 * Clears the field after reading it, so a second call returns an empty string.
	 */
	public String getName() {
		String presetname = edt_presetName.getText().toString();
		this.edt_presetName.setText("");
		return presetname;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			edt_presetName.setText("");
		} else {
			// The parent rewrites "name" in this bundle before showing the page, so a rename shows
			// the current name here.
			edt_presetName.setText(getArguments().getString("name"));
		}
	}
}

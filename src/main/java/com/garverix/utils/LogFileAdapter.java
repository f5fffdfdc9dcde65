/*
 * Shows a list of LogFileInfo entries as checkbox rows, each labelled with its entry's name and
 * ticked from its checked flag.
 */
package com.garverix.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.garverix.R;

import java.util.List;

final class LogFileAdapter extends BaseAdapter {
	/**
	 * Raw list; getView casts each element to LogFileInfo.
	 */
	private List items = null;
	private Context context = null;

	public LogFileAdapter(List items, Context context) {
		super();
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused, so each checkbox is
		// set only from its own item.
		View view = inflater.inflate(R.layout.log_filelist, null);

		CheckBox fileCheckBox = (CheckBox) view.findViewById(R.id.log_filename);

		fileCheckBox.setText(((LogFileInfo) items.get(position)).name);

		if (((LogFileInfo) items.get(position)).checked) {
			fileCheckBox.setChecked(true);
		} else {
			fileCheckBox.setChecked(false);
		}

		return view;
	}
}

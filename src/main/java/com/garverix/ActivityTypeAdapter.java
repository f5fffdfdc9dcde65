package com.garverix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Feeds the activity type picker from its items: each row shows the "Icon" and the "Name".
 */
final class ActivityTypeAdapter extends BaseAdapter {

	private ActivityTypeDialog dialog;
	private LayoutInflater inflater;

	ActivityTypeAdapter(ActivityTypeDialog dialog, Context context) {
		this.dialog = dialog;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		return dialog.items.size();
	}

	@Override
	public final Object getItem(int index) {
		return dialog.items.get(index);
	}

	@Override
	public final long getItemId(int index) {
		return index;
	}

	@Override
	public final View getView(int index, View restoredView, ViewGroup parent) {
		ItemViewHolder holder;
		if (restoredView == null) {
			restoredView = inflater.inflate(R.layout.activity_type_item, null);
			holder = new ItemViewHolder(dialog);
			holder.icon = (ImageView) restoredView.findViewById(R.id.iv_activitytype_icon);
			holder.label = (TextView) restoredView.findViewById(R.id.tv_activitytype_name);
			restoredView.setTag(holder);
		} else {
			holder = (ItemViewHolder) restoredView.getTag();
		}
		HashMap<String, Object> item = dialog.items.get(index);
		holder.icon.setImageResource((Integer) item.get("Icon"));
		holder.label.setText((String) item.get("Name"));
		return restoredView;
	}
}

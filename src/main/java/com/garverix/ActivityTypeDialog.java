/*
 * Shows a dialog for picking an activity type, where each row is a map with TypeIndex, Icon and
 * Name entries. onCreate fills items from a consecutive run of drawable ids and appends the type-0
 * entry last. It then gives the list to an ActivityTypeAdapter built on this dialog and attaches
 * item-click and dismiss listeners that also receive the dialog. refreshItems depends on the
 * adapter that onCreate creates.
 */
package com.garverix;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.garverix.view.BaseDialog;
import com.garverix.view.EditCallback;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActivityTypeDialog extends BaseDialog {
	private ListView listView;
	private ActivityTypeAdapter adapter;
	int selectedIndex;
	ArrayList<HashMap<String, Object>> items;

	public ActivityTypeDialog(Context context, EditCallback callback) {
		super("SELECT_ACTIVITY_TYPE", context, callback);
	}

	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_activity_type);

		this.items = new ArrayList();
		int i = R.drawable.sport1;
		int j = 0;
		// Icon ids and name string ids advance together, so i and j stay in step. A row's
		// TypeIndex is i minus a fixed base.
		while (i <= 2130837679) {
			HashMap item = new HashMap();
			item.put("TypeIndex", i - 2130837672);
			item.put("Icon", Integer.valueOf(i));
			item.put("Name", getContext().getString(
					2131230856 + j));
			this.items.add(item);
			i++;
			j++;
		}

		// Type 0 is added after the loop, so it is the last row.
		HashMap item = new HashMap();
		item.put("TypeIndex", Integer.valueOf(0));
		item.put("Icon", Integer.valueOf(R.drawable.sport0));
		item.put("Name", getContext()
				.getString(R.string.activity_type0));
		this.items.add(item);

		this.listView = ((ListView) findViewById(R.id.lv_activitytype_list));
		this.adapter = new ActivityTypeAdapter(this, getContext());
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new TypePickerItemClickListener(
				this));
		setOnDismissListener(new TypePickerDismissListener(this));
	}

	/**
	 * Tells the list that the items changed.
	 */
	final void refreshItems() {
		this.adapter.notifyDataSetChanged();
	}
}

package com.garverix;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes the tapped row's TypeIndex value and the picker's target to the picker's callback, then
 * dismisses the picker. With no callback, the tap only dismisses it.
 */
final class TypePickerItemClickListener implements AdapterView.OnItemClickListener {

	private ActivityTypeDialog picker;

	TypePickerItemClickListener( ActivityTypeDialog picker) {
		this.picker = picker;
	}

	@Override
	public final void onItemClick( AdapterView<?> parent, View view, int position, long id) {
		if ( picker.callback != null) {
			picker.callback.onItemSelected( picker.items.get(position).get("TypeIndex"), picker.target);
		}
		picker.dismiss();
	}

}

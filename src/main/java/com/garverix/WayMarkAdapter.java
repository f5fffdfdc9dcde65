/*
 * Builds the way mark list rows from the activity's marks list. Row views are reused through a
 * holder kept as the view tag. Each row shows the remark, the time in the app date format plus
 * hours and minutes, the distance in metres or kilometres, and the address or a placeholder.
 */
package com.garverix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garverix.data.WayMark;

/**
 * Adapter over the activity's marks list; the selected row is stored in the activity's
 * selectedPosition, with -1 meaning no selection.
 */
final class WayMarkAdapter extends BaseAdapter {

	private WayMarkListActivity activity;
	private LayoutInflater inflater;

	public WayMarkAdapter( WayMarkListActivity activity, Context context) {
		this.activity = activity;
		inflater = LayoutInflater.from( context);
		// Building a new adapter clears any selection left in the activity.
		activity.selectedPosition = -1;
	}

	public final int getSelection() {
		// An empty list resets a stale selection: a stored 2 becomes -1 after all marks are
		// removed, so an empty list always yields -1.
		if ( activity.marks.size() == 0) {
			activity.selectedPosition = -1;
		}
		return activity.selectedPosition;
	}

	public final void setSelection( int position) {
		activity.selectedPosition = position;
	}

	@Override
	public final int getCount() {
		return activity.marks.size();
	}

	@Override
	public final Object getItem( int position) {
		return null;
	}

	@Override
	public final long getItemId( int position) {
		return 0;
	}

	@Override
	public final View getView( int position, View convertView, ViewGroup parent) {
		WayMarkListViewHolder holder = null;
		View view = null;
		// Only a freshly inflated row looks up its child views; a recycled row gets them from its
		// tag, which the first branch always sets.
		if ( convertView == null) {
			holder = new WayMarkListViewHolder( activity);
			view = inflater.inflate( R.layout.waymark_list_item, null);
			holder.typeIcon = (ImageView) view.findViewById( R.id.iv_waymark_type);
			holder.nameText = (TextView) view.findViewById( R.id.tv_waymark_remark);
			holder.timeText = (TextView) view.findViewById( R.id.tv_waymark_time);
			holder.distanceText = (TextView) view.findViewById( R.id.tv_waymark_distance);
			holder.distanceUnitText = (TextView) view.findViewById( R.id.tv_waymark_distance_unit);
			holder.addressText = (TextView) view.findViewById( R.id.tv_waymark_address);
			view.setTag( holder);
		}
		else {
			view = convertView;
			holder = (WayMarkListViewHolder) convertView.getTag();
		}

		WayMark mark = activity.marks.get(position);

		holder.nameText.setText( mark.getRemark());
		holder.timeText.setText( mark.formatTime( App.getDateFormat() + " HH:mm"));
		// Distances above 1000 are shown in kilometres: 1500 shows as 1.50 km, while exactly 1000
		// stays 1000.00 m.
		if ( mark.getDistance() > 1000) {
			holder.distanceText.setText( String.format("%.2f", mark.getDistance() / 1000));
			holder.distanceUnitText.setText( " km");
		}
		else {
			holder.distanceText.setText( String.format("%.2f", mark.getDistance()));
			holder.distanceUnitText.setText( " m");
		}
		// Any address status other than 1 shows the no-address text instead of the stored address.
		if ( mark.getAddressStatus() != 1) {
			holder.addressText.setText( R.string.markinfo_no_address);
		}
		else {
			holder.addressText.setText( mark.getAddress());
		}

		return view;
	}
}

/*
 * Renders TrackListActivity's tracks list and keeps the selected row in the activity's
 * lastPosition field, which the constructor sets to -1. Rows reuse a TrackListViewHolder stored as
 * the view tag. Each row shows the type icon, name, start time, distance, duration text and
 * average speed.
 */
package com.garverix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garverix.data.TrackInfo;

final class TrackListAdapter extends BaseAdapter {

    private TrackListActivity activity;
    private LayoutInflater inflater;

    public TrackListAdapter(TrackListActivity activity, Context context) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
        activity.lastPosition = -1;
    }

    public final int getSelectedPosition() {

        // An empty track list reports -1 and resets any stale selection.
        if (this.activity.tracks.size() == 0) {
            this.activity.lastPosition = -1;
        }
        return this.activity.lastPosition;
    }

    public final void setSelectedPosition(int position) {
        this.activity.lastPosition = position;
    }

    @Override
    public final int getCount() {
        return this.activity.tracks.size();
    }

    /**
     * Tracks are not exposed through the adapter: getItem always returns null and getItemId always
     * returns 0.
     */
    @Override
    public final Object getItem(int index) {
        return null;
    }

    @Override
    public final long getItemId(int index) {
        return 0L;
    }

    @Override
    public final View getView(int index, View restoredView, ViewGroup viewGroup) {
        TrackListViewHolder viewHolder;
        // A new row is inflated and its views are looked up once, then cached in the tag; a
        // recycled row takes its holder from the tag.
        if (restoredView == null) {
            viewHolder = new TrackListViewHolder(this.activity);
            restoredView = this.inflater.inflate(R.layout.track_list_item, null);
           
            viewHolder.typeIcon = ((ImageView) restoredView.findViewById(R.id.iv_tracklist_activitytype));
            viewHolder.remarkText = ((TextView) restoredView.findViewById(R.id.tv_tracklist_name));
            viewHolder.timeText = ((TextView) restoredView.findViewById(R.id.tv_tracklist_time));
            viewHolder.distanceText = ((TextView) restoredView.findViewById(R.id.tv_tracklist_distance));
            viewHolder.distanceUnitText = ((TextView) restoredView.findViewById(R.id.tv_tracklist_distance_unit));
            viewHolder.addressText = ((TextView) restoredView.findViewById(R.id.tv_tracklist_durationtime));
            viewHolder.titleText = ((TextView) restoredView.findViewById(R.id.tv_tracklist_avespeed));
            viewHolder.subtitleText = ((TextView) restoredView.findViewById(R.id.tv_tracklist_avespeed_unit));
            restoredView.setTag(viewHolder);
        }else {
            viewHolder = (TrackListViewHolder) restoredView.getTag();
        }

        TrackInfo trackInfo = activity.tracks.get(index);
        // The icon id is a fixed base plus the track's activity type.
        viewHolder.typeIcon.setImageResource(2130837672 + trackInfo.getActivityType());
        viewHolder.remarkText.setText(trackInfo.getName());
        viewHolder.timeText.setText(trackInfo.formatStartTime(App.getDateFormat() + " HH:mm"));
        // Distances over 1000 are shown in km with two decimals, so 2345.6 becomes 2.35 km, while
        // 1000 itself shows as 1000.00 m.
        if (trackInfo.getDistance() > 1000.0F) {
            viewHolder.distanceText.setText(String.format("%.2f",
                    trackInfo.getDistance() / 1000.0F));
            viewHolder. distanceUnitText.setText(" km");
        }else{
            viewHolder.distanceText.setText(String.format("%.2f",
                    trackInfo.getDistance()));
            viewHolder.distanceUnitText.setText(" m");
        }

        viewHolder.addressText.setText(trackInfo.getDurationText());

        // Zero distance or zero duration shows -- and hides the speed unit instead of showing an
        // average.
        if ((trackInfo.getDistance() == 0.0F) || (trackInfo.getDuration() == 0L)) {
            viewHolder.titleText.setText("--");
            viewHolder.subtitleText.setVisibility(View.GONE);
        }else {
            viewHolder.titleText.setText(String.format("%.2f",trackInfo.getAverageSpeed()));
            viewHolder.subtitleText.setVisibility(View.VISIBLE);
        }
        return restoredView;
    }
}

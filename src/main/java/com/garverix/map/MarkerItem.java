package com.garverix.map;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * MarkerItem is a very simple OverlayItem who keep track of the marker drawable
 * of it's owner.
 */
public final class MarkerItem extends OverlayItem {
    /**
     * Every item shares its owner's marker drawable.
     */
    private MarkerOverlay owner = null;
    
    /**
     * Instantiates a new MarkerItem.
     * 
     * @param geoPoint the geo point
     * @param title the title
     * @param snippet the snippet
     * @param owner the owner overlay
     */
    public MarkerItem(GeoPoint geoPoint, String title, String snippet, MarkerOverlay owner) {
        super(geoPoint, title, snippet);

        this.owner = owner;
    }

    @Override
    public final Drawable getMarker(int stateBitset) {
    	Drawable marker = owner.getMarker();
    	Drawable result = null;
    	OverlayItem focus = owner.getFocus();
    	
       // Changes here affect the owner's shared marker and its bounds, so all items are touched.
       if (marker == null) {
            result = null;
       } else {
           Rect bounds = marker.getBounds();

            if (focus == null) {
                // The owner's flag records whether the shared bounds are currently expanded, so
                // they are grown or shrunk only once.
                if (owner.isFocusEnabled()) {
                    owner.setFocusEnabled(false);
                    applyFocusBounds(bounds, owner.isFocusEnabled());
                }

                setState(marker, 0);
                result = marker;
            } else if (focus.equals(this)) {
                if (!owner.isFocusEnabled()) {
                    owner.setFocusEnabled(true);
                    applyFocusBounds(bounds, owner.isFocusEnabled());
                }

                // The selected state marks the focused item; 0 marks the rest.
                setState(marker, ITEM_STATE_SELECTED_MASK);
                result = marker;
            } else {
                if (owner.isFocusEnabled()) {
                    owner.setFocusEnabled(false);
                    applyFocusBounds(bounds, owner.isFocusEnabled());
                }

                setState(marker, 0);
                result = marker;
            }
        }

        return result;
    }

    /**
     * Sets the drawable marker.
     * 
     * @param marker the new marker drawable
     */
    @Override
    public final void setMarker(Drawable marker) {
        super.setMarker(marker);
    }

    private static void applyFocusBounds(Rect rect, boolean expand) {
        if (expand) {
            // Moves each edge 5 pixels outward, top by 10, taking the sign into account. The
            // bottom edge is not changed.
            rect.left = rect.left > 0 ? rect.left + 5 : rect.left - 5;
            rect.top = rect.top > 0 ? rect.top + 10 : rect.top - 10;
            rect.right = rect.right > 0 ? rect.right + 5 : rect.right - 5;        		
        } else {
            // Undoes the expansion done in the branch above.
            rect.left = rect.left > 0 ? rect.left - 5 : rect.left + 5;
            rect.top = rect.top > 0 ? rect.top - 10 : rect.top + 10;
            rect.right = rect.right > 0 ? rect.right - 5 : rect.right + 5;
        }

    }
    

}

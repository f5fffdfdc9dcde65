/*
 * Parcelable.Creator that rebuilds ImageManager.ImageListParam from a Parcel through its Parcel
 * constructor and sizes arrays of it.
 */
package com.calnelio;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageListParamCreator implements Parcelable.Creator {
    ImageListParamCreator() {
    }

    @Override
    public final Object createFromParcel(final Parcel in) {
        return new ImageManager.ImageListParam(in);
    }

    @Override
    public final Object[] newArray(final int size) {
        return new ImageManager.ImageListParam[size];
    }
}

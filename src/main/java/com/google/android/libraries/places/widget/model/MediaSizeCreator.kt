/*
 * Rebuilds a MediaSize by reading a string and looking up the enum constant with that name; a null
 * or unknown name throws.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

internal class MediaSizeCreator : Parcelable.Creator<MediaSize> {
    override fun createFromParcel(parcel: Parcel): MediaSize {
        return MediaSize.valueOf(parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<MediaSize?> {
        return arrayOfNulls(size)
    }
}

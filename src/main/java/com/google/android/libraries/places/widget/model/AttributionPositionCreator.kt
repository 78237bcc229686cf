/*
 * Rebuilds an AttributionPosition by reading a string and looking up the enum constant with that
 * name; a null string or an unknown name throws.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

internal class AttributionPositionCreator : Parcelable.Creator<AttributionPosition> {
    override fun createFromParcel(parcel: Parcel): AttributionPosition {
        return AttributionPosition.valueOf(parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<AttributionPosition?> {
        return arrayOfNulls(size)
    }
}

package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

internal class OrientationCreator : Parcelable.Creator<Orientation> {
    override fun createFromParcel(parcel: Parcel): Orientation {
        // Reads the constant's name as a string; a null or unknown name throws.
        return Orientation.valueOf(parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<Orientation?> {
        return arrayOfNulls(size)
    }
}

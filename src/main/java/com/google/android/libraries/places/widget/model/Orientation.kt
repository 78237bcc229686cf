/*
 * A Parcelable enum written as its constant name. OrientationCreator rebuilds it with valueOf, so
 * renaming a constant breaks existing parcels.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

enum class Orientation : Parcelable {
    HORIZONTAL, VERTICAL;

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Orientation> = OrientationCreator()
    }
}

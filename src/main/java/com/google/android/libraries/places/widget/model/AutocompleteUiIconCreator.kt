/*
 * Rebuilds AutocompleteUiIcon from a single int read from the parcel; newArray returns a
 * null-filled array of the requested size.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

internal class AutocompleteUiIconCreator : Parcelable.Creator<AutocompleteUiIcon> {
    public override fun createFromParcel(parcel: Parcel): AutocompleteUiIcon {
        return AutocompleteUiIcon(
            parcel.readInt()
        )
    }

    public override fun newArray(size: Int): Array<AutocompleteUiIcon?> {
        return arrayOfNulls(size)
    }
}

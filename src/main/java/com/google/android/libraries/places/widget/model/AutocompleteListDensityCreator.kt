/*
 * Rebuilds an AutocompleteListDensity by reading a string and looking up the enum constant with
 * that name; a null string or an unknown name throws.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

internal class AutocompleteListDensityCreator : Parcelable.Creator<AutocompleteListDensity> {
    override fun createFromParcel(parcel: Parcel): AutocompleteListDensity {
        return AutocompleteListDensity.valueOf(parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<AutocompleteListDensity?> {
        return arrayOfNulls(size)
    }
}

/*
 * Rebuilds AutocompleteUiCustomization by reading five values in a fixed order that must match how
 * it was written. Each nullable nested object or int comes after an int flag, where 0 means null
 * and the value is skipped. The two strings are read directly.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

internal class AutocompleteUiCustomizationCreator : Parcelable.Creator<AutocompleteUiCustomization> {
    public override fun createFromParcel(parcel: Parcel): AutocompleteUiCustomization {
        return AutocompleteUiCustomization(
            parcel.takeIf { it.readInt() != 0 }?.let {
                // The density is read inline through its own CREATOR, so its data must directly
                // follow the flag.
                AutocompleteListDensity.CREATOR.createFromParcel(it)
            },
            parcel.readString(),
            parcel.takeIf { it.readInt() != 0 }?.let {
                AutocompleteUiIcon.CREATOR.createFromParcel(it)
            },
            parcel.readString(),
            parcel.takeIf { it.readInt() != 0 }?.let { it.readInt() }
        )
    }

    public override fun newArray(size: Int): Array<AutocompleteUiCustomization?> {
        return arrayOfNulls(size)
    }
}

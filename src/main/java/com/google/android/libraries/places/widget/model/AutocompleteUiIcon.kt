/*
 * A Parcelable wrapper around one int. writeToParcel and AutocompleteUiIconCreator each handle
 * just that int, so adding a field means changing both.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

data class AutocompleteUiIcon(val value: Int) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(value)

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<AutocompleteUiIcon> = AutocompleteUiIconCreator()
    }
}

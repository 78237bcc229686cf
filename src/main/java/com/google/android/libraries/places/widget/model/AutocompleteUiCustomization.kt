/*
 * Parcelable autocomplete list options in which every field may be null. writeToParcel and
 * AutocompleteUiCustomizationCreator must agree field by field.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

data class AutocompleteUiCustomization(val listDensity: AutocompleteListDensity?, val firstText: String?, val listItemIcon: AutocompleteUiIcon?, val secondText: String?, val theme: Int?) : Parcelable {

    override fun describeContents() = 0

    // The order AutocompleteUiCustomizationCreator reads; each nullable object after an int flag
    // (0 = null), written inline.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (listDensity == null) 0 else 1)
        // Writes the density's constant name, which AutocompleteListDensity.CREATOR reads after
        // the flag.
        listDensity?.writeToParcel(dest, flags)
        dest.writeString(firstText)
        dest.writeInt(if (listItemIcon == null) 0 else 1)
        listItemIcon?.writeToParcel(dest, flags)
        dest.writeString(secondText)
        dest.writeInt(if (theme == null) 0 else 1)
        // For example, theme 5 writes 1 and then 5, while a null theme writes only 0.
        theme?.let { dest.writeInt(it) }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<AutocompleteUiCustomization> = AutocompleteUiCustomizationCreator()
    }
}

/*
 * Checks under Robolectric that the Places widget model classes survive a Parcel write and read:
 * the customization class both through the framework's writeParcelable and readParcelable pair and
 * through its own CREATOR, and the four enums and the icon through roundTrip. It also checks that
 * the enum creators reject an unknown or null name. Each write is followed by setDataPosition(0)
 * before the read.
 */
package places

import android.app.Application
import android.os.Parcel
import android.os.Parcelable
import com.google.android.libraries.places.widget.model.AttributionPosition
import com.google.android.libraries.places.widget.model.AutocompleteListDensity
import com.google.android.libraries.places.widget.model.AutocompleteUiCustomization
import com.google.android.libraries.places.widget.model.AutocompleteUiIcon
import com.google.android.libraries.places.widget.model.MediaSize
import com.google.android.libraries.places.widget.model.Orientation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlacesParcelTest {

    // Writes the value, reads it back through the creator and checks nothing was left unread.
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Writing leaves the position at the end of the data, so reading from there would find
        // nothing; rewinding lets the creator read from the first byte.
        parcel.setDataPosition(0)
        // dataAvail() of 0 shows the creator consumed exactly what writeToParcel wrote, no more
        // and no less.
        return creator.createFromParcel(parcel).also { assertEquals(0, parcel.dataAvail()); parcel.recycle() }
    }

    @Test
    fun customizationRoundTripsThroughTheFramework() {
        val value = AutocompleteUiCustomization(AutocompleteListDensity.MULTI_LINE, "a", AutocompleteUiIcon(7), null, 42)
        val parcel = Parcel.obtain()
        // writeParcelable writes the class name ahead of the fields, so the read below finds the
        // creator by class, unlike roundTrip, which calls the creator directly.
        parcel.writeParcelable(value, 0)
        parcel.setDataPosition(0)
        assertEquals(value, parcel.readParcelable(javaClass.classLoader, AutocompleteUiCustomization::class.java))
        // Four of the five fields are null here, so this exercises the null path of each nullable
        // field.
        val empty = AutocompleteUiCustomization(null, null, null, "b", null)
        assertEquals(empty, roundTrip(empty, AutocompleteUiCustomization.CREATOR))
    }

    @Test
    fun enumsAndIconRoundTripAndBadNamesThrow() {
        // values() covers every constant, so a constant added later is tested without changing
        // these lines.
        AttributionPosition.values().forEach { assertEquals(it, roundTrip(it, AttributionPosition.CREATOR)) }
        AutocompleteListDensity.values().forEach { assertEquals(it, roundTrip(it, AutocompleteListDensity.CREATOR)) }
        MediaSize.values().forEach { assertEquals(it, roundTrip(it, MediaSize.CREATOR)) }
        Orientation.values().forEach { assertEquals(it, roundTrip(it, Orientation.CREATOR)) }
        assertEquals(AutocompleteUiIcon(3), roundTrip(AutocompleteUiIcon(3), AutocompleteUiIcon.CREATOR))
        fun parcelOf(name: String?) = Parcel.obtain().apply { writeString(name); setDataPosition(0) }
        // The expected exceptions are those Java's Enum.valueOf throws for an unknown name
        // (IllegalArgumentException) and for a null name (NullPointerException).
        assertThrows(IllegalArgumentException::class.java) { Orientation.CREATOR.createFromParcel(parcelOf("DIAGONAL")) }
        assertThrows(NullPointerException::class.java) { MediaSize.CREATOR.createFromParcel(parcelOf(null)) }
    }
}

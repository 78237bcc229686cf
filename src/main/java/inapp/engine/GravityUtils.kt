/*
 * Maps an in-app position to a set of Android Gravity flags for placing the view; a position with
 * no mapping throws.
 */
package inapp.engine

import android.view.Gravity
import core.model.SdkInstance
import exceptions.UnsupportedPositionException
import inapp.model.InAppPosition

internal object GravityUtils {

    private const val tag = "InApp_9.4.0_GravityUtils"

    @Throws(UnsupportedPositionException::class)
    fun getGravity(sdkInstance: SdkInstance, position: InAppPosition): Int {
        sdkInstance.logger.log { "$tag getGravity() : position: $position" }
        // Each branch ORs a vertical flag with a horizontal one; ANY, the one value not listed,
        // falls to the else and throws.
        return when (position) {
            InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
            InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
            else -> throw UnsupportedPositionException("Unsupported InApp position: $position")
        }
    }
}

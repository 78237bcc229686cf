/*
 * Screen size with the status bar and navigation bar heights.
 */
package inapp.model

import core.model.Size

data class DeviceDimensions(val screenSize: Size, val statusBarHeight: Int, val navigationBarHeight: Int)

/*
 * Carries an activity's name with its optional launch Uri and extras Bundle.
 */
package core.model

import android.net.Uri
import android.os.Bundle

internal class ActivityInfo(
    val activityName: String,
    val uri: Uri?,
    val extras: Bundle?,
)

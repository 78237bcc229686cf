/*
 * Keeps a weak reference to the activity last resumed, plus two per-screen sets of nudge
 * positions: one for nudges being prepared and one for nudges being shown. isNudgePositionFree
 * checks both sets, so a position stays taken from its addition to either set until it is removed
 * from both. clearNudgePositions empties both sets for every screen at once.
 */
package com.moengage.inapp.internal

import android.app.Activity
import core.logger.Logger
import exceptions.InAppViewException
import inapp.model.InAppPosition
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks the activity in front (fed by the core's activity lifecycle callbacks) and, per screen,
 * the nudge positions being prepared or shown.
 */
object InAppHelper {

    private const val tag = "InApp_9.4.0_InAppHelper"

    /**
     * Weak, so an activity that has gone can still be collected; volatile, so resume and pause
     * updates are seen across threads.
     */
    @Volatile
    private var currentActivity: WeakReference<Activity>? = null

    private val processingNudgePositions = ConcurrentHashMap<String, MutableSet<InAppPosition>>()
    private val visibleNudgePositions = ConcurrentHashMap<String, MutableSet<InAppPosition>>()

    fun onActivityResumed(activity: Activity) {
        Logger.print { "$tag onActivityResumed() : ${activity.javaClass.name}" }
        currentActivity = WeakReference(activity)
    }

    fun onActivityPaused(activity: Activity) {
        Logger.print { "$tag onActivityPaused() : ${activity.javaClass.name}" }
        // Clears only when the paused activity is the stored one, so a late pause from an older
        // activity, arriving after the next activity resumed, keeps the new one.
        if (currentActivity?.get() === activity) currentActivity = null
    }

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    /**
     * Throws InAppViewException when no activity is resumed or the stored one was collected.
     */
    @Throws(InAppViewException::class)
    fun getNotNullCurrentActivity(): Activity =
        getCurrentActivity() ?: throw InAppViewException("No activity is resumed")

    fun getCurrentActivityName(): String? = getCurrentActivity()?.javaClass?.name

    @Throws(InAppViewException::class)
    fun getNotNullCurrentActivityName(): String = getNotNullCurrentActivity().javaClass.name

    /** True when no nudge is being prepared or shown at the position on the screen. */
    fun isNudgePositionFree(position: InAppPosition, screenName: String): Boolean =
        processingNudgePositions[screenName]?.contains(position) != true &&
            visibleNudgePositions[screenName]?.contains(position) != true

    fun addProcessingNudgePosition(position: InAppPosition, screenName: String) {
        // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so racing callers end up sharing
        // one concurrent set per screen.
        processingNudgePositions.getOrPut(screenName) { ConcurrentHashMap.newKeySet() }.add(position)
    }

    fun removeProcessingNudgePosition(position: InAppPosition, screenName: String?) {
        // A null screen name does nothing. A set left empty after the removal stays in the map.
        screenName?.let { processingNudgePositions[it]?.remove(position) }
    }

    fun addVisibleNudgePosition(position: InAppPosition, screenName: String) {
        visibleNudgePositions.getOrPut(screenName) { ConcurrentHashMap.newKeySet() }.add(position)
    }

    fun removeVisibleNudgePosition(position: InAppPosition, screenName: String?) {
        screenName?.let { visibleNudgePositions[it]?.remove(position) }
    }

    fun clearNudgePositions() {
        processingNudgePositions.clear()
        visibleNudgePositions.clear()
    }
}

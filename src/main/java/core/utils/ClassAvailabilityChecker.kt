/*
 * Reports whether every named class can be loaded: an empty array gives true, and any load error
 * gives false.
 */
package core.utils

class ClassAvailabilityChecker {

    fun areClassesAvailable(classNames: Array<String>): Boolean =
        classNames.all {
            try {
                Class.forName(it)
                true
            } catch (t: Throwable) {
                false
            }
        }
}

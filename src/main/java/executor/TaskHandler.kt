package executor

import core.logger.Logger
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Runs tasks off the caller's thread, in submission order, on the instance's own worker.
 */
class TaskHandler(private val logger: Logger) {

    private val tag = "Core_TaskHandler"
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "SdkTaskWorker").apply { isDaemon = true }
    }
    private val pendingSynchronous = Collections.synchronizedSet(HashSet<String>())

    /**
     * Returns false when a synchronous task of the same name is already pending.
     */
    fun submit(task: Task): Boolean {
        if (task.isSynchronous && !pendingSynchronous.add(task.name)) {
            logger.log { "$tag submit() : ${task.name} already pending, dropped" }
            return false
        }
        executor.execute {
            try {
                task.block()
            } catch (t: Throwable) {
                logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag submit() : ${task.name} failed" }
            } finally {
                if (task.isSynchronous) pendingSynchronous.remove(task.name)
            }
        }
        return true
    }

    /**
     * Waits until every task submitted before this call has run (or the timeout passes).
     */
    fun awaitIdle(timeoutMillis: Long = 10_000L): Boolean =
        try {
            executor.submit {}.get(timeoutMillis, TimeUnit.MILLISECONDS)
            true
        } catch (t: Throwable) {
            false
        }
}

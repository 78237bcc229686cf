package executor

/**
 * A named unit of work. A synchronous task runs one at a time: while one with the same name is
 * queued or running, another submit of that name is dropped.
 */
class Task(val name: String, val isSynchronous: Boolean, val block: () -> Unit)

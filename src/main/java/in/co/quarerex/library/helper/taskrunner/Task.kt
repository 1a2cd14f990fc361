package `in`.co.quarerex.library.helper.taskrunner

/**
 * A unit of work for TaskRunner: execute() runs off the main thread, then done() runs on it.
 */
interface Task {
    fun execute()

    fun done()
}

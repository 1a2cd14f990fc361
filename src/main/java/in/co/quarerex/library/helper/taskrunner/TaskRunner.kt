package `in`.co.quarerex.library.helper.taskrunner

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class TaskRunner {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Starts the task at once: execute() on a background thread, then done() on the main thread.
     */
    fun setTask(task: Task) {
        executor.execute {
            task.execute()
            handler.post { task.done() }
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()
    }
}

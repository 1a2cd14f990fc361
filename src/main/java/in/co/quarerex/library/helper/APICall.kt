package `in`.co.quarerex.library.helper

import android.content.Context
import `in`.co.quarerex.library.helper.network.Network
import `in`.co.quarerex.library.helper.taskrunner.Task
import `in`.co.quarerex.library.helper.taskrunner.TaskRunner
import org.json.JSONObject

object APICall {
    fun interface Callback {
        fun onResult(response: JSONObject)
    }

    /**
     * Sends the request off the main thread and hands the JSON answer (empty when there is none)
     * to the callback on the main thread.
     */
    fun callAPI(context: Context?, method: String?, url: String?, payload: JSONObject?, callback: Callback?) {
        var response = JSONObject()
        TaskRunner().setTask(object : Task {
            override fun execute() {
                response = Network(context).call(url, method, payload)
            }

            override fun done() {
                callback?.onResult(response)
            }
        })
    }
}

// Host-side stand-in for androidx.work (not served by any reachable registry): the members this app calls.
package androidx.work

import android.content.Context
import java.util.UUID

/** What a worker is given: its id and input. */
class WorkerParameters(val id: UUID, val inputData: Data)

/** A piece of background work; [Result] is how it ended. */
abstract class ListenableWorker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext ?: context
    val inputData: Data = params.inputData
    /** Set by [WorkManager]: publishes the worker's progress. */
    internal var onProgress: (Data) -> Unit = {}

    class Result private constructor(val succeeded: Boolean, val outputData: Data) {
        companion object {
            fun success(outputData: Data = Data.EMPTY) = Result(true, outputData)
            fun failure(outputData: Data = Data.EMPTY) = Result(false, outputData)
        }
    }
}

/** A worker whose work is a suspend function. */
abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result

    suspend fun setProgress(data: Data) = onProgress(data)
}

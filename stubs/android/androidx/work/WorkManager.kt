// Host-side stand-in for androidx.work (not served by any reachable registry): the members this app calls.
package androidx.work

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Runs each worker in a coroutine on Dispatchers.IO, made by reflection from the request's class,
 * and publishes its WorkInfo on a StateFlow per unique name (the current request only).
 */
class WorkManager private constructor(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flows = HashMap<String, MutableStateFlow<List<WorkInfo>>>()
    private val jobs = HashMap<String, Job>()
    private val current = HashMap<String, OneTimeWorkRequest>()

    /** Runs [request] under [name]; with REPLACE, work already there under it is cancelled. */
    @Synchronized
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        jobs.remove(name)?.cancel()
        current[name] = request
        publish(name, request, WorkInfo.State.ENQUEUED)
        jobs[name] = scope.launch {
            val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.id, request.inputData)) as CoroutineWorker
            worker.onProgress = { publish(name, request, WorkInfo.State.RUNNING, progress = it) }
            publish(name, request, WorkInfo.State.RUNNING)
            val result = try {
                worker.doWork()
            } catch (e: CancellationException) {
                publish(name, request, WorkInfo.State.CANCELLED)
                throw e
            } catch (e: Exception) {
                ListenableWorker.Result.failure()
            }
            val end = if (result.succeeded) WorkInfo.State.SUCCEEDED else WorkInfo.State.FAILED
            publish(name, request, end, output = result.outputData)
        }
    }

    fun getWorkInfosForUniqueWorkFlow(name: String): Flow<List<WorkInfo>> = flow(name)

    @Synchronized
    private fun flow(name: String) = flows.getOrPut(name) { MutableStateFlow(emptyList()) }

    /** Publishes [request]'s state, unless another request has since taken [name]. */
    @Synchronized
    private fun publish(name: String, request: OneTimeWorkRequest, state: WorkInfo.State,
                        output: Data = Data.EMPTY, progress: Data = Data.EMPTY) {
        if (current[name] === request) flow(name).value = listOf(WorkInfo(request.id, state, output, progress))
    }

    companion object {
        private var instance: WorkManager? = null

        /** One per application; a host that makes a new application (a new test) gets a new one. */
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}

// Host-side stand-in for androidx.work (not served by any reachable registry): the members this app calls.
package androidx.work

import java.util.UUID

/** A request to run [workerClass] once with [inputData]. */
class OneTimeWorkRequest(val workerClass: Class<out ListenableWorker>, val inputData: Data) {
    val id: UUID = UUID.randomUUID()

    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var input = Data.EMPTY

        fun setInputData(inputData: Data): Builder = apply { input = inputData }

        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, input)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)

/** What to do when work of the same unique name is already there. */
enum class ExistingWorkPolicy { REPLACE }

// Host-side stand-in for androidx.work (not served by any reachable registry): the members this app calls.
package androidx.work

import java.util.UUID

/** Where a piece of work stands, with its output once finished and its latest progress. */
data class WorkInfo(val id: UUID, val state: State, val outputData: Data, val progress: Data) {
    enum class State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

        val isFinished: Boolean get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    }
}

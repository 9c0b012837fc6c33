package snr.keikopos.shared.repository

import java.util.concurrent.ConcurrentHashMap

/** Counts the rows each sync sent and received, by table name, for a caller to show. */
object SyncTracker {
    val uploaded = ConcurrentHashMap<String, Int>()
    val retrieved = ConcurrentHashMap<String, Int>()

    fun addUploaded(name: String, count: Int) {
        uploaded.merge(name, count, Int::plus)
    }

    fun addRetrieved(name: String, count: Int) {
        retrieved.merge(name, count, Int::plus)
    }
}

package snr.keikopos.shared.repository

/**
 * Sends the rows in batches of 50, as LocalCustomerRepository.uploadUnsynced does: a failed batch is skipped
 * and keeps its status for the next call, and only the rows marked synced are counted.
 */
internal suspend fun <E> uploadInBatches(
    name: String,
    unsynced: List<E>,
    send: suspend (List<E>) -> Unit,
    markSynced: suspend (E) -> Unit,
) {
    var successCount = 0
    unsynced.chunked(50).forEach { chunk ->
        try {
            send(chunk)
        } catch (e: Exception) {
            println("Batch upload $name failed: ${e.message}")
            return@forEach
        }
        try {
            chunk.forEach { markSynced(it) }
            successCount += chunk.size
        } catch (e: Exception) {
            println("Batch upload $name failed: ${e.message}")
        }
    }
    if (successCount > 0) SyncTracker.addUploaded(name, successCount)
}

/** Stores the server's rows after lastVersion, as LocalCustomerRepository.syncWithServer does. */
internal suspend fun <M> downloadAfter(
    name: String,
    lastVersion: Long,
    fetch: suspend (Long) -> List<M>,
    store: suspend (M) -> Unit,
) {
    val delta = fetch(lastVersion)
    if (delta.isEmpty()) return
    delta.forEach { store(it) }
    SyncTracker.addRetrieved(name, delta.size)
}

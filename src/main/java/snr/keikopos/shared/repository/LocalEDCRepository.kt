/*
 * Stores EDC records in a local table through EDCDao and, when a remote EDCRepository is given,
 * syncs with it in both directions. Reads map DAO entities to models, and deletion only flags a
 * row. Download asks the remote for rows after a rowVersion cursor, stores them with syncStatus 1
 * and returns the new cursor. Upload sends each row the DAO reports as unsynced. Without a remote
 * source, both directions do nothing.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.dao.EDCDao
import snr.keikopos.models.EDCModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

class LocalEDCRepository(
    private val edcDao      : EDCDao,
    private val remoteSource: EDCRepository? = null
) : EDCRepository {

    override fun getEDCFlow(): Flow<List<EDCModel>> =
        edcDao.selectAll().map { list -> list.map { it.toModel() } }

    override suspend fun getEDCList(): List<EDCModel> =
        edcDao.selectAllList().map { it.toModel() }

    override suspend fun saveEDC(edc: EDCModel) {
        edcDao.upsert(edc.toEntity())
    }

    // Soft-delete: baris ditandai deleted lewat UPSERT, tidak dihapus.
    override suspend fun deleteEDC(id: String) {
        // An unknown id returns quietly, so deleting a missing record is a no-op.
        val row = edcDao.selectById(id) ?: return
        edcDao.upsert(row.copy(deleted = 1))
    }

    // ── Delta Sync ────────────────────────────────────────────────────────────

    override suspend fun getEDCAfter(version: Long): List<EDCModel> =
        edcDao.selectAfter(version).map { it.toModel() }

    override suspend fun syncWithServer(
        remoteSource: EDCRepository
    ): Long = syncWithServer(remoteSource, forcedVersion = null)

    suspend fun syncWithServer(
        remoteSource : EDCRepository,
        forcedVersion: Long?
    ): Long {
        // A non-null forcedVersion overrides the locally stored max rowVersion.
        val lastVersion = forcedVersion ?: edcDao.getMaxRowVersion() ?: 0L
        val delta       = remoteSource.getEDCAfter(lastVersion)
        if (delta.isEmpty()) return lastVersion

        // Pulled rows get syncStatus 1, the same value uploadUnsynced writes after a successful
        // upload.
        delta.map { it.toEntity().copy(syncStatus = 1) }
            .forEach { edcDao.upsert(it) }

        // The cursor is read back from the table rather than from delta.
        val newMaxVersion = edcDao.getMaxRowVersion() ?: lastVersion
        SyncTracker.addRetrieved("EDC", delta.size)
        return newMaxVersion
    }

    override suspend fun downloadDelta() {
        remoteSource?.let {
            syncWithServer(it)
        }
    }

    override suspend fun forceDownloadAll() {
        remoteSource?.let {
            // Reset the cursor to 0 to fetch everything
            syncWithServer(it, 0L)
        }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        val unsynced = edcDao.selectUnsynced()
        if (unsynced.isEmpty()) return

        var success = 0
        // A failed upload is only logged. That row's status is left unchanged and the loop moves
        // on to the next row.
        unsynced.forEach { entity ->
            try {
                remote.saveEDC(entity.toModel())
                edcDao.updateSyncStatus(entity.id, 1, null)
                success++
            } catch (e: Exception) {
                println("[LocalEDCRepository] Upload EDC ${entity.bank} failed: ${e.message}")
            }
        }
        if (success > 0) SyncTracker.addUploaded("EDC", success)
    }
}

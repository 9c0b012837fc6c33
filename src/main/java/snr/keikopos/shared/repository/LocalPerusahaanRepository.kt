/*
 * Keeps one company record in a local DAO and syncs it with an optional remote repository.
 * Downloads ask the remote for rows newer than a start version, store them marked as synced and
 * return the new local maximum. Uploads push unsynced rows one at a time and mark each success.
 * Both sync paths do nothing when no remote was given.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.dao.PerusahaanDao
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

/**
 * Local implementation of PerusahaanRepository backed by the local database DAO.
 */
class LocalPerusahaanRepository(
    private val perusahaanDao: PerusahaanDao,
    private val remoteSource: PerusahaanRepository? = null, // Optional remote used for syncing
) : PerusahaanRepository {

    /**
     * Emits once: a list of zero or one item from getPerusahaan. Later DAO changes are not
     * re-emitted.
     */
    override fun getPerusahaanFlow(): Flow<List<PerusahaanModel>> =
        kotlinx.coroutines.flow.flow {
            emit(listOfNotNull(getPerusahaan()))
        }

    override suspend fun getPerusahaan(): PerusahaanModel? {
        return perusahaanDao.getPerusahaan()?.toModel()
    }

    override suspend fun savePerusahaan(model: PerusahaanModel) {
        perusahaanDao.upsert(model.toEntity())
    }

    override suspend fun deletePerusahaan() {
        perusahaanDao.deleteAll()
    }

    // Not available locally; always returns an empty list.
    override suspend fun getPerusahaanAfter(version: Long): List<PerusahaanModel> = emptyList()


    override suspend fun syncWithServer(remoteSource: PerusahaanRepository): Long =
        syncWithServer(remoteSource, null)

    suspend fun syncWithServer(remoteSource: PerusahaanRepository, forcedVersion: Long?): Long {
        // An explicit version wins, so forceDownloadAll's 0L requests rows after version 0.
        // Otherwise the start is the local maximum, or 0 on an empty table.
        val last = forcedVersion ?: (perusahaanDao.getMaxRowVersion() ?: 0L)
        val delta = remoteSource.getPerusahaanAfter(last)
        // With no new rows, the start version is returned unchanged.
        if (delta.isEmpty()) return last
        // Rows coming from the server are stored as already synced
        delta.map { it.toEntity().copy(syncStatus = 1) }.forEach { perusahaanDao.upsert(it) }
        // The result is re-read from the DAO rather than taken from the delta, and falls back to
        // the start version if the DAO has none.
        val newMax = perusahaanDao.getMaxRowVersion() ?: last
        SyncTracker.addRetrieved("Perusahaan", delta.size)
        return newMax
    }

    override suspend fun downloadDelta() {
        remoteSource?.let { syncWithServer(it) }
    }

    override suspend fun forceDownloadAll() {
        remoteSource?.let { syncWithServer(it, 0L) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        val list = perusahaanDao.selectUnsynced()
        var count = 0
        list.forEach { e ->
            try {
                remote.savePerusahaan(e.toModel())
                perusahaanDao.updateSyncStatus(e.id, 1, null)
                count += 1
            } catch (ex: Exception) {
                println("Upload Perusahaan ${e.naPer} failed: ${ex.message}")
            }
        }
        // Only successful uploads are counted.
        if (count > 0) SyncTracker.addUploaded("Perusahaan", count)
    }
}

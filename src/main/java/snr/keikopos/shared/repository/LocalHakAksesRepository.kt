/*
 * Keeps HakAkses records in a local DAO and syncs them with an optional remote repository that
 * implements the same interface. Reads map stored entities to models, and deletes only set
 * isDeleted on the existing row. Download asks the remote for records newer than a row-version
 * baseline and upserts them with syncStatus 1. Upload sends the rows selectUnsynced returns and
 * marks each one synced only after it succeeds.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.dao.HakAksesDao
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

class LocalHakAksesRepository(
    private val hakAksesDao: HakAksesDao,
    private val remoteSource: HakAksesRepository? = null
) : HakAksesRepository {

    override suspend fun getAllHakAkses(): List<HakAksesModel> {
        return hakAksesDao.getAllHakAkses().map { it.toModel() }
    }

    override suspend fun getHakAksesByLevel(level: String): HakAksesModel? {
        return hakAksesDao.getHakAksesByLevel(level)?.toModel()
    }

    override suspend fun saveHakAkses(hakAkses: HakAksesModel) {
        hakAksesDao.upsert(hakAkses.toEntity())
    }

    override suspend fun deleteHakAkses(id: String) {
        // An unknown id returns silently, and a known row is kept with isDeleted = 1 instead of
        // being removed.
        val existing = hakAksesDao.selectById(id) ?: return
        hakAksesDao.upsert(existing.copy(isDeleted = 1))
    }

    /**
     * The local store supplies no deltas; syncing only calls this on the remote source.
     */
    override suspend fun getHakAksesAfter(version: Long): List<HakAksesModel> = emptyList()

    // Uses the local max row version as the baseline.
    override suspend fun syncWithServer(remoteSource: HakAksesRepository): Long =
        syncWithServer(remoteSource, null)

    // Pulls server changes newer than forcedVersion, or newer than the local max row version when null.
    suspend fun syncWithServer(remoteSource: HakAksesRepository, forcedVersion: Long?): Long {
        val baselineVersion = forcedVersion ?: (hakAksesDao.getMaxRowVersion() ?: 0L)
        val deltas = remoteSource.getHakAksesAfter(baselineVersion)
        // If nothing is newer, the baseline is returned unchanged, so a forced version of 0 with
        // an empty server result returns 0.
        if (deltas.isEmpty()) return baselineVersion

        // syncStatus 1 is the same value updateSyncStatus sets after a successful upload.
        deltas.map { it.toEntity().copy(syncStatus = 1) }.forEach { hakAksesDao.upsert(it) }

        // The max is read again after the upserts and falls back to the baseline only if the DAO
        // still reports none.
        val newMax = hakAksesDao.getMaxRowVersion() ?: baselineVersion
        SyncTracker.addRetrieved("HakAkses", deltas.size)
        return newMax
    }

    override suspend fun downloadDelta() { remoteSource?.let { syncWithServer(it) } }
    /**
     * Forcing 0 ignores the local max and requests every record after version 0.
     */
    override suspend fun forceDownloadAll() { remoteSource?.let { syncWithServer(it, 0L) } }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        val unsynced = hakAksesDao.selectUnsynced()
        if (unsynced.isEmpty()) return

        var uploaded = 0
        // Each item is tried on its own, so a failure is logged and its sync status is left as it
        // was while later items still upload.
        unsynced.forEach { item ->
            try {
                remote.saveHakAkses(item.toModel())
                hakAksesDao.updateSyncStatus(item.id, 1, null)
                uploaded++
            } catch (e: Exception) {
                println("Upload HakAkses ${item.level} failed: ${e.message}")
            }
        }
        if (uploaded > 0) SyncTracker.addUploaded("HakAkses", uploaded)
    }
}

/*
 * Serves Jenis records from the local DAO as models and keeps them in step with an optional remote
 * JenisRepository. Downloads fetch rows newer than a starting row version and store them marked
 * synced. Uploads push unsynced rows one at a time and mark each one only after it succeeds.
 * Deletion is soft: the row is upserted again with isDeleted set.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.dao.JenisDao
import snr.keikopos.models.JenisModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

class LocalJenisRepository(
    private val jenisDao: JenisDao,
    private val remoteSource: JenisRepository? = null
) : JenisRepository {

    override fun getJenisFlow(): Flow<List<JenisModel>> {
        return jenisDao.selectAll().map { list -> list.map { it.toModel() } }
    }

    override suspend fun getJenisList(): List<JenisModel> {
        return jenisDao.selectAllList().map { it.toModel() }
    }

    override suspend fun saveJenis(jenis: JenisModel) {
        jenisDao.upsert(jenis.toEntity())
    }

    override suspend fun deleteJenis(id: String) {
        // An unknown id is ignored and nothing is written.
        val entity = jenisDao.selectById(id)
        entity?.let {
            jenisDao.upsert(it.copy(isDeleted = 1))
        }
    }

    override suspend fun getJenisAfter(version: Long): List<JenisModel> {
        return jenisDao.selectAfter(version).map { it.toModel() }
    }

    override suspend fun syncWithServer(remoteSource: JenisRepository): Long {
        return syncWithServer(remoteSource, null)
    }

    suspend fun syncWithServer(
        remoteSource: JenisRepository,
        forcedVersion: Long?
    ): Long {
        // A forced version takes priority over the stored maximum. An empty table starts from 0,
        // which fetches every row.
        val lastVersion = forcedVersion ?: (jenisDao.getMaxRowVersion() ?: 0L)
        
        val delta = remoteSource.getJenisAfter(lastVersion)
        if (delta.isEmpty()) return lastVersion

        // Rows from the server get sync status 1, the same value uploadUnsynced sets after a
        // successful upload.
        delta.map { it.toEntity().copy(syncStatus = 1) }.forEach { jenisDao.upsert(it) }
        
        // Re-reads the maximum after the upserts, so the returned version reflects what is now
        // stored, not just the delta.
        val newMax = jenisDao.getMaxRowVersion() ?: lastVersion
        SyncTracker.addRetrieved("Jenis", delta.size)
        return newMax
    }

    override suspend fun downloadDelta() {
        // Without a remote source this does nothing, and forceDownloadAll below does the same.
        remoteSource?.let { syncWithServer(it) }
    }

    override suspend fun forceDownloadAll() {
        remoteSource?.let { syncWithServer(it, 0) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        val unsynced = jenisDao.selectUnsynced()
        if (unsynced.isEmpty()) return

        var successCount = 0
        // Rows are sent separately, so a failed row stays unsynced for the next call while the
        // others still get status 1.
        unsynced.forEach { entity ->
            try {
                remote.saveJenis(entity.toModel())
                jenisDao.updateSyncStatus(entity.id, 1, null)
                successCount++
            } catch (e: Exception) {
                println("[LocalJenisRepository] Upload Jenis ${entity.nama} failed: ${e.message}")
            }
        }
        if (successCount > 0) SyncTracker.addUploaded("Jenis", successCount)
    }
}

/*
 * Keeps Lokasi records in a local DAO and can mirror them with an optional remote
 * LokasiRepository. Reads map DAO rows to models, and deletes only flag rows. Downloads fetch rows
 * newer than the highest local row version and store them as synced. Uploads push unsynced rows
 * one by one. Both directions report counts to SyncTracker.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.dao.LokasiDao
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

/**
 * Offline-first Lokasi repository.
 */
class LocalLokasiRepository(
    private val lokasiDao: LokasiDao,
    private val remoteSource: LokasiRepository? = null
) : LokasiRepository {

    override fun getLokasiFlow(): Flow<List<LokasiModel>> =
        lokasiDao.selectAll().map { list -> list.map { it.toModel() } }

    override suspend fun getLokasiList(): List<LokasiModel> =
        lokasiDao.selectAllList().map { it.toModel() }

    override suspend fun saveLokasi(lokasi: LokasiModel) {
        lokasiDao.upsert(lokasi.toEntity())
    }

    override suspend fun deleteLokasi(id: String) {
        // An unknown id does nothing; a found row is rewritten with isDeleted set to 1 rather than
        // removed.
        lokasiDao.selectById(id)?.let { lokasi ->
            lokasiDao.upsert(lokasi.copy(isDeleted = 1))
        }
    }
    
    override suspend fun getLokasiAfter(version: Long): List<LokasiModel> =
        lokasiDao.selectAfter(version).map { it.toModel() }

    override suspend fun syncWithServer(remoteSource: LokasiRepository): Long {
        return syncWithServer(remoteSource, null)
    }

    suspend fun syncWithServer(remoteSource: LokasiRepository, forcedVersion: Long?): Long {
        // A forcedVersion wins, so 0 fetches everything; otherwise the local max row version is
        // used, or 0 when the table is empty.
        val lastVersion = forcedVersion ?: lokasiDao.getMaxRowVersion() ?: 0L
        val delta = remoteSource.getLokasiAfter(lastVersion)
        if (delta.isEmpty()) return lastVersion
        
        // Rows received from the server are stored as already synced
        delta.map { it.toEntity().copy(syncStatus = 1) }.forEach { lokasiDao.upsert(it) }
        
        // The version is read again after the upserts, so the stored rows decide the returned
        // value.
        val newMax = lokasiDao.getMaxRowVersion() ?: lastVersion
        SyncTracker.addRetrieved("Lokasi", delta.size)
        return newMax
    }


    override suspend fun downloadDelta() {
        // Without a remote source this does nothing.
        remoteSource?.let { syncWithServer(it) }
    }

    override suspend fun forceDownloadAll() {
        remoteSource?.let { syncWithServer(it, 0L) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        val unsynced = lokasiDao.selectUnsynced()
        if (unsynced.isEmpty()) return

        var successCount = 0
        unsynced.forEach { lokasi ->
            try {
                remote.saveLokasi(lokasi.toModel())
                lokasiDao.updateSyncStatus(lokasi.id, 1, null)
                successCount++
            } catch (e: Exception) {
                println("[LocalLokasiRepository] Upload Lokasi ${lokasi.nama} failed: ${e.message}")
            }
        }
        if (successCount > 0) {
            SyncTracker.addUploaded("Lokasi", successCount)
        }
    }
}

/*
 * Keeps bounded-device records in a local database and syncs them with a remote repository. Reads
 * and upsert touch only the DAO; uploadUnsynced pushes pending local records, while downloadDelta
 * and forceDownloadAll pull remote records and store them as synced.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.dao.BoundedDeviceDao
import snr.keikopos.db.entities.toEntity
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.BoundedDeviceModel

class LocalBoundedDeviceRepository(
    private val dao: BoundedDeviceDao,
    private val remote: RemoteBoundedDeviceRepository
): BoundedDeviceRepository {
    override suspend fun getByDeviceId(deviceId: String): BoundedDeviceModel? {
        return dao.selectByDeviceId(deviceId)?.toModel()
    }

    override suspend fun getAll(): List<BoundedDeviceModel> {
        return dao.selectAll().map { it.toModel() }
    }

    override suspend fun upsert(device: BoundedDeviceModel) {
        dao.upsert(device.toEntity())
    }

    override suspend fun uploadUnsynced() {
        val pendingRecords = dao.selectUnsynced()

        // Sync status: 1 = synced, 0 = failed
        pendingRecords.forEach { localRecord ->
            try {
                remote.upsert(localRecord.toModel())
                dao.updateSyncStatus(localRecord.id, 1, localRecord.id)
            } catch (e: Exception) {
                dao.updateSyncStatus(localRecord.id, 0, e.message)
            }
        }
    }

    override suspend fun downloadDelta() {
        // An empty table gives null, so the delta starts from version 0 and fetches everything.
        val lastVersion = dao.getMaxRowVersion() ?: 0L

        val remoteChanges = remote.downloadDelta(lastVersion)

        remoteChanges.forEach { remoteRecord ->
            dao.upsert(
                remoteRecord.toEntity().copy(syncStatus = 1)
            )
        }
    }

    override suspend fun forceDownloadAll() {
        // Clearing first means local rows missing on the remote do not survive the reload.
        dao.deleteAll()
        remote.getAll().forEach { model ->
            dao.upsert(model.toEntity().copy(syncStatus = 1))
        }
    }
}

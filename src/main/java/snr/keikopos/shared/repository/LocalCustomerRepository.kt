/*
 * Stores customers in the local DAO, mapping entities to models on every read, and can sync them
 * with an optional remote CustomerRepository. Deleting is a soft delete: the row is upserted again
 * with isDeleted set to 1. Downloads fetch rows newer than a version, mark them synced and upsert
 * them. Uploads send unsynced rows to the remote in batches. Without a remote source,
 * downloadDelta, forceDownloadAll and uploadUnsynced do nothing.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.dao.CustomerDao
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

class LocalCustomerRepository(
    private val customerDao: CustomerDao,
    private val remoteSource: CustomerRepository? = null
) : CustomerRepository {

    override fun getCustomerFlow(): Flow<List<CustomerModel>> =
        customerDao.selectAll().map { list -> list.map { it.toModel() } }

    override suspend fun getCustomerList(): List<CustomerModel> =
        customerDao.selectAllList().map { it.toModel() }

    override suspend fun getCustomerPaged(limit: Long, offset: Long): List<CustomerModel> =
        customerDao.selectPaged(limit, offset).map { it.toModel() }

    override suspend fun getFilteredCustomerPaged(query: String, limit: Long, offset: Long): List<CustomerModel> =
        customerDao.selectFilteredPaged(query, limit, offset).map { it.toModel() }

    override suspend fun getFilteredCount(query: String): Long =
        customerDao.selectFilteredCount(query)

    override suspend fun getCustomerByKode(kode: String): CustomerModel? =
        customerDao.selectByKode(kode)?.toModel()

    override suspend fun saveCustomer(customer: CustomerModel) {
        customerDao.upsert(customer.toEntity())
    }

    override suspend fun saveCustomerBatch(list: List<CustomerModel>) {
        list.forEach { customerDao.upsert(it.toEntity()) }
    }

    override suspend fun deleteCustomer(id: String) {
        // An unknown id does nothing; it does not throw.
        customerDao.selectById(id)?.let { entity ->
            customerDao.upsert(
                entity.copy(
                    isDeleted = 1
                )
            )
        }
    }

    override suspend fun getCustomerAfter(version: Long): List<CustomerModel> =
        customerDao.selectAfter(version).map { it.toModel() }

    override suspend fun syncWithServer(remoteSource: CustomerRepository): Long =
        syncWithServer(remoteSource, null)

    /**
     * forcedVersion menggantikan versi lokal terakhir; Force Download All memakai 0.
     */
    suspend fun syncWithServer(remoteSource: CustomerRepository, forcedVersion: Long?): Long {
        // A forced version wins over the local maximum, so forceDownloadAll's 0 fetches
        // everything. With no forced version and an empty table, this also starts from 0.
        val lastVersion = forcedVersion ?: customerDao.getMaxRowVersion() ?: 0L
        val delta = remoteSource.getCustomerAfter(lastVersion)
        // An empty delta returns the starting version unchanged, including a forced 0.
        if (delta.isEmpty()) return lastVersion

        // Downloaded rows are flagged isSynced = 1 so that they are marked as already matching the
        // server.
        delta.map { remote ->
            remote.toEntity().copy(isSynced = 1)
        }.forEach { customerDao.upsert(it) }

        // The maximum is read back after the upserts, so the value returned is the newest local
        // row version. It falls back to the starting version if the query yields null.
        val newMax = customerDao.getMaxRowVersion() ?: lastVersion
        SyncTracker.addRetrieved("Customer", delta.size)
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
        val unsynced = customerDao.selectUnsynced()
        if (unsynced.isEmpty()) return

        var successCount = 0
        // Uploads in batches of 50, so 120 rows go as 50, 50 and 20. If one remote batch fails,
        // only that chunk is skipped. Its rows stay unsynced for a later call.
        unsynced.chunked(50).forEach { chunk ->
            try {
                remote.saveCustomerBatch(chunk.map { it.toModel() })
            } catch (e: Exception) {
                println("[LocalCustomerRepository] Batch upload customer failed: ${e.message}")
                return@forEach
            }
            try {
                // Rows are marked synced only after the remote accepted the batch. If this local
                // update throws, the chunk is not counted, although the server already has it.
                chunk.forEach { customerDao.updateSyncStatus(it.id, 1, null) }
                successCount += chunk.size
            } catch (e: Exception) {
                println("[LocalCustomerRepository] Batch upload customer failed: ${e.message}")
            }
        }

        if (successCount > 0) SyncTracker.addUploaded("Customer", successCount)
    }
}

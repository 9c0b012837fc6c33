/*
 * Keeps a local stock table in step with another StockRepository by pulling only rows whose row
 * version is above the highest one stored locally. Each pulled row is upserted through the DAO,
 * and the sync returns the new highest version. downloadDelta and forceDownloadAll both go through
 * that sync, and getStockAfter lets this class act as the remote side for another repository.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.dao.StockDao
import snr.keikopos.models.StockModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

class LocalStockRepository(
    private val stockDao: StockDao,
    private val remoteSource: StockRepository? = null
) : StockRepository {

    override suspend fun syncWithServer(remoteSource: StockRepository): Long {
        return syncWithServer(remoteSource, null)
    }

    // Pulls stock newer than the local max row version (or forcedVersion) and returns the resulting version.
    suspend fun syncWithServer(remoteSource: StockRepository, forcedVersion: Long?): Long {
        // A forcedVersion of 0 makes the pull start from the beginning; with no override and an
        // empty table, the start version is also 0.
        val lastVersion = forcedVersion ?: (stockDao.getMaxRowVersion() ?: 0L)
        
        try {
            val delta = remoteSource.getStockAfter(lastVersion)
            // An empty delta returns early, so SyncTracker is not told about it.
            if (delta.isEmpty()) return lastVersion
            
            for (m in delta) {
                stockDao.upsert(m.toEntity())
            }
            
            // The version is read back from the DAO after the upserts rather than computed from
            // the delta.
            val newMax = stockDao.getMaxRowVersion() ?: lastVersion
            SyncTracker.addRetrieved("Stock", delta.size)
            return newMax
        } catch (e: Exception) {
            println("[LocalStockRepository] syncWithServer failed: ${e.message}")
            return lastVersion
        }
    }

    override suspend fun downloadDelta() {
        // Without a remoteSource, both download methods do nothing.
        remoteSource?.let { syncWithServer(it) }
    }

    override suspend fun forceDownloadAll() {
        remoteSource?.let { syncWithServer(it, forcedVersion = 0L) }
    }

    override suspend fun uploadUnsynced() {}

    override suspend fun getStockAfter(version: Long): List<StockModel> {
        return stockDao.selectAfter(version).map { it.toModel() }
    }
}

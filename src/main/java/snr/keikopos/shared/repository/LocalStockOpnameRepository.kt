/*
 * Stores stock-opname records in the local database through StockOpnameDao and can mirror each
 * write to a second StockOpnameRepository. Every write first goes through
 * upsertStockOpnamesWithTriggers, which receives both DAOs, so the local change and its stock
 * effect come before any remote call. A remote write that succeeds marks the row synced with
 * updateSyncStatus(id, 1, null). A failed remote write is swallowed and left for uploadUnsynced to
 * retry. Reads use the remote source only when readFromRemote is set and a remote exists;
 * otherwise they use the local table.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.StockOpnameDao
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

class LocalStockOpnameRepository(
    private val stockOpnameDao: StockOpnameDao,
    private val stockDao: StockDao,
    private val remoteSource: StockOpnameRepository? = null,
    private var readFromRemote: Boolean = false
) : StockOpnameRepository {

    /**
     * The flag is checked when getAllFlow or getPagedHistory is called, so a flow that was already
     * returned keeps its original source.
     */
    fun setReadFromRemote(enable: Boolean) {
        readFromRemote = enable
    }

    override fun getAllFlow(): Flow<List<StockOpnameModel>> {
        return if (readFromRemote && remoteSource != null) {
            remoteSource.getAllFlow()
        } else {
            stockOpnameDao.selectAll().map { list -> list.map { it.toModel() } }
        }
    }

    override suspend fun saveTransaction(model: StockOpnameModel) {
        // PANGGIL PEN-HUB (Trigger Logika Inti)
        upsertStockOpnamesWithTriggers(
            upserts = listOf(model.toEntity()),
            deletes = emptyList(),
            stockOpnameDao = stockOpnameDao,
            stockDao = stockDao
        )

        // Remote failure is ignored here, and the row is not marked synced. It stays for
        // uploadUnsynced if selectUnsynced still returns it.
        remoteSource?.let { remote ->
            try {
                remote.saveTransaction(model)
                stockOpnameDao.updateSyncStatus(model.id, 1, null)
            } catch (_: Exception) {
            }
        }
    }

    override suspend fun saveTransactionBatch(models: List<StockOpnameModel>) {
        // PANGGIL PEN-HUB
        upsertStockOpnamesWithTriggers(
            upserts = models.map { it.toEntity() },
            deletes = emptyList(),
            stockOpnameDao = stockOpnameDao,
            stockDao = stockDao
        )
        remoteSource?.let { remote ->
            try {
                remote.saveTransactionBatch(models)
                // Rows are marked synced only after the whole batch call returns, so a failure
                // leaves every row in the batch unsynced.
                models.forEach { stockOpnameDao.updateSyncStatus(it.id, 1, null) }
            } catch (_: Exception) {
            }
        }
    }

    override suspend fun deleteTransaction(id: String): Boolean {
        val entity = stockOpnameDao.selectById(id) ?: return false

        // This is a soft delete: the row is kept with isDeleted = 1 and syncStatus = 0. It goes to
        // the hub as a delete and is then upserted again, so the deletion flag stays tracked
        // locally.
        val deletedEntity = entity.copy(isDeleted = 1, syncStatus = 0)
        // PANGGIL PEN-HUB dengan deletes list
        upsertStockOpnamesWithTriggers(
            upserts = emptyList(),
            deletes = listOf(deletedEntity),
            stockOpnameDao = stockOpnameDao,
            stockDao = stockDao
        )

        // Status tetap dilacak
        stockOpnameDao.upsert(deletedEntity)

        remoteSource?.let { remote ->
            try {
                remote.deleteTransaction(id)
                stockOpnameDao.updateSyncStatus(id, 1, null)
            } catch (_: Exception) {
            }
        }
        return true
    }

    override suspend fun undeleteTransaction(id: String): Boolean {
        val entity = stockOpnameDao.selectById(id) ?: return false
        // The restored row is passed as an upsert, so the hub applies its stock effect again, as
        // it would for a new save.
        val restoredEntity = entity.copy(isDeleted = 0, syncStatus = 0)

        // PANGGIL PEN-HUB (Kembalikan stok dengan benar)
        upsertStockOpnamesWithTriggers(
            upserts = listOf(restoredEntity),
            deletes = emptyList(),
            stockOpnameDao = stockOpnameDao,
            stockDao = stockDao
        )

        remoteSource?.let { remote ->
            try {
                remote.undeleteTransaction(id)
                stockOpnameDao.updateSyncStatus(id, 1, null)
            } catch (_: Exception) {
            }
        }
        return true
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        val unsynced = stockOpnameDao.selectUnsynced()
        if (unsynced.isEmpty()) return
        
        var successCount = 0
        // Each batch of 50 succeeds or fails on its own, and a failed batch does not stop later
        // ones. For example, 120 rows give batches of 50, 50 and 20; if the second fails,
        // successCount ends at 70.
        unsynced.chunked(50).forEach { batch ->
            try {
                remote.saveTransactionBatch(batch.map { it.toModel() })
                batch.forEach { entity ->
                    stockOpnameDao.updateSyncStatus(entity.id, 1, null)
                }
                successCount += batch.size
            } catch (e: Exception) {
                println("Batch Sync StockOpname failed: ${e.message}")
            }
        }
        if (successCount > 0) {
            SyncTracker.addUploaded("StockOpname", successCount)
        }
    }

    override suspend fun getPagedHistory(
        search: String,
        page: Int,
        pageSize: Int,
        from: String?,
        to: String?
    ): PagedResultModel<StockOpnameModel> {
        if (readFromRemote && remoteSource != null) return remoteSource.getPagedHistory(
            search,
            page,
            pageSize,
            from,
            to
        )
        // The whole table is read once through first(), then filtered, sorted and paged in memory.
        val models = stockOpnameDao.selectAll().first().map { it.toModel() }
        val filtered = models.filter {
            val matchesSearch = search.isBlank() ||
                    it.noTrx.contains(search, ignoreCase = true) ||
                    (it.namaBarang?.contains(search, ignoreCase = true) == true)

            // Local filtering by string comparison for date
            val matchesFrom =
                from == null || (it.tanggal ?: "") >= from
            // Dates are compared as strings, so the range is correct only when tanggal sorts
            // lexically. A null tanggal becomes "", which fails any non-empty from bound.
            val matchesTo =
                to == null || (it.tanggal ?: "") <= to

            matchesSearch && matchesFrom && matchesTo
        }
        val sorted = filtered.sortedByDescending { it.tanggal }
        val totalCount = sorted.size
        // This is ceiling division: 45 items with pageSize 20 give 3 pages. A pageSize of 0 or
        // less reports 1 page.
        val totalPages = if (pageSize > 0) (totalCount + pageSize - 1) / pageSize else 1
        // Pages are 1-based: page 2 with pageSize 20 skips 20 rows and returns items 21 to 40.
        val offset = (page - 1) * pageSize
        val items = sorted.drop(offset).take(pageSize)
        return PagedResultModel(totalCount, pageSize, page, totalPages, items)
    }
}

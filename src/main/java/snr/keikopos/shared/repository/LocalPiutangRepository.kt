/*
 * Stores customer payments against invoices in Room and, when a remote is set, sends each save or
 * delete to it at once, falling back to uploadUnsynced when that call fails. Reads go to the
 * remote instead when readFromRemote is on and a remote exists; otherwise they come from the local
 * DAO. Unpaid invoices for a customer are always looked up in the local sales table.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.dao.CustomerDao
import snr.keikopos.db.dao.JualDao
import snr.keikopos.db.dao.PiutangDao
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

class LocalPiutangRepository(
    private val piutangDao: PiutangDao,
    private val customerDao: CustomerDao,
    private val jualDao: JualDao,
    private val remoteSource: PiutangRepository? = null,
) : PiutangRepository {
    /**
     * Checked on each read of piutangFlow and each getRecentPiutang call; a flow already being
     * collected keeps the source it was built from.
     */
    var readFromRemote = false

    override val piutangFlow: Flow<List<PiutangModel>>
        get() = if (readFromRemote && remoteSource != null) {
            remoteSource.piutangFlow
        } else {
            piutangDao.selectAll().map { list -> list.map { it.toModel() } }
        }

    override suspend fun saveTransaction(model: PiutangModel) = saveTransactionBatch(listOf(model))

    override suspend fun saveTransactionBatch(models: List<PiutangModel>) {
        models.forEach { piutangDao.upsert(it.toEntity()) }
        pushToRemote(models)
    }

    override suspend fun deleteTransaction(id: String) = setDeleted(id, 1)

    override suspend fun undeleteTransaction(id: String) = setDeleted(id, 0)

    // The row is kept with its flag changed and sent again as a whole.
    private suspend fun setDeleted(id: String, isDeleted: Int) {
        // An unknown id returns without writing or sending anything. isSynced drops to 0 so that
        // the row is picked up again if the push fails.
        val entity = piutangDao.selectById(id)?.copy(isDeleted = isDeleted, isSynced = 0) ?: return
        piutangDao.upsert(entity)
        pushToRemote(listOf(entity.toModel()))
    }

    // The local write comes first and stands when the remote fails; the rows then stay unsynced for uploadUnsynced.
    private suspend fun pushToRemote(models: List<PiutangModel>) {
        val remote = remoteSource ?: return
        try {
            remote.saveTransactionBatch(models)
            // Rows are marked only after the whole batch call returns. Any failure leaves every
            // row in the batch with the isSynced it was saved with.
            models.forEach { piutangDao.updateSyncStatus(it.id, 1, null) }
        } catch (_: Exception) {
        }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        uploadInBatches("Piutang", piutangDao.selectUnsynced(), { chunk -> remote.saveTransactionBatch(chunk.map { it.toModel() }) }) {
            piutangDao.updateSyncStatus(it.id, 1, null)
        }
    }

    override suspend fun getRecentPiutang(
        page: Int,
        pageSize: Int,
        search: String,
        from: String?,
        to: String?
    ): PagedResultModel<PiutangModel> {
        if (readFromRemote && remoteSource != null) return remoteSource.getRecentPiutang(page, pageSize, search, from, to)
        val totalCount = piutangDao.countFiltered(search, from, to)
        // Ceiling division: 45 rows at pageSize 20 give (45 + 19) / 20 = 3 pages, and pageSize 0
        // reports 1 page.
        val totalPages = if (pageSize > 0) (totalCount + pageSize - 1) / pageSize else 1
        // Pages count from 1, so page 3 at pageSize 20 skips (3 - 1) * 20 = 40 rows.
        val items = piutangDao.selectPaged(search, from, to, pageSize, (page - 1) * pageSize).map { it.toModel() }
        return PagedResultModel(totalCount, pageSize, page, totalPages, items)
    }

    override suspend fun getUnpaidInvoices(customerKode: String): List<JualHeadModel> =
        jualDao.selectUnpaidByCustomer(customerKode).map { it.toModel() }
}

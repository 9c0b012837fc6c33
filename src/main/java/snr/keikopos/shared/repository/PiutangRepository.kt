/*
 * Declares the operations for receivables records: a Flow that emits the current list, then save,
 * batch save, delete and undelete by id, upload of unsynced records, and paged search.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.PiutangModel

interface PiutangRepository {
    val piutangFlow: Flow<List<PiutangModel>>
    suspend fun saveTransaction(model: PiutangModel)
    suspend fun saveTransactionBatch(models: List<PiutangModel>)
    suspend fun deleteTransaction(id: String)
    suspend fun uploadUnsynced()
    
    /**
     * Pages default to page 1 with 20 items and no search text; from and to may be left null.
     */
    suspend fun getRecentPiutang(
        page: Int = 1,
        pageSize: Int = 20,
        search: String = "",
        from: String? = null,
        to: String? = null
    ): PagedResultModel<PiutangModel>

    suspend fun undeleteTransaction(id: String)
    suspend fun getUnpaidInvoices(customerKode: String): List<JualHeadModel>
}

/*
 * Room data access for stock-use transactions, each kept as one StockUseHead row plus
 * StockUseDetail rows that share its noTrx. A head and its details are upserted by separate calls.
 * Heads are read as a live Flow, as filtered pages with a matching count, or singly by noTrx or
 * id. Sync code reads the unsynced heads and writes their status back.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.entities.StockUseDetailEntity
import snr.keikopos.db.entities.StockUseHeadEntity

@Dao
interface StockUseDao {

    @Upsert
    suspend fun upsertHead(head: StockUseHeadEntity)

    @Upsert
    suspend fun upsertDetails(details: List<StockUseDetailEntity>)

    /**
     * Only rows with isDeleted = 0 appear, newest tanggal first, and the Flow emits again whenever
     * the table changes.
     */
    @Query("SELECT * FROM StockUseHead WHERE isDeleted = 0 ORDER BY tanggal DESC")
    fun selectAllHeads(): Flow<List<StockUseHeadEntity>>

    @Query("SELECT * FROM StockUseHead WHERE noTrx = :noTrx")
    suspend fun selectHeadByNoTrx(noTrx: String): StockUseHeadEntity?

    @Query("SELECT * FROM StockUseDetail WHERE noTrx = :noTrx")
    suspend fun selectDetailsByNoTrx(noTrx: String): List<StockUseDetailEntity>

    /**
     * An empty search turns both patterns into '%%', so every non-null noTrx or namaCustomer
     * passes the text test. A null from or to drops that bound, and tanggal is compared as text.
     * With limit 20 and offset 40, the third page of 20 rows is returned.
     */
    @Query(
        """
        SELECT * FROM StockUseHead
        WHERE (LOWER(noTrx) LIKE LOWER('%' || :search || '%')
            OR LOWER(namaCustomer) LIKE LOWER('%' || :search || '%'))
          AND (:from IS NULL OR tanggal >= :from)
          AND (:to IS NULL OR tanggal <= :to)
        ORDER BY tanggal DESC
        LIMIT :limit OFFSET :offset
        """
    )
    suspend fun selectHeadPaged(
        search: String,
        from: String?,
        to: String?,
        limit: Long,
        offset: Long,
    ): List<StockUseHeadEntity>

    /**
     * Uses the same WHERE clause as selectHeadPaged but without paging, so the total agrees with
     * the pages it splits into.
     */
    @Query(
        """
        SELECT COUNT(*) FROM StockUseHead
        WHERE (LOWER(noTrx) LIKE LOWER('%' || :search || '%')
            OR LOWER(namaCustomer) LIKE LOWER('%' || :search || '%'))
          AND (:from IS NULL OR tanggal >= :from)
          AND (:to IS NULL OR tanggal <= :to)
        """
    )
    suspend fun countHeadFiltered(
        search: String,
        from: String?,
        to: String?,
    ): Long

    @Query("SELECT * FROM StockUseHead WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<StockUseHeadEntity>

    @Query("UPDATE StockUseHead SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)

    @Query("SELECT * FROM StockUseHead WHERE id = :id")
    suspend fun selectHeadById(id: String): StockUseHeadEntity?

    @Query("SELECT MAX(rowVersion) FROM StockUseHead")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT MAX(noTrx) FROM StockUseHead WHERE noTrx LIKE :prefix || '%'")
    suspend fun getMaxNoTrxWithPrefix(prefix: String): String?
}

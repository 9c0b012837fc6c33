/*
 * Room DAOs for the transaction tables. Each one upserts by id, lists the rows still to upload,
 * and writes the sync result back by id. JualHead and Piutang also answer queries about unpaid
 * credit and paged history. The upload flag is isSynced everywhere except StockOpname, which uses
 * syncStatus. StockOpname rows are also read and removed one by one by
 * upsertStockOpnamesWithTriggers, which keeps Stock quantities in step.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.entities.*

@Dao
interface JualDao {
    // Replaces every column of an existing id, including isSynced and serverId.
    @Upsert
    suspend fun upsert(entity: JualHeadEntity)

    // Returns rows whether or not they are soft-deleted, so deletes are uploaded as well.
    @Query("SELECT * FROM JualHead WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<JualHeadEntity>

    @Query("UPDATE JualHead SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)

    /** The customer's live invoices whose kredit is more than the live Piutang paid against them. */
    @Query(
        """SELECT * FROM JualHead j WHERE j.customerKode = :customerKode AND j.isDeleted = 0
        AND j.kredit > (SELECT IFNULL(SUM(p.total), 0) FROM Piutang p WHERE p.noJual = j.noTrx AND p.isDeleted = 0)
        ORDER BY j.tanggal"""
    )
    // Payments are matched by Piutang.noJual = JualHead.noTrx, not by id. IFNULL turns "no
    // payments" into 0, so any kredit above 0 is unpaid. Example: kredit 500 with live payments of
    // 200 and 300 gives 500 > 500, which is false, so the invoice is excluded. If the 300 payment
    // is deleted, 500 > 200 is true and the invoice is listed.
    suspend fun selectUnpaidByCustomer(customerKode: String): List<JualHeadEntity>
}

@Dao
interface PiutangDao {
    @Upsert
    suspend fun upsert(entity: PiutangEntity)

    @Query("SELECT * FROM Piutang WHERE id = :id")
    suspend fun selectById(id: String): PiutangEntity?

    @Query("SELECT * FROM Piutang WHERE isDeleted = 0 ORDER BY tanggal DESC")
    fun selectAll(): Flow<List<PiutangEntity>>

    /**
     * Matches noTrx or customerKode as a case-insensitive substring, both date bounds inclusive. Deleted rows
     * are listed too, so they can be restored. Keep the WHERE identical to countFiltered.
     */
    @Query(
        """SELECT * FROM Piutang
        WHERE (LOWER(noTrx) LIKE LOWER('%' || :search || '%') OR LOWER(customerKode) LIKE LOWER('%' || :search || '%'))
          AND (:from IS NULL OR tanggal >= :from) AND (:to IS NULL OR tanggal <= :to)
        ORDER BY tanggal DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * A null from or to drops that bound. tanggal is compared as text, so a range works as a date
     * range only when the stored values and the bounds share one zero-padded form such as
     * LocalDate.toString. An empty search matches every row.
     */
    suspend fun selectPaged(search: String, from: String?, to: String?, limit: Int, offset: Int): List<PiutangEntity>

    @Query(
        """SELECT COUNT(*) FROM Piutang
        WHERE (LOWER(noTrx) LIKE LOWER('%' || :search || '%') OR LOWER(customerKode) LIKE LOWER('%' || :search || '%'))
          AND (:from IS NULL OR tanggal >= :from) AND (:to IS NULL OR tanggal <= :to)"""
    )
    /**
     * Pairs with selectPaged to size the pages, and returns Int while the Customer count returns
     * Long.
     */
    suspend fun countFiltered(search: String, from: String?, to: String?): Int

    /**
     * Lists every row with isSynced 0, including soft-deleted rows.
     */
    @Query("SELECT * FROM Piutang WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<PiutangEntity>

    /**
     * Changes only the row with this id. An unknown id updates nothing.
     */
    @Query("UPDATE Piutang SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

/**
 * BeliHead follows the JualHead sync pattern without any query for unpaid rows.
 */
@Dao
interface BeliDao {
    @Upsert
    suspend fun upsert(entity: BeliHeadEntity)

    @Query("SELECT * FROM BeliHead WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<BeliHeadEntity>

    @Query("UPDATE BeliHead SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

/**
 * Hutang follows the same upsert and upload pattern.
 */
@Dao
interface HutangDao {
    @Upsert
    suspend fun upsert(entity: HutangEntity)

    @Query("SELECT * FROM Hutang WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<HutangEntity>

    @Query("UPDATE Hutang SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

/**
 * Follows the same upsert and upload pattern over BiayaOperasional.
 */
@Dao
interface BiayaOperasionalDao {
    @Upsert
    suspend fun upsert(entity: BiayaOperasionalEntity)

    @Query("SELECT * FROM BiayaOperasional WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<BiayaOperasionalEntity>

    @Query("UPDATE BiayaOperasional SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

/**
 * Follows the same pattern over ReturJual.
 */
@Dao
interface ReturJualDao {
    @Upsert
    suspend fun upsert(entity: ReturJualEntity)

    @Query("SELECT * FROM ReturJual WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<ReturJualEntity>

    @Query("UPDATE ReturJual SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

/**
 * Follows the same pattern over ReturBeli.
 */
@Dao
interface ReturBeliDao {
    @Upsert
    suspend fun upsert(entity: ReturBeliEntity)

    @Query("SELECT * FROM ReturBeli WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<ReturBeliEntity>

    @Query("UPDATE ReturBeli SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

/**
 * RepositoryHelper always hands out the local Mopul repositories, and their pending rows are
 * selected here.
 */
@Dao
interface MopulPrepaidDao {
    @Upsert
    suspend fun upsert(entity: MopulPrepaidEntity)

    @Query("SELECT * FROM MopulPrepaid WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<MopulPrepaidEntity>

    @Query("UPDATE MopulPrepaid SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

@Dao
interface MoPulPriceListDao

/**
 * Follows the same pattern over MopulPostpaid.
 */
@Dao
interface MopulPostpaidDao {
    @Upsert
    suspend fun upsert(entity: MopulPostpaidEntity)

    @Query("SELECT * FROM MopulPostpaid WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<MopulPostpaidEntity>

    @Query("UPDATE MopulPostpaid SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

@Dao
interface MopulPricelistPostpaidDao

/**
 * StockOpname uses syncStatus, unlike the other transaction tables, and also allows hard deletes.
 */
@Dao
interface StockOpnameDao {
    @Upsert
    suspend fun upsert(entity: StockOpnameEntity)

    /**
     * Returns the row even when isDeleted is 1. takeBack in upsertStockOpnamesWithTriggers relies
     * on this read to undo only a live row's effect on stock.
     */
    @Query("SELECT * FROM StockOpname WHERE id = :id")
    suspend fun selectById(id: String): StockOpnameEntity?

    @Query("DELETE FROM StockOpname WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Has no isDeleted filter, so soft-deleted opnames remain in the list, newest tanggal first.
     */
    @Query("SELECT * FROM StockOpname ORDER BY tanggal DESC")
    fun selectAll(): Flow<List<StockOpnameEntity>>

    /**
     * Includes soft-deleted rows. Rows removed by deleteById are gone and cannot be selected here.
     */
    @Query("SELECT * FROM StockOpname WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<StockOpnameEntity>

    /**
     * Writes syncStatus and serverId onto the row with this id.
     */
    @Query("UPDATE StockOpname SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, serverId: String?)
}

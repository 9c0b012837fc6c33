/*
 * Reads and writes DailyUser rows and works out a cashier's day from the transaction tables. Each
 * sum query adds one money column of one table over the rows that the DAY filter selects. The sync
 * side lists rows whose syncStatus is 0 and writes syncStatus and serverId back by id.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.DailyUserEntity

private const val DAY = "tanggal = :tanggal AND userId = :userId AND isDeleted = 0"

/**
 * JualHead has four sums (total, tunai, nonTunai, kredit). Piutang, BeliHead, Hutang and
 * BiayaOperasional have three each (total, tunai, nonTunai), and ReturJual and ReturBeli have two
 * each (total, tunai).
 */
@Dao
interface DailyUserDao {
    @Upsert
    suspend fun upsert(entity: DailyUserEntity)

    /**
     * Looks up by primary key without checking isDeleted, so soft-deleted rows are returned too.
     */
    @Query("SELECT * FROM DailyUser WHERE id = :id")
    suspend fun selectById(id: String): DailyUserEntity?

    @Query("SELECT * FROM DailyUser WHERE tanggal = :tanggal ORDER BY userId")
    suspend fun selectByDate(tanggal: String): List<DailyUserEntity>

    /**
     * A syncStatus of 0 marks a row as still to upload. Rows are returned whether or not they are
     * soft-deleted, so deletes are uploaded as well.
     */
    @Query("SELECT * FROM DailyUser WHERE syncStatus = 0")
    suspend fun selectUnsyncedDailyUser(): List<DailyUserEntity>

    /**
     * Writes the status and serverId onto the single row with this id. An id that does not exist
     * changes nothing and raises no error.
     */
    @Query("UPDATE DailyUser SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatusDailyUser(id: String, syncStatus: Int, serverId: String?)

    // The day's live rows of one user; null when there are none.
    @Query("SELECT SUM(total) FROM JualHead WHERE $DAY")
    suspend fun sumJual(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(tunai) FROM JualHead WHERE $DAY")
    suspend fun sumJualTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(nonTunai) FROM JualHead WHERE $DAY")
    suspend fun sumJualNonTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(kredit) FROM JualHead WHERE $DAY")
    suspend fun sumJualKredit(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(total) FROM Piutang WHERE $DAY")
    suspend fun sumPiutang(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(tunai) FROM Piutang WHERE $DAY")
    suspend fun sumPiutangTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(nonTunai) FROM Piutang WHERE $DAY")
    suspend fun sumPiutangNonTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(total) FROM BeliHead WHERE $DAY")
    suspend fun sumBeli(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(tunai) FROM BeliHead WHERE $DAY")
    suspend fun sumBeliTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(nonTunai) FROM BeliHead WHERE $DAY")
    suspend fun sumBeliNonTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(total) FROM Hutang WHERE $DAY")
    suspend fun sumHutang(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(tunai) FROM Hutang WHERE $DAY")
    suspend fun sumHutangTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(nonTunai) FROM Hutang WHERE $DAY")
    suspend fun sumHutangNonTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(total) FROM BiayaOperasional WHERE $DAY")
    suspend fun sumBiayaOperasional(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(tunai) FROM BiayaOperasional WHERE $DAY")
    suspend fun sumBiayaOperasionalTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(nonTunai) FROM BiayaOperasional WHERE $DAY")
    suspend fun sumBiayaOperasionalNonTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(total) FROM ReturJual WHERE $DAY")
    suspend fun sumReturJual(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(tunai) FROM ReturJual WHERE $DAY")
    suspend fun sumReturJualTunai(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(total) FROM ReturBeli WHERE $DAY")
    suspend fun sumReturBeli(tanggal: String, userId: String): Double?

    @Query("SELECT SUM(tunai) FROM ReturBeli WHERE $DAY")
    suspend fun sumReturBeliTunai(tanggal: String, userId: String): Double?
}

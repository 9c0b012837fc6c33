/*
 * Keeps per-user daily cash summaries in a local table through DailyUserDao, with another
 * DailyUserRepository as an optional remote source. getDailyUsers either reads from the remote
 * and, when calculate is set, merges the remote figures into local rows, or recomputes each local
 * row from DAO sum queries. postDailyUser saves modal and setoran locally with syncStatus 0 before
 * trying the remote, and uploadUnsynced later resends the rows the DAO still reports as unsynced.
 * A successful push sets syncStatus to 1.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.dao.DailyUserDao
import snr.keikopos.db.entities.DailyUserEntity
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.RSalesDailyUser

/**
 * When remoteSource is null, remote reads and uploads are both disabled, whatever readFromRemote
 * says.
 */
class LocalDailyUserRepository(
    private val dao: DailyUserDao,
    private val remoteSource: DailyUserRepository? = null,
    private var readFromRemote: Boolean = false
) : DailyUserRepository {
    /**
     * This only changes the read path of later getDailyUsers calls; writes and uploads ignore it.
     */
    fun setReadFromRemote(enable: Boolean) {
        readFromRemote = enable
    }

    override suspend fun getDailyUsers(date: String, calculate: Boolean): List<RSalesDailyUser> {
        if (readFromRemote && remoteSource != null) {
            // A thrown exception becomes null and falls back to local rows. An empty remote list
            // is not null, so it is returned as is even when calculate is true, and local rows are
            // not read.
            val remoteResult = try {
                remoteSource.getDailyUsers(date, calculate)
            } catch (e: Exception) {
                null
            }

            // If the remote call fails or returns nothing, this block is skipped, so local rows
            // are not updated from it.
            if (calculate && !remoteResult.isNullOrEmpty()) {
                remoteResult.forEach { r ->
                    val userIdNonNull = r.userId ?: ""
                    val tanggalNonNull = r.tanggal ?: date
                    // An existing row is reused so its locally entered modal and setoran survive.
                    // Only the summary figures are replaced; a new row is marked synced (syncStatus 1),
                    // an existing one keeps its syncStatus so pending local edits are still uploaded.
                    val entity = dao.selectById(r.id) ?: DailyUserEntity(
                        id = r.id,
                        tanggal = tanggalNonNull,
                        userId = userIdNonNull,
                        modal = r.modal,
                        setoran = r.setoran,
                        syncStatus = 1
                    )
                    // A null remote figure is stored as 0.0 and overwrites any earlier local
                    // value. For example, a null r.jual turns a stored jual of 500000 into 0.0.
                    val updated = entity.copy(
                        jual = r.jual ?: 0.0,
                        jualTunai = r.jualTunai ?: 0.0,
                        jualNonTunai = r.jualNonTunai ?: 0.0,
                        jualKredit = r.jualKredit ?: 0.0,
                        piutang = r.piutang ?: 0.0,
                        piutangTunai = r.piutangTunai ?: 0.0,
                        piutangNonTunai = r.piutangNonTunai ?: 0.0,
                        returBeli = r.returBeli ?: 0.0,
                        returBeliTunai = r.returBeliTunai ?: 0.0,
                        beli = r.beli ?: 0.0,
                        beliTunai = r.beliTunai ?: 0.0,
                        beliNonTunai = r.beliNonTunai ?: 0.0,
                        hutang = r.hutang ?: 0.0,
                        hutangTunai = r.hutangTunai ?: 0.0,
                        hutangNonTunai = r.hutangNonTunai ?: 0.0,
                        biayaOp = r.biayaOperasional ?: 0.0,
                        biayaOpTunai = r.biayaOperasionalTunai ?: 0.0,
                        biayaOpNonTunai = r.biayaOperasionalNonTunai ?: 0.0,
                        returJual = r.returJual ?: 0.0,
                        returJualTunai = r.returJualTunai ?: 0.0,
                        totalTunai = r.tunai ?: 0.0,
                        totalNonTunai = r.nonTunai ?: 0.0,
                        selisih = r.selisih ?: 0.0
                    )
                    dao.upsert(updated)
                }
                // Rows are re-read so the result includes local rows for this date that the remote
                // list did not mention. For example, 2 remote users plus 1 local-only user returns
                // 3.
                return dao.selectByDate(date).map { it.toModel() }
            }

            // When calculate is false, the remote list is returned as is and nothing is written
            // locally. A remote failure falls back to the local rows below.
            if (remoteResult != null) return remoteResult
        }

        // Fallback to Local calculation
        val records = dao.selectByDate(date)
        // Only rows that already exist for the date are recalculated. A user with transactions but
        // no row gets no summary here.
        if (calculate) {
            println("DailyUser Calculate: Found ${records.size} records for date $date")
            records.forEach { record ->
                val userId = record.userId
                val tanggal = record.tanggal
                println("DailyUser Processing: User=$userId, Date=$tanggal")

                // Each sum query can return null when nothing matches, which is treated as 0.0.
                val jual = dao.sumJual(tanggal, userId) ?: 0.0
                val jualTunai = dao.sumJualTunai(tanggal, userId) ?: 0.0
                val jualNonTunai = dao.sumJualNonTunai(tanggal, userId) ?: 0.0
                val jualKredit = dao.sumJualKredit(tanggal, userId) ?: 0.0
                println("DailyUser Jual Result: Total=$jual, Tunai=$jualTunai, NonTunai=$jualNonTunai")

                val piutang = dao.sumPiutang(tanggal, userId) ?: 0.0
                val piutangTunai = dao.sumPiutangTunai(tanggal, userId) ?: 0.0
                val piutangNonTunai = dao.sumPiutangNonTunai(tanggal, userId) ?: 0.0

                val beli = dao.sumBeli(tanggal, userId) ?: 0.0
                val beliTunai = dao.sumBeliTunai(tanggal, userId) ?: 0.0
                val beliNonTunai = dao.sumBeliNonTunai(tanggal, userId) ?: 0.0

                val hutang = dao.sumHutang(tanggal, userId) ?: 0.0
                val hutangTunai = dao.sumHutangTunai(tanggal, userId) ?: 0.0
                val hutangNonTunai = dao.sumHutangNonTunai(tanggal, userId) ?: 0.0

                val biayaOp = dao.sumBiayaOperasional(tanggal, userId) ?: 0.0
                val biayaOpTunai = dao.sumBiayaOperasionalTunai(tanggal, userId) ?: 0.0
                val biayaOpNonTunai = dao.sumBiayaOperasionalNonTunai(tanggal, userId) ?: 0.0

                val returJual = dao.sumReturJual(tanggal, userId) ?: 0.0
                val returJualTunai = dao.sumReturJualTunai(tanggal, userId) ?: 0.0

                val returBeli = dao.sumReturBeli(tanggal, userId) ?: 0.0
                val returBeliTunai = dao.sumReturBeliTunai(tanggal, userId) ?: 0.0

                val modal = record.modal ?: 0.0
                val setoran = record.setoran ?: 0.0

                // Modal counts only toward cash, and the non-cash total has no return terms.
                // Example: modal 100000 + jualTunai 500000 + piutangTunai 50000 - beliTunai 200000
                // - biayaOpTunai 30000 - returJualTunai 20000 gives totalTunai 400000.
                val totalTunai = modal + jualTunai + piutangTunai + returBeliTunai -
                        beliTunai - hutangTunai - biayaOpTunai - returJualTunai
                val totalNonTunai = jualNonTunai + piutangNonTunai -
                        beliNonTunai - hutangNonTunai - biayaOpNonTunai
                // With setoran 390000 and totalTunai 400000, selisih is -10000; a negative value
                // means less was deposited than the computed cash.
                val selisih = setoran - totalTunai
                println("DailyUser Summary for $userId: Tunai=$totalTunai, Setoran=$setoran, Selisih=$selisih")

                // Fields not listed, including modal, setoran and syncStatus, are carried over, so
                // recalculating does not mark a row for upload.
                val updatedRecord = record.copy(
                    jual = jual,
                    jualTunai = jualTunai,
                    jualNonTunai = jualNonTunai,
                    jualKredit = jualKredit,
                    piutang = piutang,
                    piutangTunai = piutangTunai,
                    piutangNonTunai = piutangNonTunai,
                    returBeli = returBeli,
                    returBeliTunai = returBeliTunai,
                    beli = beli,
                    beliTunai = beliTunai,
                    beliNonTunai = beliNonTunai,
                    hutang = hutang,
                    hutangTunai = hutangTunai,
                    hutangNonTunai = hutangNonTunai,
                    biayaOp = biayaOp,
                    biayaOpTunai = biayaOpTunai,
                    biayaOpNonTunai = biayaOpNonTunai,
                    returJual = returJual,
                    returJualTunai = returJualTunai,
                    totalTunai = totalTunai,
                    totalNonTunai = totalNonTunai,
                    selisih = selisih
                )
                dao.upsert(updatedRecord)
            }
        }

        // This re-read returns the values just upserted, or the stored rows unchanged when
        // calculate is false.
        return dao.selectByDate(date).map { it.toModel() }
    }

    override suspend fun postDailyUser(
        id: String,
        tanggal: String,
        userId: String,
        modal: Double?,
        setoran: Double?
    ): Boolean {
        // 1. Save locally, marked as not yet synced
        try {
            // For an existing row, a null modal or setoran keeps the stored value; for a new row
            // it stays null.
            val existing = dao.selectById(id)
            val entity = if (existing != null) {
                existing.copy(
                    tanggal = tanggal,
                    userId = userId,
                    modal = modal ?: existing.modal,
                    setoran = setoran ?: existing.setoran,
                    syncStatus = 0
                )
            } else {
                DailyUserEntity(
                    id = id,
                    tanggal = tanggal,
                    userId = userId,
                    modal = modal,
                    setoran = setoran,
                    syncStatus = 0
                )
            }
            dao.upsert(entity)
        } catch (e: Exception) {
            // A failed local write returns false, and the remote is never tried.
            return false
        }

        // Without a remote, a local save counts as full success.
        if (remoteSource == null) return true

        // 2. Try to push to remote
        return try {
            // The raw arguments are sent, not the merged entity, so a null modal or setoran goes
            // to the remote as null even when a value is stored locally.
            val success = remoteSource.postDailyUser(id, tanggal, userId, modal, setoran)
            if (success) {
                // Only a true result marks the row synced. A false result or an exception leaves
                // syncStatus 0, so uploadUnsynced retries it.
                dao.updateSyncStatusDailyUser(id, 1, null)
            }
            // The result reports the local save only: it is true whether or not the remote push
            // worked.
            true
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Resends every row the DAO returns as unsynced, using its stored modal and setoran.
     */
    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return // No remote to sync to
        val unsynced = dao.selectUnsyncedDailyUser()
        if (unsynced.isEmpty()) return

        var successCount = 0
        // Records are sent one at a time, and a failure on one does not stop the rest.
        unsynced.forEach { record ->
            try {
                val success = remote.postDailyUser(
                    id = record.id,
                    tanggal = record.tanggal,
                    userId = record.userId,
                    modal = record.modal,
                    setoran = record.setoran
                )
                if (success) {
                    dao.updateSyncStatusDailyUser(record.id, 1, null)
                    successCount++
                }
            } catch (e: Exception) {
                // A failed record is only logged and stays unsynced for the next run.
                println("Sync DailyUser failed for ${record.id}: ${e.message}")
            }
        }
        if (successCount > 0) {
            // Only confirmed uploads are counted, and nothing is recorded when none succeeded.
            SyncTracker.addUploaded("DailyUser", successCount)
        }
    }
}

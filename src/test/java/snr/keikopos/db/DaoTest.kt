/*
 * Runs DAO queries against a fresh in-memory database and pins their results with exact values:
 * ordering, search and date filters, paging, sync flags, max lookups, upsert replacement, the
 * supplier insert and update adapters, and per-user daily sums. Each test seeds its own rows, so
 * every expected value follows from the rows shown in that test.
 */
package snr.keikopos.db

import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import snr.keikopos.db.dao.SupplierEntityInsertAdapter
import snr.keikopos.db.dao.SupplierEntityUpdateAdapter
import snr.keikopos.db.entities.*
import snr.keikopos.memoryDatabase

class DaoTest {
    /**
     * JUnit Jupiter creates a new DaoTest instance per test method by default, so each test starts
     * with its own empty database.
     */
    private val db = memoryDatabase()

    @Test
    fun stockUseDao() = runBlocking {
        val dao = db.stockUseDao()
        val h1 = StockUseHeadEntity("1", "SU-001", "2026-12-01", "Budi")
        // h2 is the only deleted head, and the queries below show which ones skip it.
        val h2 = StockUseHeadEntity("2", "SU-002", "2026-12-05", "Ani", isDeleted = 1)
        val h3 = StockUseHeadEntity("3", "SU-003", "2026-12-10", "budiman")
        listOf(h1, h2, h3).forEach { dao.upsertHead(it) }

        // selectAllHeads drops deleted h2 and orders by date, newest first: 2026-12-10 comes
        // before 2026-12-01.
        assertEquals(listOf(h3, h1), dao.selectAllHeads().first())
        // Search ignores case and matches part of the name: "BUDI" finds both "Budi" and
        // "budiman".
        assertEquals(listOf(h3, h1), dao.selectHeadPaged("BUDI", null, null, 10, 0))
        // The paged query also matches on noTrx and, unlike selectAllHeads, keeps deleted h2.
        assertEquals(listOf(h3, h2, h1), dao.selectHeadPaged("su-00", null, null, 10, 0))
        // Both date bounds are inclusive: 2026-12-05 to 2026-12-10 keeps h2 and h3 and leaves out
        // h1, dated 2026-12-01.
        assertEquals(listOf(h3, h2), dao.selectHeadPaged("", "2026-12-05", "2026-12-10", 10, 0))
        assertEquals(2L, dao.countHeadFiltered("", "2026-12-05", "2026-12-10"))
        // Limit 1 with offset 1 skips h3 and returns the second row in date order.
        assertEquals(listOf(h2), dao.selectHeadPaged("", null, null, 1, 1))

        // Marks head 1 as synced and stores its server id, so only 2 and 3 stay unsynced, deleted
        // 2 included.
        dao.updateSyncStatus("1", 1, "srv-1")
        assertEquals(listOf("2", "3"), dao.selectUnsynced().map { it.id })
        assertEquals("srv-1", dao.selectHeadById("1")?.serverId)
        // Gives the highest noTrx that starts with the prefix, and null when none does.
        assertEquals("SU-003", dao.getMaxNoTrxWithPrefix("SU-"))
        assertNull(dao.getMaxNoTrxWithPrefix("XX"))
    }

    @Test
    fun usersMasterDao() = runBlocking {
        val dao = db.usersMasterDao()
        // An empty table gives null rather than 0, which is why RemoteUsersMasterRepository falls
        // back to 0L.
        assertNull(dao.getMaxRowVersion())
        dao.upsert(UsersMasterEntity("a@shop", 3))
        dao.upsert(UsersMasterEntity("b@shop", 5))
        // selectAfter is strictly greater: version 3 itself is left out, leaving only b@shop at 5.
        assertEquals(listOf("b@shop"), dao.selectAfter(3).map { it.email })
        // Upserting an existing email replaces its row, so the stored rowVersion becomes 7, with
        // no second row and no error.
        dao.upsert(UsersMasterEntity("a@shop", 7))
        assertEquals(7L, dao.getByEmail("a@shop")?.rowVersion)
        dao.deleteAll()
        assertEquals(emptyList<UsersMasterEntity>(), dao.getAll())
        // After deleteAll the max is null again, so a later delta download starts from 0.
        assertNull(dao.getMaxRowVersion())
    }

    @Test
    fun supplierAdapters() = runBlocking {
        val supplier = SupplierEntity("s1", "SUP1", nama = "Toko A", saldo = 10.0, rowVersion = 2, isSynced = 1)
        // performSuspending runs the insert adapter on a writable connection inside a transaction,
        // and the row read back equals the one written.
        performSuspending(db, false, true) { SupplierEntityInsertAdapter().insert(it, supplier) }
        assertEquals(listOf(supplier), db.supplierDao().selectAfter(0))
        // A second insert of the same row throws SQLiteException instead of replacing it.
        assertThrows<SQLiteException> {
            runBlocking { performSuspending(db, false, true) { SupplierEntityInsertAdapter().insert(it, supplier) } }
        }

        val changed = supplier.copy(nama = null, alamat = "Jl. Mawar", saldo = null, isDeleted = 1, syncError = "timeout")
        // The update adapter reports one changed row, and the nulls written to nama and saldo read
        // back as null.
        val updated = performSuspending(db, false, true) { SupplierEntityUpdateAdapter().handle(it, changed) }
        assertEquals(1, updated)
        assertEquals(listOf(changed), db.supplierDao().selectAfter(0))
    }

    @Test
    fun dailyUserSums() = runBlocking {
        val day = "2026-12-16"
        db.jualDao().upsert(JualHeadEntity("j1", "J1", day, "u1", total = 100.0, tunai = 60.0, nonTunai = 40.0))
        db.jualDao().upsert(JualHeadEntity("j2", "J2", day, "u1", total = 50.0, kredit = 50.0))
        // j3 is on another day, j4 belongs to u2 and j5 is deleted, so none of them may count
        // toward u1's sums for the day.
        db.jualDao().upsert(JualHeadEntity("j3", "J3", "2026-12-15", "u1", total = 1000.0))
        db.jualDao().upsert(JualHeadEntity("j4", "J4", day, "u2", total = 1000.0))
        db.jualDao().upsert(JualHeadEntity("j5", "J5", day, "u1", total = 1000.0, isDeleted = 1))
        db.piutangDao().upsert(PiutangEntity("p1", "P1", day, "u1", "C1", "J2", 7.0, 4.0, 3.0))
        db.beliDao().upsert(BeliHeadEntity("b1", day, "u1", 8.0, 5.0, 3.0))
        db.hutangDao().upsert(HutangEntity("h1", day, "u1", 9.0, 6.0, 3.0))
        db.biayaOperasionalDao().upsert(BiayaOperasionalEntity("o1", day, "u1", 11.0, 10.0, 1.0))
        db.returJualDao().upsert(ReturJualEntity("rj", day, "u1", 12.0, 2.0))
        db.returBeliDao().upsert(ReturBeliEntity("rb", day, "u1", 13.0, 3.0))

        val dao = db.dailyUserDao()
        val sums = listOf(
            dao.sumJual(day, "u1"), dao.sumJualTunai(day, "u1"), dao.sumJualNonTunai(day, "u1"), dao.sumJualKredit(day, "u1"),
            dao.sumPiutang(day, "u1"), dao.sumPiutangTunai(day, "u1"), dao.sumPiutangNonTunai(day, "u1"),
            dao.sumBeli(day, "u1"), dao.sumBeliTunai(day, "u1"), dao.sumBeliNonTunai(day, "u1"),
            dao.sumHutang(day, "u1"), dao.sumHutangTunai(day, "u1"), dao.sumHutangNonTunai(day, "u1"),
            dao.sumBiayaOperasional(day, "u1"), dao.sumBiayaOperasionalTunai(day, "u1"), dao.sumBiayaOperasionalNonTunai(day, "u1"),
            dao.sumReturJual(day, "u1"), dao.sumReturJualTunai(day, "u1"), dao.sumReturBeli(day, "u1"), dao.sumReturBeliTunai(day, "u1"),
        )
        // u1's jual total is 100.0 + 50.0 = 150.0, and tunai 60.0, non-tunai 40.0 and kredit 50.0
        // come from the same two sales. Each later figure is a column of the single row seeded for
        // that table.
        assertEquals(
            listOf(150.0, 60.0, 40.0, 50.0, 7.0, 4.0, 3.0, 8.0, 5.0, 3.0, 9.0, 6.0, 3.0, 11.0, 10.0, 1.0, 12.0, 2.0, 13.0, 3.0),
            sums,
        )
        // A day with no matching rows gives null, not 0.0.
        assertNull(dao.sumBeli("2026-12-15", "u1"))
    }
}

/*
 * Exercises the repositories handed out by one switcher over an in-memory database by saving rows,
 * deleting some and checking what list, flow, paged, lookup and count reads then return. Deleted
 * master rows are expected to vanish from every read, while transaction history keeps listing them
 * with isDeleted set. Stock opname and piutang saves are also checked for their side effects on
 * stock quantity and unpaid invoices, and two tests trace worked cash figures and the pending-sync
 * list. One test checks which repository types and read sources the switcher gives as its mode
 * changes.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.memoryDatabase
import snr.keikopos.models.*
import snr.keikopos.newSwitcher

class RepositoryTest {
    private val db = memoryDatabase()
    /**
     * Built with only db given, the switcher starts with local repositories and remote reads off,
     * as switcherFollowsTheMode asserts before it changes the mode.
     */
    private val switcher = newSwitcher(db = db)

    @Test
    fun customer() = runBlocking {
        val repo = switcher.customerRepository
        repo.saveCustomer(CustomerModel("c1", "C001", "Budi"))
        repo.saveCustomerBatch(listOf(CustomerModel("c2", "C002", "Ani"), CustomerModel("c3", "C003", "Budiman")))
        repo.deleteCustomer("c2")

        // c2 was deleted, so both the list and the first value of the flow hold only c1 and c3.
        assertEquals(listOf("c1", "c3"), repo.getCustomerList().map { it.id })
        assertEquals(listOf("c1", "c3"), repo.getCustomerFlow().first().map { it.id })
        // Of the two remaining customers, the arguments 1, 1 select only the second one, c3.
        assertEquals(listOf("c3"), repo.getCustomerPaged(1, 1).map { it.id })
        // The filter matches both Budi and Budiman whatever the case; with the arguments 10, 1
        // only the second match, c3, comes back.
        assertEquals(listOf("c3"), repo.getFilteredCustomerPaged("BUDI", 10, 1).map { it.id })
        // The count ignores case as well and gives the two Budi matches.
        assertEquals(2L, repo.getFilteredCount("budi"))
        assertEquals("Budi", repo.getCustomerByKode("C001")?.nama)
        // Deleting c2 also hides it from the code lookup.
        assertNull(repo.getCustomerByKode("C002"))
    }

    @Test
    fun jenisLokasiAndEdcHideDeletedRows() = runBlocking {
        // Each of the three repositories is expected to drop a deleted row from its list and from
        // the first value its flow emits.
        switcher.jenisRepository.run {
            saveJenis(JenisModel("j1", "Minuman"))
            saveJenis(JenisModel("j2", "Makanan"))
            deleteJenis("j1")
            assertEquals(listOf("j2"), getJenisList().map { it.id })
            assertEquals(listOf("j2"), getJenisFlow().first().map { it.id })
        }
        switcher.lokasiRepository.run {
            saveLokasi(LokasiModel("l1", "Gudang"))
            saveLokasi(LokasiModel("l2", "Toko"))
            deleteLokasi("l2")
            assertEquals(listOf("l1"), getLokasiList().map { it.id })
            assertEquals(listOf("l1"), getLokasiFlow().first().map { it.id })
        }
        switcher.eDCRepository.run {
            saveEDC(EDCModel("e1", "BCA"))
            saveEDC(EDCModel("e2", "BRI"))
            deleteEDC("e1")
            assertEquals(listOf("e2"), getEDCList().map { it.id })
            assertEquals(listOf("e2"), getEDCFlow().first().map { it.id })
        }
    }

    @Test
    fun users() = runBlocking {
        val repo = switcher.userRepository
        repo.saveUser(UsersModel("1", "kasir1", "Ani", "rahasia"))
        // Budi is saved with isActive 0, so he appears in getAllUsers but not in getActiveUsers.
        repo.saveUserBatch(listOf(UsersModel("2", "kasir2", "Budi", "pw", isActive = 0), UsersModel("3", "admin", "Cici", "pw")))

        assertEquals(listOf("Ani", "Budi", "Cici"), repo.getAllUsers().map { it.userName })
        assertEquals(listOf("Ani", "Cici"), repo.getActiveUsers().map { it.userName })
        // The second constructor argument is what getUserByUserId matches; the third is the
        // userName it returns.
        assertEquals("Budi", repo.getUserByUserId("kasir2")?.userName)
        // validateUser matches userName and password together; a wrong password gives null.
        assertEquals("1", repo.validateUser("Ani", "rahasia")?.id)
        assertNull(repo.validateUser("Ani", "salah"))

        repo.deleteUser("1")
        // Once the user is deleted, the same credentials no longer validate and the user drops out
        // of the full list.
        assertNull(repo.validateUser("Ani", "rahasia"))
        assertEquals(listOf("Budi", "Cici"), repo.getAllUsers().map { it.userName })
    }

    @Test
    fun hakAksesPerusahaanAndBoundedDevice() = runBlocking {
        switcher.hakAksesRepository.run {
            saveHakAkses(HakAksesModel("h1", "ADMIN"))
            saveHakAkses(HakAksesModel("h2", "KASIR"))
            // The level lookup finds h2 until h2 is deleted, and then it returns null.
            assertEquals("h2", getHakAksesByLevel("KASIR")?.id)
            deleteHakAkses("h2")
            assertNull(getHakAksesByLevel("KASIR"))
            assertEquals(listOf("ADMIN"), getAllHakAkses().map { it.level })
        }
        switcher.perusahaanRepository.run {
            savePerusahaan(PerusahaanModel("p1", "Toko Keiko"))
            assertEquals("Toko Keiko", getPerusahaan()?.naPer)
            assertEquals(listOf("Toko Keiko"), getPerusahaanFlow().first().map { it.naPer })
            // deletePerusahaan takes no id and clears the company row that getPerusahaan reads.
            deletePerusahaan()
            assertNull(getPerusahaan())
        }
        switcher.boundedDeviceRepository.run {
            upsert(BoundedDeviceModel("d1", "ANDROID-1"))
            // A second upsert with the same id replaces the device id instead of adding a row, so
            // the old device id no longer resolves and one row remains.
            upsert(BoundedDeviceModel("d1", "ANDROID-2"))
            assertNull(getByDeviceId("ANDROID-1"))
            assertEquals("d1", getByDeviceId("ANDROID-2")?.id)
            assertEquals(1, getAll().size)
        }
    }

    @Test
    fun stockOpnameMovesStockOnce() = runBlocking {
        // Stock is seeded at 10 through the DAO so that each opname step can be checked against a
        // known quantity.
        db.stockDao().upsert(StockEntity("s1", "BRG1", 10.0))
        suspend fun qty() = db.stockDao().selectByKodeBarang("BRG1")!!.qty
        val repo = switcher.stockOpnameRepository
        val opname = StockOpnameModel("o1", "SO-001", "2026-12-01", "BRG1", "Gula", 5.0)

        // Saving an opname adds its selisih to stock: 10 + 5 = 15.
        repo.saveTransaction(opname)
        assertEquals(15.0, qty())
        // Re-saving the same id first takes back the earlier 5, so selisih 3 gives 10 + 3 = 13,
        // not 18.
        repo.saveTransaction(opname.copy(selisih = 3.0))
        assertEquals(13.0, qty())
        // Deleting takes back the stored 3 and returns true, and the row stays in history with
        // isDeleted 1.
        assertTrue(repo.deleteTransaction("o1"))
        assertEquals(10.0, qty())
        suspend fun listed() = repo.getPagedHistory("", 1, 20, null, null).items.map { it.id to it.isDeleted }
        assertEquals(listOf("o1" to 1), listed())
        // Undeleting applies the 3 again and sets isDeleted back to 0.
        assertTrue(repo.undeleteTransaction("o1"))
        assertEquals(13.0, qty())
        assertEquals(listOf("o1" to 0), listed())
        // An unknown id makes delete return false.
        assertFalse(repo.deleteTransaction("none"))

        repo.saveTransactionBatch(listOf(
            StockOpnameModel("o2", "SO-002", "2026-12-05", "BRG1", "Gula", -1.0),
            StockOpnameModel("o3", "SO-003", "2026-12-09", "BRG2", "Kopi", 1.0),
        ))
        // o2 takes 1 off BRG1 (13 - 1 = 12), while o3 touches only BRG2.
        assertEquals(12.0, qty())
        // The search so-00 matches all three numbers whatever the case; with page size 2 that
        // gives 3 rows over 2 pages, newest tanggal first, so page 1 holds o3 and then o2.
        val page = repo.getPagedHistory("so-00", 1, 2, null, null)
        assertEquals(listOf(3, 2), listOf(page.totalCount, page.totalPages))
        assertEquals(listOf("o3", "o2"), page.items.map { it.id })
        // gula matches o1 and o2 by name; the range 12-02 to 12-05 drops o1, dated 12-01, and
        // keeps o2 on the end date, which is inclusive.
        assertEquals(listOf("o2"), repo.getPagedHistory("gula", 1, 10, "2026-12-02", "2026-12-05").items.map { it.id })
    }

    @Test
    fun dailyUserWorkedExample() = runBlocking {
        val day = "2026-12-16"
        switcher.jualRepository.saveTransactionBatch(listOf(JualHeadModel("j1", "J1", day, "u1", total = 500.0, tunai = 500.0)))
        switcher.piutangRepository.saveTransaction(PiutangModel("p1", "P1", day, "u1", "C1", "J0", total = 50.0, tunai = 50.0))
        switcher.beliRepository.saveTransactionBatch(listOf(BeliHeadModel("b1", day, "u1", total = 200.0, tunai = 200.0)))
        switcher.biayaOperasionalRepository.saveTransactionBatch(listOf(BiayaOperasionalModel("o1", day, "u1", 30.0, 30.0)))
        switcher.returJualRepository.saveTransactionBatch(listOf(ReturJualModel("r1", day, "u1", 20.0, 20.0)))
        val repo = switcher.dailyUserRepository

        // The fourth argument is modal and the fifth is setoran. Expected tunai 400 = modal 100 +
        // jual 500 + piutang 50 - beli 200 - biaya 30 - retur jual 20, and selisih = setoran 380 -
        // 400 = -20.
        assertTrue(repo.postDailyUser("d1", day, "u1", 100.0, 380.0))
        val computed = repo.getDailyUsers(day, true).single()
        assertEquals(listOf(400.0, -20.0, 500.0), listOf(computed.tunai, computed.selisih, computed.jualTunai))

        // Posting the same id with a null modal keeps the stored 100; setoran 400 now equals
        // tunai, so selisih is 0.
        assertTrue(repo.postDailyUser("d1", day, "u1", null, 400.0))
        val again = repo.getDailyUsers(day, true).single()
        assertEquals(listOf(100.0, 400.0, 0.0), listOf(again.modal, again.tunai, again.selisih))
    }

    @Test
    fun piutangPaysInvoices() = runBlocking {
        switcher.jualRepository.saveTransactionBatch(listOf(
            JualHeadModel("j1", "J-001", "2026-12-01", "u1", "C1", total = 100.0, kredit = 100.0),
            JualHeadModel("j2", "J-002", "2026-12-02", "u1", "C1", total = 50.0, tunai = 50.0),
            JualHeadModel("j3", "J-003", "2026-12-03", "u1", "C2", total = 70.0, kredit = 70.0),
        ))
        val repo = switcher.piutangRepository
        suspend fun unpaid() = repo.getUnpaidInvoices("C1").map { it.noTrx }
        // Only J-001 is on credit for C1: J-002 was paid in cash and J-003 belongs to C2.
        assertEquals(listOf("J-001"), unpaid())
        repo.saveTransaction(PiutangModel("p1", "P-001", "2026-12-04", "u1", "C1", "J-001", total = 60.0))
        // A payment of 60 against the 100 owed leaves J-001 unpaid.
        assertEquals(listOf("J-001"), unpaid())
        repo.saveTransactionBatch(listOf(PiutangModel("p2", "P-002", "2026-12-05", "u1", "C1", "J-001", total = 40.0)))
        // A further 40 covers the full 100, so no invoice remains.
        assertEquals(emptyList<String>(), unpaid())
        repo.deleteTransaction("p2")
        // Deleting p2 makes its 40 owed again, and undeleting pays it again.
        assertEquals(listOf("J-001"), unpaid())
        repo.undeleteTransaction("p2")
        assertEquals(emptyList<String>(), unpaid())

        repo.deleteTransaction("p1")
        val page = repo.getRecentPiutang(pageSize = 1, search = "p-00")
        // With p1 deleted, the search p-00 still counts both payments, 2 rows over 2 pages of size
        // 1; page 1 holds p2, the later date.
        assertEquals(listOf(2, 2), listOf(page.totalCount, page.totalPages))
        assertEquals(listOf("p2"), page.items.map { it.id })
        assertEquals(listOf("p1"), repo.getRecentPiutang(page = 2, pageSize = 1).items.map { it.id })
        // c1 matches the customer code, and the end date 12-04 keeps p1 and drops p2, dated 12-05.
        assertEquals(listOf("p1"), repo.getRecentPiutang(search = "c1", to = "2026-12-04").items.map { it.id })
        // Unlike the paged history, piutangFlow leaves out the deleted p1.
        assertEquals(listOf("p2"), repo.piutangFlow.first().map { it.id })
    }

    @Test
    fun switcherFollowsTheMode() {
        // The default mode gives local dashboard and PPOB repositories and local piutang reads.
        assertTrue(switcher.dashboardRepository is LocalDashboardRepository)
        assertTrue(switcher.mopulPrepaidRepository is LocalMopulPrepaidRepository)
        assertTrue(switcher.mopulPostpaidRepository is LocalMopulPostpaidRepository)
        assertFalse((switcher.piutangRepository as LocalPiutangRepository).readFromRemote)
        // Both networked modes swap in remote dashboard and PPOB repositories; jual and piutang
        // stay local types but turn on remote reads. The getters are read again after each mode
        // change.
        for (mode in listOf(OperationMode.LOCAL_LAN, OperationMode.CLOUD_VPS)) {
            switcher.mode = mode
            assertTrue(switcher.dashboardRepository is RemoteDashboardRepository)
            assertTrue(switcher.mopulPrepaidRepository is RemoteMopulPrepaidRepository)
            assertTrue(switcher.mopulPostpaidRepository is RemoteMopulPostpaidRepository)
            assertTrue((switcher.jualRepository as LocalJualRepository).readFromRemote)
            assertTrue((switcher.piutangRepository as LocalPiutangRepository).readFromRemote)
        }
        switcher.mode = OperationMode.STAND_ALONE
        assertFalse((switcher.jualRepository as LocalJualRepository).readFromRemote)
        // Here the explicit getter gives the local prepaid type.
        assertTrue(switcher.getLocalMopulPrepaidRepository() is LocalMopulPrepaidRepository)
    }

    @Test
    fun pendingTransactionsAndStandAloneSync() = runBlocking {
        val day = "2026-12-16"
        switcher.jualRepository.saveTransactionBatch(listOf(JualHeadModel("j1", "J1", day, "u1")))
        switcher.beliRepository.saveTransactionBatch(listOf(BeliHeadModel("b1", day, "u1")))
        switcher.returJualRepository.saveTransactionBatch(listOf(ReturJualModel("rj", day, "u1")))
        switcher.returBeliRepository.saveTransactionBatch(listOf(ReturBeliModel("rb", day, "u1")))
        switcher.biayaOperasionalRepository.saveTransactionBatch(listOf(BiayaOperasionalModel("bo", day, "u1")))
        switcher.hutangRepository.saveTransactionBatch(listOf(HutangModel("h1", day, "u1")))
        // Piutang and stock opname are saved one at a time; every other kind is saved through a
        // batch.
        switcher.piutangRepository.saveTransaction(PiutangModel("p1", "P1", day, "u1", "C1", "J1"))
        switcher.stockOpnameRepository.saveTransaction(StockOpnameModel("o1", "SO1", day, "BRG1", null, 1.0))
        switcher.mopulPrepaidRepository.saveTransactionBatch(listOf(MopulPrepaidModel("m1", "2026-12-15")))
        switcher.mopulPostpaidRepository.saveTransactionBatch(listOf(MopulPostpaidModel("m2", null)))
        val sync = switcher.syncRepository
        // The unsynced list is expected in this fixed order with one labelled entry per kind; the
        // postpaid row saved without a date reports an empty tanggal.
        val expected = listOf(
            "Penjualan" to day, "Pembelian" to day, "Retur Jual" to day, "Retur Beli" to day, "Biaya Operasional" to day,
            "Pembayaran Hutang" to day, "Penerimaan Piutang" to day, "Stock Opname" to day,
            "PPOB Prabayar" to "2026-12-15", "PPOB Pascabayar" to "",
        )
        assertEquals(expected, sync.getAllUnsyncedTransactions().map { it.jenis to it.tanggal })
        // The first value of the count flow matches the ten pending rows.
        assertEquals(10, sync.getUnsyncedCountFlow().first())

        // In LOCAL_LAN this would fail on the unreachable server; STAND_ALONE returns at once.
        sync.syncAll()
        // Nothing was sent, so all ten rows stay pending.
        assertEquals(10, sync.getAllUnsyncedTransactions().size)
    }
}

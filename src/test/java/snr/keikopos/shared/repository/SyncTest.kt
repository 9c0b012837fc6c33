/*
 * Runs the sync paths of LOCAL_LAN switchers against an in-process StandInServer and checks both
 * the local databases and the per-table counters in SyncTracker. A typical test saves rows through
 * a default switcher, where they stay pending, and then uploads, downloads or reads through a LAN
 * switcher on the same database or on a fresh in-memory one. SyncTracker is shared, so its
 * uploaded and retrieved maps are cleared before each test, and each server is stopped afterwards.
 * JUnit builds a new instance, and so a new server, for each test method.
 */
package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.memoryDatabase
import snr.keikopos.models.*
import snr.keikopos.newSwitcher
import snr.keikopos.stubs.StandInServer

class SyncTest {
    private val server = StandInServer()
    private val day = "2026-12-16"
    /**
     * These are the SyncTracker keys of the ten master tables, reused to build the expected upload
     * and download counts.
     */
    private val masters = listOf("Barang", "Customer", "Supplier", "User", "EDC", "Lokasi", "Biaya", "Jenis", "HakAkses", "Perusahaan")

    /**
     * Each call without a database gets a new in-memory one, so two calls act as two devices
     * sharing one server.
     */
    private fun lan(db: KeikoDatabase = memoryDatabase()) = newSwitcher(OperationMode.LOCAL_LAN, server.url, db)

    @BeforeEach
    fun clearTracker() {
        SyncTracker.uploaded.clear()
        SyncTracker.retrieved.clear()
    }

    @AfterEach
    fun stopServer() = server.stop()

    /** One pending row of each master and transaction table, saved while the server can't be reached. */
    private suspend fun savePending(db: KeikoDatabase) = newSwitcher(db = db).run {
        barangRepository.saveBarangBatch(listOf(BarangModel("b1", "BRG1", "Gula")))
        customerRepository.saveCustomer(CustomerModel("c1", "C1", "Budi"))
        supplierRepository.saveSupplierBatch(listOf(SupplierModel("s1", "S1", nama = null, saldo = 5.0)))
        userRepository.saveUser(UsersModel("u1", "kasir1", "Ani", "pw"))
        eDCRepository.saveEDC(EDCModel("e1", "BCA"))
        lokasiRepository.saveLokasi(LokasiModel("l1", "Gudang"))
        biayaRepository.saveBiayaBatch(listOf(BiayaModel("bi1", "Listrik")))
        jenisRepository.saveJenis(JenisModel("j1", "Minuman"))
        hakAksesRepository.saveHakAkses(HakAksesModel("h1", "ADMIN"))
        perusahaanRepository.savePerusahaan(PerusahaanModel("p1", "Toko Keiko"))
        boundedDeviceRepository.upsert(BoundedDeviceModel("d1", "ANDROID-1"))
        jualRepository.saveTransactionBatch(listOf(JualHeadModel("j1", "J1", day, "u1", "C1", 500.0, 500.0)))
        beliRepository.saveTransactionBatch(listOf(BeliHeadModel("b1", day, "u1")))
        returJualRepository.saveTransactionBatch(listOf(ReturJualModel("rj1", day, "u1")))
        returBeliRepository.saveTransactionBatch(listOf(ReturBeliModel("rb1", day, "u1")))
        biayaOperasionalRepository.saveTransactionBatch(listOf(BiayaOperasionalModel("bo1", day, "u1")))
        hutangRepository.saveTransactionBatch(listOf(HutangModel("hu1", day, "u1")))
        piutangRepository.saveTransaction(PiutangModel("pi1", "P1", day, "u1", "C1", "J1"))
        stockOpnameRepository.saveTransaction(StockOpnameModel("o1", "SO1", day, "BRG1", "Gula", 2.0))
        mopulPrepaidRepository.saveTransactionBatch(listOf(MopulPrepaidModel("m1", day)))
        mopulPostpaidRepository.saveTransactionBatch(listOf(MopulPostpaidModel("m2", day)))
    }

    @Test
    fun uploadSendsAndMarksEveryPendingRow() = runBlocking {
        val db = memoryDatabase()
        savePending(db)
        val sync = lan(db).syncRepository
        sync.uploadAllUnsynced()

        assertEquals(emptyList<STAND_ALONETransaction>(), sync.getAllUnsyncedTransactions())
        val tables = masters + listOf("Jual", "Beli", "ReturJual", "ReturBeli", "BiayaOperasional", "Hutang", "Piutang", "StockOpname", "MopulPrepaid", "MopulPostpaid")
        // Each of the twenty tables is recorded as uploaded exactly once.
        assertEquals(tables.associateWith { 1 }, SyncTracker.uploaded)
        // The master DAOs no longer report unsynced rows either, and that includes the device
        // saved through upsert.
        assertEquals(emptyList<Any>(), db.customerDao().selectUnsynced() + db.boundedDeviceDao().selectUnsynced())
    }

    @Test
    fun downloadPullsDeltasThenForceDownloadPullsAllAgain() = runBlocking {
        val first = memoryDatabase()
        savePending(first)
        lan(first).syncRepository.uploadAllUnsynced()
        val client = HttpClient(CIO)
        // Stock and users-master rows are posted straight to the server, under the /api base and
        // the root URL, because savePending creates neither.
        client.collection<StockModel>("${server.url}/api", "stock").save(listOf(StockModel("st1", "BRG1", 12.0)))
        client.collection<UsersMasterModel>(server.url, "usersMaster").save(listOf(UsersMasterModel("ani@keiko")))

        val second = memoryDatabase()
        val switcher = lan(second)
        // Starting from an empty database, the delta pull retrieves each master plus Stock and
        // UsersMaster exactly once.
        switcher.syncRepository.downloadAllDeltas()
        val all = (masters + listOf("Stock", "UsersMaster")).associateWith { 1 }
        assertEquals(all, SyncTracker.retrieved)
        assertEquals(listOf("Budi"), switcher.customerRepository.getCustomerList().map { it.nama })
        // The supplier carries rowVersion 3 because the server numbers every posted row from one
        // counter shared by all tables, and it arrives marked as synced.
        assertEquals(listOf(SupplierModel("s1", "S1", saldo = 5.0, rowVersion = 3, isSynced = 1)), switcher.supplierRepository.getSupplierAfter(0))
        assertEquals(12.0, second.stockDao().selectByKodeBarang("BRG1")?.qty)
        assertEquals(listOf("ani@keiko"), second.usersMasterDao().getAll().map { it.email })
        assertEquals("ANDROID-1", switcher.boundedDeviceRepository.getAll().single().deviceId)
        // Downloaded rows are stored as synced, so nothing waits for upload.
        assertEquals(emptyList<Any>(), second.customerDao().selectUnsynced())

        // A second delta pull finds nothing newer than the stored versions and leaves every count
        // at 1.
        switcher.syncRepository.downloadAllDeltas()
        assertEquals(all, SyncTracker.retrieved)

        // Forcing pulls the masters and Stock again and doubles their counts, while UsersMaster
        // stays at 1.
        switcher.syncRepository.forceDownloadAllMasterData()
        assertEquals(all.mapValues { (name, n) -> if (name == "UsersMaster") n else 2 * n }, SyncTracker.retrieved)
    }

    @Test
    fun syncAllUploadsThenDownloads() = runBlocking {
        val db = memoryDatabase()
        val switcher = lan(db)
        switcher.customerRepository.saveCustomer(CustomerModel("c1", "C1", "Budi"))
        // syncAll uploads the new customer and then downloads it back, so the server's rowVersion
        // 1 and isSynced 1 end up on the local row.
        switcher.syncRepository.syncAll()

        assertEquals(mapOf("Customer" to 1), SyncTracker.uploaded)
        assertEquals(mapOf("Customer" to 1), SyncTracker.retrieved)
        assertEquals(CustomerModel("c1", "C1", "Budi", rowVersion = 1, isSynced = 1), switcher.customerRepository.getCustomerByKode("C1"))
    }

    @Test
    fun lanReadsComeFromTheServer() = runBlocking {
        val shop = lan()
        shop.stockOpnameRepository.saveTransaction(StockOpnameModel("o1", "SO-001", "2026-12-01", "BRG1", "Gula", 2.0))
        shop.stockOpnameRepository.saveTransaction(StockOpnameModel("o2", "SO-002", day, "BRG2", "Kopi", 1.0))
        shop.piutangRepository.saveTransaction(PiutangModel("p1", "P-001", day, "u1", "C1", "J1", total = 50.0, tunai = 50.0))
        shop.jualRepository.saveTransactionBatch(listOf(JualHeadModel("j1", "J1", day, "u1", "C1", 500.0, 500.0)))
        // Jual rows are uploaded explicitly before the daily figures are read; the other device
        // still finds the opname and piutang saves above without such a call.
        shop.jualRepository.uploadUnsynced()
        shop.dailyUserRepository.postDailyUser("d1", day, "u1", 100.0, 600.0)

        val db = memoryDatabase()
        val other = lan(db)
        // other starts with an empty database, so these results can only come from the server;
        // kopi from 12-02 selects o2.
        val history = other.stockOpnameRepository.getPagedHistory("kopi", 1, 10, "2026-12-02", null)
        assertEquals(listOf("o2"), history.items.map { it.id })
        assertEquals(listOf("p1"), other.piutangRepository.getRecentPiutang(search = "c1").items.map { it.id })
        assertEquals(listOf("p1"), other.piutangRepository.piutangFlow.first().map { it.id })

        // The figures come from the server: tunai 650 = modal 100 + jual 500 + piutang 50, and
        // selisih = setoran 600 - 650 = -50.
        val figures = other.dailyUserRepository.getDailyUsers(day, true).single()
        assertEquals(listOf(500.0, 50.0, 650.0, -50.0), listOf(figures.jualTunai, figures.piutangTunai, figures.tunai, figures.selisih))
        // The fetched day is also written to the local database, marked as synced.
        assertEquals(650.0, db.dailyUserDao().selectById("d1")?.totalTunai)
        assertEquals(emptyList<Any>(), db.dailyUserDao().selectUnsyncedDailyUser())

        // A post in default mode on the same database leaves d1 pending with setoran 650, and the
        // following LAN read does not overwrite that pending row.
        newSwitcher(db = db).dailyUserRepository.postDailyUser("d1", day, "u1", null, 650.0)
        other.dailyUserRepository.getDailyUsers(day, true)
        assertEquals(listOf(650.0), db.dailyUserDao().selectUnsyncedDailyUser().map { it.setoran })
    }

    @Test
    fun localSaveStandsWhileTheServerIsDown() = runBlocking {
        // The server is stopped before anything is saved.
        server.stop()
        val switcher = lan()
        switcher.stockOpnameRepository.saveTransaction(StockOpnameModel("o1", "SO1", day, "BRG1", "Gula", 2.0))
        // The upload attempt fails without throwing, so the row stays pending and nothing is
        // counted as uploaded.
        switcher.syncRepository.uploadAllUnsynced()

        assertEquals(listOf("o1"), switcher.syncRepository.getAllUnsyncedTransactions().map { it.id })
        assertEquals(emptyMap<String, Int>(), SyncTracker.uploaded)
    }
}

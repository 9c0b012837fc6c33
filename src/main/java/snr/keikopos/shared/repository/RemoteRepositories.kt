/*
 * Implements the repository interfaces against the server. Most classes wrap one
 * client.collection, chosen by name under baseUrl, and turn each interface call into rows.after,
 * save, update, history or get on it. Whole-table reads fetch rows.after(0), then filter, sort,
 * search and page in memory, so each such call fetches again. Most deletes are soft: the row is
 * rewritten with its delete flag set to 1, list methods skip those rows, and the getXAfter methods
 * pass rows through unfiltered. RemoteUsersMasterRepository is the one class that also writes to a
 * local table.
 */
package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.delete
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.builtins.ListSerializer
import snr.keikopos.db.dao.UsersMasterDao
import snr.keikopos.models.*

// The server side of each pair. What has nothing to do on this side (uploadUnsynced, downloadDelta,
// forceDownloadAll, syncWithServer) does nothing.

class RemoteCustomerRepository(client: HttpClient, baseUrl: String) : CustomerRepository {
    // The "customer" name passed with baseUrl selects which server collection rows reads and
    // writes, so it must match the server's name for it.
    private val rows = client.collection<CustomerModel>(baseUrl, "customer")
    // Fetches every row with rows.after(0), drops soft-deleted ones, keeps those whose kode or
    // nama contains query ignoring case, and sorts by kode. An empty query is contained in every
    // string, so live() returns all live customers; with query "tok", a row named "Toko A"
    // matches.
    private suspend fun live(query: String = "") = rows.after(0)
        .filter { it.isDeleted == 0 && (it.kode.contains(query, true) || it.nama.contains(query, true)) }
        .sortedBy { it.kode }

    // Cold flow: each collector triggers one fresh live() fetch and receives one list, and later
    // server changes are not emitted.
    override fun getCustomerFlow() = flow { emit(live()) }
    override suspend fun getCustomerList() = live()
    // Paging happens in memory on the kode-sorted list: offset 20 and limit 10 give the 21st to
    // 30th customers, and an offset past the end gives an empty list. Both Long arguments are
    // narrowed with toInt.
    override suspend fun getCustomerPaged(limit: Long, offset: Long) = live().drop(offset.toInt()).take(limit.toInt())
    override suspend fun getFilteredCustomerPaged(query: String, limit: Long, offset: Long) =
        live(query).drop(offset.toInt()).take(limit.toInt())
    // Counts the same filtered list that the paged query slices, so for one query the count and
    // the pages agree.
    override suspend fun getFilteredCount(query: String) = live(query).size.toLong()
    // Looks only among live rows, so a soft-deleted customer with that kode yields null.
    override suspend fun getCustomerByKode(kode: String) = live().firstOrNull { it.kode == kode }
    override suspend fun saveCustomer(customer: CustomerModel) = rows.save(listOf(customer))
    override suspend fun saveCustomerBatch(list: List<CustomerModel>) = rows.save(list)
    // Soft delete: update rewrites the row with this id to isDeleted = 1, so live() hides it while
    // getCustomerAfter still returns it. The braces drop update's result so the method returns
    // Unit as the interface declares.
    override suspend fun deleteCustomer(id: String) { rows.update({ it.id == id }) { it.copy(isDeleted = 1) } }
    // Passes version straight to rows.after with no isDeleted filter, so deleted rows come back
    // along with the rest.
    override suspend fun getCustomerAfter(version: Long) = rows.after(version)
    override suspend fun syncWithServer(remoteSource: CustomerRepository) = 0L
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

/**
 * Only a version-based read and a batch save reach the server here, and the supplier and biaya
 * classes below have the same shape.
 */
class RemoteBarangRepository(client: HttpClient, baseUrl: String) : BarangRepository {
    private val rows = client.collection<BarangModel>(baseUrl, "barang")
    override suspend fun getBarangAfter(version: Long) = rows.after(version)
    override suspend fun saveBarangBatch(list: List<BarangModel>) = rows.save(list)
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

class RemoteSupplierRepository(client: HttpClient, baseUrl: String) : SupplierRepository {
    private val rows = client.collection<SupplierModel>(baseUrl, "supplier")
    override suspend fun getSupplierAfter(version: Long) = rows.after(version)
    override suspend fun saveSupplierBatch(list: List<SupplierModel>) = rows.save(list)
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

class RemoteBiayaRepository(client: HttpClient, baseUrl: String) : BiayaRepository {
    private val rows = client.collection<BiayaModel>(baseUrl, "biaya")
    override suspend fun getBiayaAfter(version: Long) = rows.after(version)
    override suspend fun saveBiayaBatch(list: List<BiayaModel>) = rows.save(list)
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

class RemoteJenisRepository(client: HttpClient, baseUrl: String) : JenisRepository {
    private val rows = client.collection<JenisModel>(baseUrl, "jenis")
    override fun getJenisFlow() = flow { emit(getJenisList()) }
    /**
     * Uses the same full fetch and soft-delete filter as customers, ordered by nama, with no
     * search or paging.
     */
    override suspend fun getJenisList() = rows.after(0).filter { it.isDeleted == 0 }.sortedBy { it.nama }
    override suspend fun saveJenis(jenis: JenisModel) = rows.save(listOf(jenis))
    override suspend fun deleteJenis(id: String) { rows.update({ it.id == id }) { it.copy(isDeleted = 1) } }
    override suspend fun getJenisAfter(version: Long) = rows.after(version)
    override suspend fun syncWithServer(remoteSource: JenisRepository) = 0L
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

class RemoteLokasiRepository(client: HttpClient, baseUrl: String) : LokasiRepository {
    private val rows = client.collection<LokasiModel>(baseUrl, "lokasi")
    override fun getLokasiFlow() = flow { emit(getLokasiList()) }
    override suspend fun getLokasiList() = rows.after(0).filter { it.isDeleted == 0 }.sortedBy { it.nama }
    override suspend fun saveLokasi(lokasi: LokasiModel) = rows.save(listOf(lokasi))
    override suspend fun deleteLokasi(id: String) { rows.update({ it.id == id }) { it.copy(isDeleted = 1) } }
    override suspend fun getLokasiAfter(version: Long) = rows.after(version)
    override suspend fun syncWithServer(remoteSource: LokasiRepository) = 0L
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

class RemoteEDCRepository(client: HttpClient, baseUrl: String) : EDCRepository {
    private val rows = client.collection<EDCModel>(baseUrl, "edc")
    override fun getEDCFlow() = flow { emit(getEDCList()) }
    /**
     * EDC rows carry their delete flag in a field named deleted rather than isDeleted, and the
     * list is sorted by bank.
     */
    override suspend fun getEDCList() = rows.after(0).filter { it.deleted == 0 }.sortedBy { it.bank }
    override suspend fun saveEDC(edc: EDCModel) = rows.save(listOf(edc))
    override suspend fun deleteEDC(id: String) { rows.update({ it.id == id }) { it.copy(deleted = 1) } }
    override suspend fun getEDCAfter(version: Long) = rows.after(version)
    override suspend fun syncWithServer(remoteSource: EDCRepository) = 0L
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

class RemoteUserRepository(client: HttpClient, baseUrl: String) : UserRepository {
    private val rows = client.collection<UsersModel>(baseUrl, "user")
    /**
     * Every other user read below builds on this list, so deleted users never appear in
     * getActiveUsers or getUserByUserId and never pass validateUser.
     */
    override suspend fun getAllUsers() = rows.after(0).filter { it.isDeleted == 0 }.sortedBy { it.userName }
    override suspend fun getActiveUsers() = getAllUsers().filter { it.isActive == 1 }
    override suspend fun getUserByUserId(userId: String) = getAllUsers().firstOrNull { it.userId == userId }
    /**
     * Returns the first user, in userName order, that is active (isActive == 1), not deleted, and
     * equal on both userName and password with case counted, or null when none is.
     */
    override suspend fun validateUser(userName: String, password: String) =
        getActiveUsers().firstOrNull { it.userName == userName && it.password == password }
    override suspend fun saveUser(user: UsersModel) = rows.save(listOf(user))
    override suspend fun saveUserBatch(list: List<UsersModel>) = rows.save(list)
    override suspend fun deleteUser(id: String) { rows.update({ it.id == id }) { it.copy(isDeleted = 1) } }
    override suspend fun getUserAfter(version: Long) = rows.after(version)
    override suspend fun syncWithServer(remoteSource: UserRepository) = 0L
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

/** Downloads the users master list from the root URL into the local table. */
class RemoteUsersMasterRepository(
    client: HttpClient,
    rootUrl: String,
    private val usersMasterDao: UsersMasterDao,
) : UsersMasterRepository {
    private val rows = client.collection<UsersMasterModel>(rootUrl, "usersMaster")
    /**
     * Reads the highest rowVersion already stored; the null an empty table gives becomes 0, so the
     * first call fetches everything. downloadAfter then upserts each row as an entity and adds the
     * count under "UsersMaster", doing nothing on an empty delta. A row seen again replaces the
     * stored one instead of failing.
     */
    override suspend fun downloadDelta() =
        downloadAfter("UsersMaster", usersMasterDao.getMaxRowVersion() ?: 0L, rows::after) { usersMasterDao.upsert(it.toEntity()) }
}

class RemoteHakAksesRepository(client: HttpClient, baseUrl: String) : HakAksesRepository {
    private val rows = client.collection<HakAksesModel>(baseUrl, "hakAkses")
    /**
     * Sorted by level, and getHakAksesByLevel takes the first live row whose level string is
     * equal.
     */
    override suspend fun getAllHakAkses() = rows.after(0).filter { it.isDeleted == 0 }.sortedBy { it.level }
    override suspend fun getHakAksesByLevel(level: String) = getAllHakAkses().firstOrNull { it.level == level }
    override suspend fun saveHakAkses(hakAkses: HakAksesModel) = rows.save(listOf(hakAkses))
    override suspend fun deleteHakAkses(id: String) { rows.update({ it.id == id }) { it.copy(isDeleted = 1) } }
    override suspend fun getHakAksesAfter(version: Long) = rows.after(version)
    override suspend fun syncWithServer(remoteSource: HakAksesRepository) = 0L
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

class RemotePerusahaanRepository(client: HttpClient, baseUrl: String) : PerusahaanRepository {
    private val rows = client.collection<PerusahaanModel>(baseUrl, "perusahaan")
    /**
     * listOfNotNull turns a missing company row into an empty list rather than a list holding
     * null.
     */
    override fun getPerusahaanFlow() = flow { emit(listOfNotNull(getPerusahaan())) }
    /**
     * Takes the first row of the full fetch with no isDeleted filter; when the server returns
     * several rows, the server's order decides which one is used.
     */
    override suspend fun getPerusahaan() = rows.after(0).firstOrNull()
    override suspend fun savePerusahaan(model: PerusahaanModel) = rows.save(listOf(model))
    /**
     * Unlike the other deletes, this is an HTTP DELETE on the collection URL itself, not a flag
     * update. expectSuccess = true makes Ktor throw on a non-2xx response, so a refused delete
     * reaches the caller as an exception.
     */
    override suspend fun deletePerusahaan() { rows.client.delete(rows.url) { expectSuccess = true } }
    override suspend fun getPerusahaanAfter(version: Long) = rows.after(version)
    override suspend fun syncWithServer(remoteSource: PerusahaanRepository) = 0L
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

class RemoteBoundedDeviceRepository(client: HttpClient, baseUrl: String) : BoundedDeviceRepository {
    private val rows = client.collection<BoundedDeviceModel>(baseUrl, "boundedDevice")
    /**
     * Scans the full list in memory, and the first row with an equal deviceId wins.
     */
    override suspend fun getByDeviceId(deviceId: String) = getAll().firstOrNull { it.deviceId == deviceId }
    override suspend fun getAll() = rows.after(0)
    override suspend fun upsert(device: BoundedDeviceModel) = rows.save(listOf(device))
    /**
     * An overload the interface does not declare: it returns the server rows after version instead
     * of storing them, while the no-argument override below does nothing.
     */
    suspend fun downloadDelta(version: Long) = rows.after(version)
    override suspend fun uploadUnsynced() {}
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
}

class RemoteStockRepository(client: HttpClient, baseUrl: String) : StockRepository {
    private val rows = client.collection<StockModel>(baseUrl, "stock")
    override suspend fun getStockAfter(version: Long) = rows.after(version)
    override suspend fun syncWithServer(remoteSource: StockRepository) = 0L
    override suspend fun downloadDelta() {}
    override suspend fun forceDownloadAll() {}
    override suspend fun uploadUnsynced() {}
}

class RemoteStockOpnameRepository(client: HttpClient, baseUrl: String) : StockOpnameRepository {
    private val rows = client.collection<StockOpnameModel>(baseUrl, "stockOpname")
    /**
     * Emits all rows from after(0), soft-deleted ones included, once per collector.
     */
    override fun getAllFlow() = flow { emit(rows.after(0)) }
    override suspend fun saveTransaction(model: StockOpnameModel) = rows.save(listOf(model))
    override suspend fun saveTransactionBatch(models: List<StockOpnameModel>) = rows.save(models)
    /**
     * Returns update's result directly, because this interface declares Boolean for delete and
     * undelete.
     */
    override suspend fun deleteTransaction(id: String) = rows.update({ it.id == id }) { it.copy(isDeleted = 1) }
    /**
     * Reverses deleteTransaction by setting isDeleted back to 0 on the same id.
     */
    override suspend fun undeleteTransaction(id: String) = rows.update({ it.id == id }) { it.copy(isDeleted = 0) }
    override suspend fun uploadUnsynced() {}
    /**
     * Search text, page, page size and date bounds go to rows.history unchanged, and nothing is
     * filtered here.
     */
    override suspend fun getPagedHistory(search: String, page: Int, pageSize: Int, from: String?, to: String?) =
        rows.history(search, page, pageSize, from, to)
}

class RemotePiutangRepository(client: HttpClient, baseUrl: String) : PiutangRepository {
    private val rows = client.collection<PiutangModel>(baseUrl, "piutang")
    /**
     * A second collection over the sales rows, so that unpaid invoices can be worked out from
     * sales and payments together.
     */
    private val jual = client.collection<JualHeadModel>(baseUrl, "jual")
    /**
     * A val holding a cold flow: each collection fetches again and emits the live piutang rows
     * once.
     */
    override val piutangFlow = flow { emit(rows.after(0).filter { it.isDeleted == 0 }) }
    override suspend fun saveTransaction(model: PiutangModel) = rows.save(listOf(model))
    override suspend fun saveTransactionBatch(models: List<PiutangModel>) = rows.save(models)
    override suspend fun deleteTransaction(id: String) { rows.update({ it.id == id }) { it.copy(isDeleted = 1) } }
    override suspend fun undeleteTransaction(id: String) { rows.update({ it.id == id }) { it.copy(isDeleted = 0) } }
    override suspend fun uploadUnsynced() {}
    /**
     * The interface puts page and pageSize before search, so the arguments are reordered here to
     * match history's search-first order.
     */
    override suspend fun getRecentPiutang(page: Int, pageSize: Int, search: String, from: String?, to: String?) =
        rows.history(search, page, pageSize, from, to)

    override suspend fun getUnpaidInvoices(customerKode: String): List<JualHeadModel> {
        // paid maps each noJual to the summed total of its live piutang rows; two rows for "J2"
        // with totals 7.0 and 3.0 give paid["J2"] = 10.0.
        val paid = rows.after(0).filter { it.isDeleted == 0 }.groupBy { it.noJual }.mapValues { (_, p) -> p.sumOf { it.total } }
        // A sale counts as unpaid when it is live, belongs to customerKode and its kredit exceeds
        // what was paid against its noTrx, with no payments counting as 0.0. Kredit 50.0 against
        // 10.0 paid keeps the invoice, and kredit 10.0 drops it.
        return jual.after(0).filter { it.customerKode == customerKode && it.isDeleted == 0 && it.kredit > (paid[it.noTrx] ?: 0.0) }
    }
}

class RemoteDailyUserRepository(client: HttpClient, baseUrl: String) : DailyUserRepository {
    private val rows = client.collection<RSalesDailyUser>(baseUrl, "dailyUser")

    /** GET {url}/day: the server lists that day's cashiers and, with calculate, works out their figures. */
    override suspend fun getDailyUsers(date: String, calculate: Boolean): List<RSalesDailyUser> =
        rows.get("${rows.url}/day", ListSerializer(RSalesDailyUser.serializer()), "date" to date, "calculate" to calculate)

    /**
     * Builds one RSalesDailyUser from the arguments and saves it. True is returned once save
     * completes, and an exception from save propagates instead of turning into false.
     */
    override suspend fun postDailyUser(id: String, tanggal: String, userId: String, modal: Double?, setoran: Double?): Boolean {
        rows.save(listOf(RSalesDailyUser(id, tanggal, userId, modal, setoran)))
        return true
    }

    override suspend fun uploadUnsynced() {}
}

class RemoteJualRepository(client: HttpClient, baseUrl: String) : JualRepository {
    /**
     * This class and the transaction classes below it accept only batch saves on this side.
     */
    private val rows = client.collection<JualHeadModel>(baseUrl, "jual")
    override suspend fun saveTransactionBatch(models: List<JualHeadModel>) = rows.save(models)
    override suspend fun uploadUnsynced() {}
}

class RemoteBeliRepository(client: HttpClient, baseUrl: String) : BeliRepository {
    private val rows = client.collection<BeliHeadModel>(baseUrl, "beli")
    override suspend fun saveTransactionBatch(models: List<BeliHeadModel>) = rows.save(models)
    override suspend fun uploadUnsynced() {}
}

class RemoteReturJualRepository(client: HttpClient, baseUrl: String) : ReturJualRepository {
    private val rows = client.collection<ReturJualModel>(baseUrl, "returJual")
    override suspend fun saveTransactionBatch(models: List<ReturJualModel>) = rows.save(models)
    override suspend fun uploadUnsynced() {}
}

class RemoteReturBeliRepository(client: HttpClient, baseUrl: String) : ReturBeliRepository {
    private val rows = client.collection<ReturBeliModel>(baseUrl, "returBeli")
    override suspend fun saveTransactionBatch(models: List<ReturBeliModel>) = rows.save(models)
    override suspend fun uploadUnsynced() {}
}

class RemoteBiayaOperasionalRepository(client: HttpClient, baseUrl: String) : BiayaOperasionalRepository {
    private val rows = client.collection<BiayaOperasionalModel>(baseUrl, "biayaOperasional")
    override suspend fun saveTransactionBatch(models: List<BiayaOperasionalModel>) = rows.save(models)
    override suspend fun uploadUnsynced() {}
}

class RemoteHutangRepository(client: HttpClient, baseUrl: String) : HutangRepository {
    private val rows = client.collection<HutangModel>(baseUrl, "hutang")
    override suspend fun saveTransactionBatch(models: List<HutangModel>) = rows.save(models)
    override suspend fun uploadUnsynced() {}
}

class RemoteMopulPrepaidRepository(client: HttpClient, baseUrl: String) : MopulPrepaidRepository {
    private val rows = client.collection<MopulPrepaidModel>(baseUrl, "mopulPrepaid")
    override suspend fun saveTransactionBatch(models: List<MopulPrepaidModel>) = rows.save(models)
    override suspend fun uploadUnsynced() {}
}

class RemoteMopulPostpaidRepository(client: HttpClient, baseUrl: String) : MopulPostpaidRepository {
    private val rows = client.collection<MopulPostpaidModel>(baseUrl, "mopulPostpaid")
    override suspend fun saveTransactionBatch(models: List<MopulPostpaidModel>) = rows.save(models)
    override suspend fun uploadUnsynced() {}
}

class RemoteStockUseRepository(private val client: HttpClient, private val baseUrl: String) : StockUseRepository

class RemoteAuthRepository(private val client: HttpClient, private val rootUrl: String) : AuthRepository

class RemoteDashboardRepository(private val client: HttpClient, private val baseUrl: String) : DashboardRepository

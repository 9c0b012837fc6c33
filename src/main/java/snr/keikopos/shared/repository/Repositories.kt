/*
 * Declares the repository contracts, one interface per kind of data, and RemoteRepositories.kt
 * supplies a server-backed class for each. Master-data interfaces combine reads, saves,
 * version-based delta reads and the sync calls downloadDelta, forceDownloadAll and uploadUnsynced.
 * Transaction interfaces offer batch saves and uploadUnsynced. syncWithServer takes another
 * implementation of the same interface as the source to sync from and returns a Long.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.models.*

interface CustomerRepository {
    // A Flow instead of a suspend list, so callers collect it; the remote implementation emits a
    // single snapshot.
    fun getCustomerFlow(): Flow<List<CustomerModel>>
    suspend fun getCustomerList(): List<CustomerModel>
    // limit and offset are Long here, and the remote implementation narrows both to Int before
    // slicing.
    suspend fun getCustomerPaged(limit: Long, offset: Long): List<CustomerModel>
    suspend fun getFilteredCustomerPaged(query: String, limit: Long, offset: Long): List<CustomerModel>
    // Has to count the same rows that getFilteredCustomerPaged pages over for the same query, or
    // page totals and pages disagree.
    suspend fun getFilteredCount(query: String): Long
    // Null when no live customer has that kode.
    suspend fun getCustomerByKode(kode: String): CustomerModel?
    suspend fun saveCustomer(customer: CustomerModel)
    suspend fun saveCustomerBatch(list: List<CustomerModel>)
    suspend fun deleteCustomer(id: String)
    // Returns rows whose version is after the given one; the remote side hands it to rows.after
    // without dropping deleted rows.
    suspend fun getCustomerAfter(version: Long): List<CustomerModel>
    // The argument is the source to sync from, itself a CustomerRepository, and the remote
    // implementation returns 0.
    suspend fun syncWithServer(remoteSource: CustomerRepository): Long
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface BarangRepository {
    suspend fun getBarangAfter(version: Long): List<BarangModel>
    suspend fun saveBarangBatch(list: List<BarangModel>)
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface SupplierRepository {
    suspend fun getSupplierAfter(version: Long): List<SupplierModel>
    suspend fun saveSupplierBatch(list: List<SupplierModel>)
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface BiayaRepository {
    suspend fun getBiayaAfter(version: Long): List<BiayaModel>
    suspend fun saveBiayaBatch(list: List<BiayaModel>)
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface JenisRepository {
    fun getJenisFlow(): Flow<List<JenisModel>>
    suspend fun getJenisList(): List<JenisModel>
    suspend fun saveJenis(jenis: JenisModel)
    suspend fun deleteJenis(id: String)
    suspend fun getJenisAfter(version: Long): List<JenisModel>
    suspend fun syncWithServer(remoteSource: JenisRepository): Long
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface LokasiRepository {
    fun getLokasiFlow(): Flow<List<LokasiModel>>
    suspend fun getLokasiList(): List<LokasiModel>
    suspend fun saveLokasi(lokasi: LokasiModel)
    suspend fun deleteLokasi(id: String)
    suspend fun getLokasiAfter(version: Long): List<LokasiModel>
    suspend fun syncWithServer(remoteSource: LokasiRepository): Long
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface EDCRepository {
    fun getEDCFlow(): Flow<List<EDCModel>>
    suspend fun getEDCList(): List<EDCModel>
    suspend fun saveEDC(edc: EDCModel)
    suspend fun deleteEDC(id: String)
    suspend fun getEDCAfter(version: Long): List<EDCModel>
    suspend fun syncWithServer(remoteSource: EDCRepository): Long
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface UserRepository {
    suspend fun getAllUsers(): List<UsersModel>
    suspend fun getActiveUsers(): List<UsersModel>
    suspend fun getUserByUserId(userId: String): UsersModel?
    suspend fun validateUser(userName: String, password: String): UsersModel?
    suspend fun saveUser(user: UsersModel)
    suspend fun saveUserBatch(list: List<UsersModel>)
    suspend fun deleteUser(id: String)
    suspend fun getUserAfter(version: Long): List<UsersModel>
    suspend fun syncWithServer(remoteSource: UserRepository): Long
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

/**
 * downloadDelta is the only member, and RemoteUsersMasterRepository stores what it fetches in the
 * local UsersMaster table.
 */
interface UsersMasterRepository {
    suspend fun downloadDelta()
}

interface HakAksesRepository {
    suspend fun getAllHakAkses(): List<HakAksesModel>
    suspend fun getHakAksesByLevel(level: String): HakAksesModel?
    suspend fun saveHakAkses(hakAkses: HakAksesModel)
    suspend fun deleteHakAkses(id: String)
    suspend fun getHakAksesAfter(version: Long): List<HakAksesModel>
    suspend fun syncWithServer(remoteSource: HakAksesRepository): Long
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface PerusahaanRepository {
    fun getPerusahaanFlow(): Flow<List<PerusahaanModel>>
    suspend fun getPerusahaan(): PerusahaanModel?
    suspend fun savePerusahaan(model: PerusahaanModel)
    /**
     * Takes no id, so the company record is removed as a whole.
     */
    suspend fun deletePerusahaan()
    suspend fun getPerusahaanAfter(version: Long): List<PerusahaanModel>
    suspend fun syncWithServer(remoteSource: PerusahaanRepository): Long
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface BoundedDeviceRepository {
    suspend fun getByDeviceId(deviceId: String): BoundedDeviceModel?
    suspend fun getAll(): List<BoundedDeviceModel>
    suspend fun upsert(device: BoundedDeviceModel)
    suspend fun uploadUnsynced()
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
}

interface StockRepository {
    suspend fun getStockAfter(version: Long): List<StockModel>
    suspend fun syncWithServer(remoteSource: StockRepository): Long
    suspend fun downloadDelta()
    suspend fun forceDownloadAll()
    suspend fun uploadUnsynced()
}

interface StockOpnameRepository {
    fun getAllFlow(): Flow<List<StockOpnameModel>>
    suspend fun saveTransaction(model: StockOpnameModel)
    suspend fun saveTransactionBatch(models: List<StockOpnameModel>)
    /**
     * Returns Boolean, unlike the Unit deletes of the master-data interfaces, and the remote
     * version forwards update's result.
     */
    suspend fun deleteTransaction(id: String): Boolean
    suspend fun undeleteTransaction(id: String): Boolean
    suspend fun uploadUnsynced()
    /**
     * from and to are nullable date bounds, and the result wraps one page in PagedResultModel.
     */
    suspend fun getPagedHistory(search: String, page: Int, pageSize: Int, from: String?, to: String?): PagedResultModel<StockOpnameModel>
}

interface DailyUserRepository {
    suspend fun getDailyUsers(date: String, calculate: Boolean): List<RSalesDailyUser>
    /**
     * modal and setoran may be null, so a record can be posted with either figure absent.
     */
    suspend fun postDailyUser(id: String, tanggal: String, userId: String, modal: Double?, setoran: Double?): Boolean
    suspend fun uploadUnsynced()
}

/**
 * From here on, each transaction interface exposes only a batch save and uploadUnsynced.
 */
interface JualRepository {
    suspend fun saveTransactionBatch(models: List<JualHeadModel>)
    suspend fun uploadUnsynced()
}

interface BeliRepository {
    suspend fun saveTransactionBatch(models: List<BeliHeadModel>)
    suspend fun uploadUnsynced()
}

interface ReturJualRepository {
    suspend fun saveTransactionBatch(models: List<ReturJualModel>)
    suspend fun uploadUnsynced()
}

interface ReturBeliRepository {
    suspend fun saveTransactionBatch(models: List<ReturBeliModel>)
    suspend fun uploadUnsynced()
}

interface BiayaOperasionalRepository {
    suspend fun saveTransactionBatch(models: List<BiayaOperasionalModel>)
    suspend fun uploadUnsynced()
}

interface HutangRepository {
    suspend fun saveTransactionBatch(models: List<HutangModel>)
    suspend fun uploadUnsynced()
}

interface MopulPrepaidRepository {
    suspend fun saveTransactionBatch(models: List<MopulPrepaidModel>)
    suspend fun uploadUnsynced()
}

interface MopulPostpaidRepository {
    suspend fun saveTransactionBatch(models: List<MopulPostpaidModel>)
    suspend fun uploadUnsynced()
}

/**
 * Declares no members.
 */
interface StockUseRepository

interface AuthRepository

interface DashboardRepository

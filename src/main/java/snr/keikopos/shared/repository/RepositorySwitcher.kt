/*
 * Hands out one repository per data area and decides, from the current operation mode, whether
 * callers reach local or remote data. Every local and remote repository is built lazily, once,
 * from the shared database, HTTP client and base URL. Most local repositories are given their
 * remote counterpart at construction. Getters for transaction-like data return the same local
 * instance each time but first reset its read-from-remote flag from the current mode. The prepaid,
 * postpaid and dashboard getters swap the whole implementation, while auth and users master are
 * always remote and use rootUrl.
 */
package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import snr.keikopos.db.KeikoDatabase

/**
 * The mode starts as STAND_ALONE unless given, and rootUrl falls back to remoteBaseUrl; only the
 * users-master and auth repositories are built with rootUrl.
 */
class RepositorySwitcher(
    private val localDb: KeikoDatabase,
    private val httpClient: HttpClient,
    private val remoteBaseUrl: String,
    private var currentMode: OperationMode = OperationMode.STAND_ALONE,
    private val rootUrl: String = remoteBaseUrl,
) {
    /**
     * Setting the mode only replaces the field; no repository is rebuilt and no flag is touched
     * until the matching getter is read again, so a reference fetched earlier keeps the flag it
     * was last given.
     */
    var mode: OperationMode
        get() = currentMode
        set(value) { currentMode = value }

    // Auxiliary remote repositories
    private val remoteUsersMasterRepository by lazy { RemoteUsersMasterRepository(httpClient, rootUrl, localDb.usersMasterDao()) }
    // Local-first: Barang, Customer, Supplier, Biaya (Master data)
    private val localBarangRepository by lazy { LocalBarangRepository(localDb.barangDao(), localDb.barangMultiPriceDao(), localDb.stockDao(), remoteBarangRepository) }
    /**
     * Each local initializer reads its remote lazy, so the first access to a local repository also
     * constructs its remote partner, even in STAND_ALONE mode.
     */
    private val remoteBarangRepository by lazy { RemoteBarangRepository(httpClient, remoteBaseUrl) }

    /**
     * Same pairing as Barang: the local repository holds the customer DAO plus the remote instance
     * built just below.
     */
    private val localCustomerRepository by lazy { LocalCustomerRepository(localDb.customerDao(), remoteCustomerRepository) }
    private val remoteCustomerRepository by lazy { RemoteCustomerRepository(httpClient, remoteBaseUrl) }

    private val localSupplierRepository by lazy { LocalSupplierRepository(localDb.supplierDao(), remoteSupplierRepository) }
    private val remoteSupplierRepository by lazy { RemoteSupplierRepository(httpClient, remoteBaseUrl) }

    private val localBiayaRepository by lazy { LocalBiayaRepository(localDb.biayaDao(), remoteBiayaRepository) }
    private val remoteBiayaRepository by lazy { RemoteBiayaRepository(httpClient, remoteBaseUrl) }

    private val localJenisRepository by lazy { LocalJenisRepository(localDb.jenisDao(), remoteJenisRepository) }
    private val remoteJenisRepository by lazy { RemoteJenisRepository(httpClient, remoteBaseUrl) }

    private val localLokasiRepository by lazy { LocalLokasiRepository(localDb.lokasiDao(), remoteLokasiRepository) }
    private val remoteLokasiRepository by lazy { RemoteLokasiRepository(httpClient, remoteBaseUrl) }

    private val localEDCRepository by lazy { LocalEDCRepository(localDb.edcDao(), remoteEDCRepository) }
    private val remoteEDCRepository by lazy { RemoteEDCRepository(httpClient, remoteBaseUrl) }

    // User & Perusahaan & Hak Akses
    private val localUserRepository by lazy { LocalUserRepository(localDb.userDao(), remoteUserRepository) }
    private val remoteUserRepository by lazy { RemoteUserRepository(httpClient, remoteBaseUrl) }

    private val localPerusahaanRepository by lazy { LocalPerusahaanRepository(localDb.perusahaanDao(), remotePerusahaanRepository) }
    private val remotePerusahaanRepository by lazy { RemotePerusahaanRepository(httpClient, remoteBaseUrl) }

    private val localHakAksesRepository by lazy { LocalHakAksesRepository(localDb.hakAksesDao(), remoteHakAksesRepository) }
    private val remoteHakAksesRepository by lazy { RemoteHakAksesRepository(httpClient, remoteBaseUrl) }

    // Transaksi Utama (Jual/Beli)
    private val localJualRepository by lazy {
        // Besides the sales DAO, the local sales repository is given the customer and stock DAOs,
        // so sales handling can reach customer and stock tables through the same database.
        LocalJualRepository(
            localDb.jualDao(),
            localDb.customerDao(),
            localDb.stockDao(),
            remoteJualRepository
        )
    }
    private val remoteJualRepository by lazy { RemoteJualRepository(httpClient, remoteBaseUrl) }

    private val localBeliRepository by lazy {
        // The purchase repository receives the most DAOs here: supplier, stock, item and item
        // multi-price in addition to its own and the remote partner.
        LocalBeliRepository(
            localDb.beliDao(),
            localDb.supplierDao(),
            localDb.stockDao(),
            localDb.barangDao(),
            localDb.barangMultiPriceDao(),
            remoteBeliRepository
        )
    }
    private val remoteBeliRepository by lazy { RemoteBeliRepository(httpClient, remoteBaseUrl) }

    // Transaksi Retur
    private val localReturJualRepository by lazy { LocalReturJualRepository(localDb.returJualDao(), localDb.stockDao(), remoteReturJualRepository) }
    private val remoteReturJualRepository by lazy { RemoteReturJualRepository(httpClient, remoteBaseUrl) }

    private val localReturBeliRepository by lazy { LocalReturBeliRepository(localDb.returBeliDao(), localDb.stockDao(), remoteReturBeliRepository) }
    private val remoteReturBeliRepository by lazy { RemoteReturBeliRepository(httpClient, remoteBaseUrl) }

    // Transaksi Terkait Biaya
    private val localBiayaOperasionalRepository by lazy { LocalBiayaOperasionalRepository(localDb.biayaOperasionalDao(), remoteBiayaOperasionalRepository) }
    private val remoteBiayaOperasionalRepository by lazy { RemoteBiayaOperasionalRepository(httpClient, remoteBaseUrl) }

    // Hutang & Piutang
    private val localHutangRepository by lazy { LocalHutangRepository(localDb.hutangDao(), localDb.supplierDao(), localDb.beliDao(), remoteHutangRepository) }
    private val remoteHutangRepository by lazy { RemoteHutangRepository(httpClient, remoteBaseUrl) }

    /**
     * Receivables are given customer and sales DAOs, mirroring payables above, which get supplier
     * and purchase DAOs.
     */
    private val localPiutangRepository by lazy { LocalPiutangRepository(localDb.piutangDao(), localDb.customerDao(), localDb.jualDao(), remotePiutangRepository) }
    private val remotePiutangRepository by lazy { RemotePiutangRepository(httpClient, remoteBaseUrl) }

    // Pulsa (MOPUL)
    private val localMopulPrepaidRepository by lazy { LocalMopulPrepaidRepository(localDb.mopulPrepaidDao(), localDb.moPulPriceListDao(), remoteMopulPrepaidRepository) }
    /**
     * Unlike most remote repositories, this one is returned directly by mopulPrepaidRepository in
     * LAN or cloud mode instead of being reached through its local wrapper.
     */
    private val remoteMopulPrepaidRepository by lazy { RemoteMopulPrepaidRepository(httpClient, remoteBaseUrl) }

    private val localMopulPostpaidRepository by lazy { LocalMopulPostpaidRepository(localDb.mopulPostpaidDao(), localDb.mopulPricelistPostpaidDao(), remoteMopulPostpaidRepository) }
    private val remoteMopulPostpaidRepository by lazy { RemoteMopulPostpaidRepository(httpClient, remoteBaseUrl) }

    // Pergudangan
    private val localStockOpnameRepository by lazy { LocalStockOpnameRepository(localDb.stockOpnameDao(), localDb.stockDao(), remoteStockOpnameRepository) }
    private val remoteStockOpnameRepository by lazy { RemoteStockOpnameRepository(httpClient, remoteBaseUrl) }

    private val localStockUseRepository by lazy { LocalStockUseRepository(localDb.stockUseDao(), remoteStockUseRepository) }
    private val remoteStockUseRepository by lazy { RemoteStockUseRepository(httpClient, remoteBaseUrl) }

    // Stok, User Harian & Perangkat Terikat
    private val localStockRepository by lazy { LocalStockRepository(localDb.stockDao(), remoteStockRepository) }
    private val remoteStockRepository by lazy { RemoteStockRepository(httpClient, remoteBaseUrl) }

    private val localDailyUserRepository by lazy { LocalDailyUserRepository(localDb.dailyUserDao(), remoteDailyUserRepository) }
    private val remoteDailyUserRepository by lazy { RemoteDailyUserRepository(httpClient, remoteBaseUrl) }

    private val localBoundedDeviceRepository by lazy { LocalBoundedDeviceRepository(localDb.boundedDeviceDao(), remoteBoundedDeviceRepository) }
    private val remoteBoundedDeviceRepository by lazy { RemoteBoundedDeviceRepository(httpClient, remoteBaseUrl) }

    // Authentication (Always remote-only)
    private val remoteAuthRepository by lazy { RemoteAuthRepository(httpClient, rootUrl) }

    // Dashboard (Local + Remote)
    private val localDashboardRepository by lazy { LocalDashboardRepository(localDb) }
    /**
     * The local dashboard receives the whole database rather than a DAO, while the remote one is
     * used directly outside STAND_ALONE.
     */
    private val remoteDashboardRepository by lazy { RemoteDashboardRepository(httpClient, remoteBaseUrl) }

    // Sync
    private val _syncRepository by lazy { SyncRepository(localDb) }

    // Getter public
    val hakAksesRepository: HakAksesRepository
        get() = localHakAksesRepository
    /**
     * Always remote whatever the mode; its repository is built with rootUrl and is also given the
     * local users-master DAO.
     */
    val usersMasterRepository: UsersMasterRepository
        get() = remoteUsersMasterRepository
    /**
     * Master-data getters like this one ignore the mode entirely and always return the local
     * repository, which holds its remote partner itself.
     */
    val barangRepository: BarangRepository
        get() = localBarangRepository
    val customerRepository: CustomerRepository
        get() = localCustomerRepository
    val supplierRepository: SupplierRepository
        get() = localSupplierRepository
    val biayaRepository: BiayaRepository
        get() = localBiayaRepository
    val jenisRepository: JenisRepository
        get() = localJenisRepository
    val lokasiRepository: LokasiRepository
        get() = localLokasiRepository
    val eDCRepository: EDCRepository
        get() = localEDCRepository
    val userRepository: UserRepository
        get() = localUserRepository
    val perusahaanRepository: PerusahaanRepository
        get() = localPerusahaanRepository
    val jualRepository: JualRepository
        get() {
            // The flag is recomputed on every read: LOCAL_LAN or CLOUD_VPS gives true, STAND_ALONE
            // gives false. For example, after switching from CLOUD_VPS to STAND_ALONE, the next
            // read sets it false on the single shared instance, which every holder of that object
            // then sees.
            localJualRepository.readFromRemote = currentMode != OperationMode.STAND_ALONE
            return localJualRepository
        }
    val beliRepository: BeliRepository
        get() {
            localBeliRepository.readFromRemote = currentMode != OperationMode.STAND_ALONE
            return localBeliRepository
        }
    val returJualRepository: ReturJualRepository
        get() {
            localReturJualRepository.readFromRemote = currentMode != OperationMode.STAND_ALONE
            return localReturJualRepository
        }
    val returBeliRepository: ReturBeliRepository
        get() {
            localReturBeliRepository.readFromRemote = currentMode != OperationMode.STAND_ALONE
            return localReturBeliRepository
        }
    val biayaOperasionalRepository: BiayaOperasionalRepository
        get() {
            localBiayaOperasionalRepository.readFromRemote = currentMode != OperationMode.STAND_ALONE
            return localBiayaOperasionalRepository
        }
    val hutangRepository: HutangRepository
        get() {
            localHutangRepository.readFromRemote = currentMode != OperationMode.STAND_ALONE
            return localHutangRepository
        }
    val piutangRepository: PiutangRepository
        get() {
            localPiutangRepository.readFromRemote = currentMode != OperationMode.STAND_ALONE
            return localPiutangRepository
        }
    val mopulPrepaidRepository: MopulPrepaidRepository
        get() = when (currentMode) {
            OperationMode.STAND_ALONE -> localMopulPrepaidRepository
            OperationMode.LOCAL_LAN, OperationMode.CLOUD_VPS -> remoteMopulPrepaidRepository
        }
    val mopulPostpaidRepository: MopulPostpaidRepository
        get() = when (currentMode) {
            OperationMode.STAND_ALONE -> localMopulPostpaidRepository
            OperationMode.LOCAL_LAN, OperationMode.CLOUD_VPS -> remoteMopulPostpaidRepository
        }
    val stockOpnameRepository: StockOpnameRepository
        get() {
            // Same rule as the other transaction getters, but this repository exposes a setter
            // method instead of an assignable property.
            localStockOpnameRepository.setReadFromRemote(currentMode != OperationMode.STAND_ALONE)
            return localStockOpnameRepository
        }
    val stockUseRepository: StockUseRepository
        get() {
            // Stock usage follows the same recompute-on-read rule as the sales and purchase
            // getters.
            localStockUseRepository.readFromRemote = currentMode != OperationMode.STAND_ALONE
            return localStockUseRepository
        }
    /**
     * Stock, like bounded devices below, gets no mode flag; the local repository is returned as it
     * stands.
     */
    val stockRepository: StockRepository
        get() = localStockRepository
    val dailyUserRepository: DailyUserRepository
        get() {
            // Daily users use the setter method form, like stock opname, with the same
            // true-outside-STAND_ALONE rule.
            localDailyUserRepository.setReadFromRemote(currentMode != OperationMode.STAND_ALONE)
            return localDailyUserRepository
        }
    val boundedDeviceRepository: BoundedDeviceRepository
        get() = localBoundedDeviceRepository
    /**
     * Auth is remote-only in every mode, so login goes over HTTP to rootUrl even in STAND_ALONE.
     */
    val authRepository: AuthRepository
        get() = remoteAuthRepository
    /**
     * The dashboard is switched by implementation, not by flag: STAND_ALONE reads the local
     * database, the two networked modes use the remote repository.
     */
    val dashboardRepository: DashboardRepository
        get() = when (currentMode) {
            OperationMode.STAND_ALONE -> localDashboardRepository
            OperationMode.LOCAL_LAN, OperationMode.CLOUD_VPS -> remoteDashboardRepository
        }

    // Always return the local implementation, whatever the current mode
    fun getLocalUserRepository(): UserRepository = localUserRepository
    /**
     * For user and access rights these return the same instances as the public getters; for
     * prepaid and postpaid they are the only way to reach the local side outside STAND_ALONE.
     */
    fun getLocalHakAksesRepository(): HakAksesRepository = localHakAksesRepository
    fun getLocalMopulPrepaidRepository(): MopulPrepaidRepository = localMopulPrepaidRepository
    fun getLocalMopulPostpaidRepository(): MopulPostpaidRepository = localMopulPostpaidRepository

    /**
     * The sync repository is built from the local database alone and is not affected by the mode.
     */
    val syncRepository: SyncRepository
        get() = _syncRepository
}

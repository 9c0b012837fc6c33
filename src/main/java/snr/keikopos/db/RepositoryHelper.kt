/*
 * Gives the rest of the program one global handle on the repositories without passing the switcher
 * around. Each property only forwards to the RepositorySwitcher held in switcher, so a repository
 * is looked up again on every read and never cached here. Changing switcher.mode, or assigning a
 * different switcher, changes what the next read returns.
 */
package snr.keikopos.db

import snr.keikopos.shared.repository.*

/**
 * The app-wide entry to the repositories. The start sets switcher once; every property asks it anew, so the
 * repositories follow the current mode. The two Mopul ones give the local repositories in every mode, so that
 * SyncRepository's upload sends their pending rows.
 */
object RepositoryHelper {
    // Because this is lateinit, reading any property below before the start assigns it throws
    // UninitializedPropertyAccessException. main sets it straight after building the switcher.
    lateinit var switcher: RepositorySwitcher

    val barangRepository: BarangRepository get() = switcher.barangRepository
    val stockRepository: StockRepository get() = switcher.stockRepository
    val customerRepository: CustomerRepository get() = switcher.customerRepository
    val supplierRepository: SupplierRepository get() = switcher.supplierRepository
    val biayaRepository: BiayaRepository get() = switcher.biayaRepository
    val jenisRepository: JenisRepository get() = switcher.jenisRepository
    val lokasiRepository: LokasiRepository get() = switcher.lokasiRepository
    // The property has the same name as its type, EDCRepository, and it reads the switcher member
    // spelled eDCRepository.
    val EDCRepository: EDCRepository get() = switcher.eDCRepository
    val userRepository: UserRepository get() = switcher.userRepository
    val usersMasterRepository: UsersMasterRepository get() = switcher.usersMasterRepository
    val hakAksesRepository: HakAksesRepository get() = switcher.hakAksesRepository
    val perusahaanRepository: PerusahaanRepository get() = switcher.perusahaanRepository
    val boundedDeviceRepository: BoundedDeviceRepository get() = switcher.boundedDeviceRepository
    val jualRepository: JualRepository get() = switcher.jualRepository
    val beliRepository: BeliRepository get() = switcher.beliRepository
    val returJualRepository: ReturJualRepository get() = switcher.returJualRepository
    val returBeliRepository: ReturBeliRepository get() = switcher.returBeliRepository
    val biayaOperasionalRepository: BiayaOperasionalRepository get() = switcher.biayaOperasionalRepository
    val hutangRepository: HutangRepository get() = switcher.hutangRepository
    val piutangRepository: PiutangRepository get() = switcher.piutangRepository
    val stockOpnameRepository: StockOpnameRepository get() = switcher.stockOpnameRepository
    // This goes through getLocalMopulPrepaidRepository rather than a mode-dependent property, and
    // the next line does the same for postpaid.
    val mopulPrepaidRepository: MopulPrepaidRepository get() = switcher.getLocalMopulPrepaidRepository()
    val mopulPostpaidRepository: MopulPostpaidRepository get() = switcher.getLocalMopulPostpaidRepository()
}

/*
 * Gathers unsynced local records into one list of transaction summaries and runs the upload and
 * download sync passes. getAllUnsyncedTransactions reads ten DAOs from KeikoDatabase and maps each
 * unsynced row into a STAND_ALONETransaction. The two Flow builders call it on a fixed interval.
 * The sync methods call per-entity repositories reached through RepositoryHelper in a fixed order.
 * Each sync method returns at once when RepositoryHelper.switcher.mode is
 * OperationMode.STAND_ALONE, so calling one directly is also a no-op in that mode.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.STAND_ALONETransaction

/**
 * Holds no state of its own besides db; every sync call reads RepositoryHelper's shared
 * repositories and the switcher's current mode at the moment it is called.
 */
class SyncRepository(private val db: KeikoDatabase) {

    /**
     * Cold flow: each collector runs its own loop. It emits the count at once and then again every
     * 5000 ms until the collector is cancelled. An exception from a DAO read ends the flow.
     */
    fun getUnsyncedCountFlow(): Flow<Int> = flow {
        while (true) {
            val all = getAllUnsyncedTransactions()
            emit(all.size)
            delay(5000)
        }
    }

    /**
     * Builds the list in a fixed order: Penjualan, Pembelian, Retur Jual, Retur Beli, Biaya
     * Operasional, Pembayaran Hutang, Penerimaan Piutang, Stock Opname, PPOB Prabayar, then PPOB
     * Pascabayar. For example, 2 unsynced jual rows and 1 beli row give a list of size 3 whose
     * first two entries have jenis "Penjualan". Every entry gets date null, pengguna "local",
     * status "Pending" and synced 0. A null tanggal becomes "". With no unsynced rows, the result
     * is empty.
     */
    suspend fun getAllUnsyncedTransactions(): List<STAND_ALONETransaction> {
        val transactions = mutableListOf<STAND_ALONETransaction>()

        // Collect from each module
        db.jualDao().selectUnsynced().forEach { jual ->
            transactions.add(STAND_ALONETransaction(
                id = jual.id,
                date = null,
                pengguna = "local",
                jenis = "Penjualan",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = jual.id,
                tanggal = jual.tanggal ?: ""
            ))
        }

        // As in the other mapping blocks, the row's id fills both id and mongo_id.
        db.beliDao().selectUnsynced().forEach { beli ->
            transactions.add(STAND_ALONETransaction(
                id = beli.id,
                date = null,
                pengguna = "local",
                jenis = "Pembelian",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = beli.id,
                tanggal = beli.tanggal ?: ""
            ))
        }

        db.returJualDao().selectUnsynced().forEach { retur ->
            transactions.add(STAND_ALONETransaction(
                id = retur.id,
                date = null,
                pengguna = "local",
                jenis = "Retur Jual",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = retur.id,
                tanggal = retur.tanggal ?: ""
            ))
        }

        db.returBeliDao().selectUnsynced().forEach { retur ->
            transactions.add(STAND_ALONETransaction(
                id = retur.id,
                date = null,
                pengguna = "local",
                jenis = "Retur Beli",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = retur.id,
                tanggal = retur.tanggal ?: ""
            ))
        }

        db.biayaOperasionalDao().selectUnsynced().forEach { biaya ->
            transactions.add(STAND_ALONETransaction(
                id = biaya.id,
                date = null,
                pengguna = "local",
                jenis = "Biaya Operasional",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = biaya.id,
                tanggal = biaya.tanggal ?: ""
            ))
        }

        db.hutangDao().selectUnsynced().forEach { hutang ->
            transactions.add(STAND_ALONETransaction(
                id = hutang.id,
                date = null,
                pengguna = "local",
                jenis = "Pembayaran Hutang",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = hutang.id,
                tanggal = hutang.tanggal ?: ""
            ))
        }

        db.piutangDao().selectUnsynced().forEach { piutang ->
            transactions.add(STAND_ALONETransaction(
                id = piutang.id,
                date = null,
                pengguna = "local",
                jenis = "Penerimaan Piutang",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = piutang.id,
                tanggal = piutang.tanggal ?: ""
            ))
        }

        db.stockOpnameDao().selectUnsynced().forEach { opname ->
            transactions.add(STAND_ALONETransaction(
                id = opname.id,
                date = null,
                pengguna = "local",
                jenis = "Stock Opname",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = opname.id,
                tanggal = opname.tanggal ?: ""
            ))
        }

        // Prepaid rows take their date from tgl_trx rather than tanggal.
        db.mopulPrepaidDao().selectUnsynced().forEach { prepaid ->
            transactions.add(STAND_ALONETransaction(
                id = prepaid.id,
                date = null,
                pengguna = "local",
                jenis = "PPOB Prabayar",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = prepaid.id,
                tanggal = prepaid.tgl_trx ?: ""
            ))
        }

        // Postpaid rows take their date from tgl_bayar.
        db.mopulPostpaidDao().selectUnsynced().forEach { postpaid ->
            transactions.add(STAND_ALONETransaction(
                id = postpaid.id,
                date = null,
                pengguna = "local",
                jenis = "PPOB Pascabayar",
                keterangan = "",
                status = "Pending",
                synced = 0,
                mongo_id = postpaid.id,
                tanggal = postpaid.tgl_bayar ?: ""
            ))
        }

        // Ids come from separate tables and are not deduplicated, so two entries of different
        // jenis may share an id.
        return transactions
    }

    /**
     * Like getUnsyncedCountFlow, this never completes on its own. It re-queries all ten DAOs on
     * every 5000 ms tick and emits a fresh list each time.
     */
    fun getAllUnsyncedTransactionsFlow(): Flow<List<STAND_ALONETransaction>> = flow {
        while (true) {
            emit(getAllUnsyncedTransactions())
            delay(5000)
        }
    }

    /**
     * Uploads run before downloads. Since there is no try/catch, an exception during upload skips
     * downloadAllDeltas entirely.
     */
    suspend fun syncAll() {
        if (RepositoryHelper.switcher.mode == OperationMode.STAND_ALONE) return

        uploadAllUnsynced()
        downloadAllDeltas()
    }

    /**
     * Master data repositories upload first, then the ten transaction repositories. The calls run
     * sequentially, so a thrown exception stops every later upload in the list.
     */
    suspend fun uploadAllUnsynced() {
        if (RepositoryHelper.switcher.mode == OperationMode.STAND_ALONE) return

        // Master data
        RepositoryHelper.barangRepository.uploadUnsynced()
        RepositoryHelper.customerRepository.uploadUnsynced()
        RepositoryHelper.supplierRepository.uploadUnsynced()
        RepositoryHelper.userRepository.uploadUnsynced()
        RepositoryHelper.EDCRepository.uploadUnsynced()
        RepositoryHelper.lokasiRepository.uploadUnsynced()
        RepositoryHelper.biayaRepository.uploadUnsynced()
        RepositoryHelper.jenisRepository.uploadUnsynced()
        RepositoryHelper.hakAksesRepository.uploadUnsynced()
        RepositoryHelper.perusahaanRepository.uploadUnsynced()
        RepositoryHelper.boundedDeviceRepository.uploadUnsynced()

        // Transactions
        RepositoryHelper.jualRepository.uploadUnsynced()
        RepositoryHelper.beliRepository.uploadUnsynced()
        RepositoryHelper.returJualRepository.uploadUnsynced()
        RepositoryHelper.returBeliRepository.uploadUnsynced()
        RepositoryHelper.biayaOperasionalRepository.uploadUnsynced()
        RepositoryHelper.hutangRepository.uploadUnsynced()
        RepositoryHelper.piutangRepository.uploadUnsynced()
        RepositoryHelper.stockOpnameRepository.uploadUnsynced()
        RepositoryHelper.mopulPrepaidRepository.uploadUnsynced()
        RepositoryHelper.mopulPostpaidRepository.uploadUnsynced()
    }

    /**
     * Reaches repositories through the switcher object rather than through RepositoryHelper's
     * direct properties. It forces full downloads in the order users, barang, stocks, then the
     * remaining master data.
     */
    suspend fun forceDownloadAllMasterData() {
        if (RepositoryHelper.switcher.mode == OperationMode.STAND_ALONE) return

        val switcher = RepositoryHelper.switcher

        // 1. Users
        switcher.userRepository.forceDownloadAll()

        // 2. Barang
        switcher.barangRepository.forceDownloadAll()

        // 3. Stocks
        switcher.stockRepository.forceDownloadAll()

        // 4. Master Data
        switcher.customerRepository.forceDownloadAll()
        switcher.supplierRepository.forceDownloadAll()
        switcher.biayaRepository.forceDownloadAll()
        switcher.jenisRepository.forceDownloadAll()
        switcher.lokasiRepository.forceDownloadAll()
        switcher.eDCRepository.forceDownloadAll()
        switcher.hakAksesRepository.forceDownloadAll()
        switcher.perusahaanRepository.forceDownloadAll()
        // The usersMaster step that follows uses downloadDelta, not forceDownloadAll, so it
        // fetches only changes.
        switcher.boundedDeviceRepository.forceDownloadAll()

        // 5. Users Master
        switcher.usersMasterRepository.downloadDelta()
    }

    /**
     * Pulls deltas for master data and stock only; no transaction repository is downloaded here.
     * As elsewhere, calls run one after another and stop at the first exception.
     */
    suspend fun downloadAllDeltas() {
        if (RepositoryHelper.switcher.mode == OperationMode.STAND_ALONE) return

        RepositoryHelper.barangRepository.downloadDelta()
        RepositoryHelper.stockRepository.downloadDelta()
        RepositoryHelper.customerRepository.downloadDelta()
        RepositoryHelper.supplierRepository.downloadDelta()
        RepositoryHelper.biayaRepository.downloadDelta()
        RepositoryHelper.jenisRepository.downloadDelta()
        RepositoryHelper.lokasiRepository.downloadDelta()
        RepositoryHelper.EDCRepository.downloadDelta()
        RepositoryHelper.userRepository.downloadDelta()
        RepositoryHelper.usersMasterRepository.downloadDelta()
        RepositoryHelper.hakAksesRepository.downloadDelta()
        RepositoryHelper.boundedDeviceRepository.downloadDelta()
        // Unlike the lines above, perusahaan is reached through the switcher instead of a direct
        // RepositoryHelper property.
        RepositoryHelper.switcher.perusahaanRepository.downloadDelta()
    }
}

/*
 * Local repositories for sales, purchases, returns, expenses, payables, Mopul payments and stock
 * use, each writing to its own DAO. Unlike LocalPiutangRepository, a save here only upserts the
 * row and makes no remote call. Each upload has the same shape: select the table's unsynced rows,
 * map them to models for the remote's saveTransactionBatch, and set each row's flag to 1 through
 * the marker callback. A missing remoteSource makes uploadUnsynced return at once.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.*
import snr.keikopos.models.*

// Transactions are written locally and reach the server through uploadUnsynced. readFromRemote is set by
// RepositorySwitcher from the mode.

class LocalJualRepository(
    private val jualDao: JualDao,
    private val customerDao: CustomerDao,
    private val stockDao: StockDao,
    private val remoteSource: JualRepository? = null,
) : JualRepository {
    var readFromRemote = false

    override suspend fun saveTransactionBatch(models: List<JualHeadModel>) {
        // isSynced is stored as the caller gave it and is not reset to 0 here, so the caller's
        // value decides whether the row counts as unsynced.
        models.forEach { jualDao.upsert(it.toEntity()) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        // Models are rebuilt from the entities, so serverId, which JualHeadModel lacks, is not
        // sent.
        uploadInBatches("Jual", jualDao.selectUnsynced(), { chunk -> remote.saveTransactionBatch(chunk.map { it.toModel() }) }) {
            jualDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

class LocalBeliRepository(
    private val beliDao: BeliDao,
    private val supplierDao: SupplierDao,
    private val stockDao: StockDao,
    private val barangDao: BarangDao,
    private val barangMultiPriceDao: BarangMultiPriceDao,
    private val remoteSource: BeliRepository? = null,
) : BeliRepository {
    var readFromRemote = false

    override suspend fun saveTransactionBatch(models: List<BeliHeadModel>) {
        // Only the BeliHead row is written; this method makes no change through the stock, barang
        // or supplier DAOs.
        models.forEach { beliDao.upsert(it.toEntity()) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        // Chunk size and the timing of sending and marking belong to uploadInBatches, the same
        // helper the master repositories use.
        uploadInBatches("Beli", beliDao.selectUnsynced(), { chunk -> remote.saveTransactionBatch(chunk.map { it.toModel() }) }) {
            beliDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

class LocalReturJualRepository(
    private val returJualDao: ReturJualDao,
    private val stockDao: StockDao,
    private val remoteSource: ReturJualRepository? = null,
) : ReturJualRepository {
    var readFromRemote = false

    override suspend fun saveTransactionBatch(models: List<ReturJualModel>) {
        models.forEach { returJualDao.upsert(it.toEntity()) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        // ReturJual chunks carry only total and tunai per row, as ReturJualModel has no nonTunai.
        uploadInBatches("ReturJual", returJualDao.selectUnsynced(), { chunk -> remote.saveTransactionBatch(chunk.map { it.toModel() }) }) {
            returJualDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

class LocalReturBeliRepository(
    private val returBeliDao: ReturBeliDao,
    private val stockDao: StockDao,
    private val remoteSource: ReturBeliRepository? = null,
) : ReturBeliRepository {
    var readFromRemote = false

    override suspend fun saveTransactionBatch(models: List<ReturBeliModel>) {
        models.forEach { returBeliDao.upsert(it.toEntity()) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        uploadInBatches("ReturBeli", returBeliDao.selectUnsynced(), { chunk -> remote.saveTransactionBatch(chunk.map { it.toModel() }) }) {
            returBeliDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

class LocalBiayaOperasionalRepository(
    private val biayaOperasionalDao: BiayaOperasionalDao,
    private val remoteSource: BiayaOperasionalRepository? = null,
) : BiayaOperasionalRepository {
    var readFromRemote = false

    override suspend fun saveTransactionBatch(models: List<BiayaOperasionalModel>) {
        models.forEach { biayaOperasionalDao.upsert(it.toEntity()) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        uploadInBatches("BiayaOperasional", biayaOperasionalDao.selectUnsynced(), { chunk -> remote.saveTransactionBatch(chunk.map { it.toModel() }) }) {
            biayaOperasionalDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

class LocalHutangRepository(
    private val hutangDao: HutangDao,
    private val supplierDao: SupplierDao,
    private val beliDao: BeliDao,
    private val remoteSource: HutangRepository? = null,
) : HutangRepository {
    var readFromRemote = false

    override suspend fun saveTransactionBatch(models: List<HutangModel>) {
        models.forEach { hutangDao.upsert(it.toEntity()) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        uploadInBatches("Hutang", hutangDao.selectUnsynced(), { chunk -> remote.saveTransactionBatch(chunk.map { it.toModel() }) }) {
            hutangDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

/**
 * The Mopul repositories have no readFromRemote flag, and their models hold only id, date and
 * isSynced.
 */
class LocalMopulPrepaidRepository(
    private val mopulPrepaidDao: MopulPrepaidDao,
    private val moPulPriceListDao: MoPulPriceListDao,
    private val remoteSource: MopulPrepaidRepository? = null,
) : MopulPrepaidRepository {
    override suspend fun saveTransactionBatch(models: List<MopulPrepaidModel>) {
        models.forEach { mopulPrepaidDao.upsert(it.toEntity()) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        uploadInBatches("MopulPrepaid", mopulPrepaidDao.selectUnsynced(), { chunk -> remote.saveTransactionBatch(chunk.map { it.toModel() }) }) {
            mopulPrepaidDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

class LocalMopulPostpaidRepository(
    private val mopulPostpaidDao: MopulPostpaidDao,
    private val mopulPricelistPostpaidDao: MopulPricelistPostpaidDao,
    private val remoteSource: MopulPostpaidRepository? = null,
) : MopulPostpaidRepository {
    override suspend fun saveTransactionBatch(models: List<MopulPostpaidModel>) {
        models.forEach { mopulPostpaidDao.upsert(it.toEntity()) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        uploadInBatches("MopulPostpaid", mopulPostpaidDao.selectUnsynced(), { chunk -> remote.saveTransactionBatch(chunk.map { it.toModel() }) }) {
            mopulPostpaidDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

class LocalStockUseRepository(
    private val stockUseDao: StockUseDao,
    private val remoteSource: StockUseRepository? = null,
) : StockUseRepository {
    /**
     * Declares only the mode flag and overrides no save or upload method in its body.
     */
    var readFromRemote = false
}

/**
 * Takes the whole KeikoDatabase rather than separate DAOs and has no class body.
 */
class LocalDashboardRepository(private val localDb: KeikoDatabase) : DashboardRepository

/*
 * Keeps Barang, Supplier and Biaya master data in Room and, when a remote repository is given,
 * syncs it through version-based pulls and batched pushes. A download asks the remote for rows
 * after a rowVersion and upserts them with the sync flag set to 1. An upload hands the DAO's
 * unsynced rows to uploadInBatches, together with a chunk sender and a per-row marker that sets
 * the flag to 1. Without a remoteSource, the three sync methods return at once.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.BarangMultiPriceDao
import snr.keikopos.db.dao.BiayaDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.SupplierDao
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

class LocalBarangRepository(
    private val barangDao: BarangDao,
    private val barangMultiPriceDao: BarangMultiPriceDao,
    private val stockDao: StockDao,
    private val remoteSource: BarangRepository? = null
) : BarangRepository {

    /**
     * Answers the same after-version query that download sends to the remote, so one of these
     * repositories can serve as another's remoteSource.
     */
    override suspend fun getBarangAfter(version: Long): List<BarangModel> =
        barangDao.selectAfter(version).map { it.toModel() }

    override suspend fun saveBarangBatch(list: List<BarangModel>) {
        // Stores each model's syncStatus as given, unlike download, which forces 1; an empty list
        // writes nothing.
        list.forEach { barangDao.upsert(it.toEntity()) }
    }

    // forcedVersion replaces the local maximum; Force Download All uses 0. Rows from the server are stored as synced.
    private suspend fun download(remote: BarangRepository, forcedVersion: Long?) =
        downloadAfter("Barang", forcedVersion ?: barangDao.getMaxRowVersion() ?: 0L, remote::getBarangAfter) {
            // 1 is the same value uploadUnsynced writes after sending, so a downloaded row is not
            // treated as a local change to push back.
            barangDao.upsert(it.toEntity().copy(syncStatus = 1))
        }

    override suspend fun downloadDelta() {
        // With a local maximum rowVersion of 120, this pulls rows after 120. On an empty table
        // getMaxRowVersion yields null, and the pull starts at 0 as forceDownloadAll's does.
        remoteSource?.let { download(it, null) }
    }

    override suspend fun forceDownloadAll() {
        // Every row the server returns is upserted by id with syncStatus 1, including rows that
        // already exist locally.
        remoteSource?.let { download(it, 0L) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        uploadInBatches("Barang", barangDao.selectUnsynced(), { chunk -> remote.saveBarangBatch(chunk.map { it.toModel() }) }) {
            // Status 1 is written per row only through this callback, not by uploadUnsynced
            // itself, so a row never passed to it stays unsynced for the next run.
            barangDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

class LocalSupplierRepository(
    private val supplierDao: SupplierDao,
    private val remoteSource: SupplierRepository? = null
) : SupplierRepository {

    override suspend fun getSupplierAfter(version: Long): List<SupplierModel> =
        supplierDao.selectAfter(version).map { it.toModel() }

    override suspend fun saveSupplierBatch(list: List<SupplierModel>) {
        list.forEach { supplierDao.upsert(it.toEntity()) }
    }

    private suspend fun download(remote: SupplierRepository, forcedVersion: Long?) =
        downloadAfter("Supplier", forcedVersion ?: supplierDao.getMaxRowVersion() ?: 0L, remote::getSupplierAfter) {
            // Supplier's flag is isSynced, so download sets that field to 1 rather than
            // syncStatus.
            supplierDao.upsert(it.toEntity().copy(isSynced = 1))
        }

    override suspend fun downloadDelta() {
        remoteSource?.let { download(it, null) }
    }

    override suspend fun forceDownloadAll() {
        remoteSource?.let { download(it, 0L) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        uploadInBatches("Supplier", supplierDao.selectUnsynced(), { chunk -> remote.saveSupplierBatch(chunk.map { it.toModel() }) }) {
            supplierDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

class LocalBiayaRepository(
    private val biayaDao: BiayaDao,
    private val remoteSource: BiayaRepository? = null
) : BiayaRepository {

    override suspend fun getBiayaAfter(version: Long): List<BiayaModel> =
        biayaDao.selectAfter(version).map { it.toModel() }

    override suspend fun saveBiayaBatch(list: List<BiayaModel>) {
        list.forEach { biayaDao.upsert(it.toEntity()) }
    }

    private suspend fun download(remote: BiayaRepository, forcedVersion: Long?) =
        downloadAfter("Biaya", forcedVersion ?: biayaDao.getMaxRowVersion() ?: 0L, remote::getBiayaAfter) {
            biayaDao.upsert(it.toEntity().copy(syncStatus = 1))
        }

    override suspend fun downloadDelta() {
        remoteSource?.let { download(it, null) }
    }

    override suspend fun forceDownloadAll() {
        remoteSource?.let { download(it, 0L) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        uploadInBatches("Biaya", biayaDao.selectUnsynced(), { chunk -> remote.saveBiayaBatch(chunk.map { it.toModel() }) }) {
            biayaDao.updateSyncStatus(it.id, 1, null)
        }
    }
}

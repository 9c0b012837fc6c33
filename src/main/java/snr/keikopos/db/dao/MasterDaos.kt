/*
 * Room DAOs for the master tables. Most of them follow one pattern: upsert by id, list queries
 * that hide soft-deleted rows, selectAfter with getMaxRowVersion for version-based deltas, and
 * selectUnsynced with updateSyncStatus for upload. The unsynced flag differs by table: Customer
 * and Supplier use isSynced, Users keeps syncedAt instead of serverId, and the other sync-capable
 * tables use syncStatus. Queries returning Flow emit again whenever their table changes, while
 * suspend queries read once.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.entities.*

@Dao
interface CustomerDao {
    // On an existing id, every column is replaced from the entity, including rowVersion, isDeleted
    // and isSynced. A row rebuilt with default values therefore resets these to 0.
    @Upsert
    suspend fun upsert(entity: CustomerEntity)

    // Finds the row by primary key even when isDeleted is 1, unlike the list queries.
    @Query("SELECT * FROM Customer WHERE id = :id")
    suspend fun selectById(id: String): CustomerEntity?

    @Query("SELECT * FROM Customer WHERE isDeleted = 0 ORDER BY kode")
    fun selectAll(): Flow<List<CustomerEntity>>

    // Uses the same WHERE and ORDER BY as selectAll but returns a single snapshot instead of a
    // Flow.
    @Query("SELECT * FROM Customer WHERE isDeleted = 0 ORDER BY kode")
    suspend fun selectAllList(): List<CustomerEntity>

    // offset counts rows to skip, not pages. For example, limit 20 with offset 40 returns the
    // third page of 20 live customers in kode order.
    @Query("SELECT * FROM Customer WHERE isDeleted = 0 ORDER BY kode LIMIT :limit OFFSET :offset")
    suspend fun selectPaged(limit: Long, offset: Long): List<CustomerEntity>

    /** Matches kode or nama as a substring; keep the WHERE identical to selectFilteredCount. */
    @Query(
        """SELECT * FROM Customer WHERE isDeleted = 0 AND (kode LIKE '%' || :query || '%' OR nama LIKE '%' || :query || '%')
        ORDER BY kode LIMIT :limit OFFSET :offset"""
    )
    // query is concatenated into both LIKE patterns. An empty string gives '%%', which matches
    // every live row, and % or _ typed by a user act as wildcards. SQLite LIKE ignores ASCII case
    // by default.
    suspend fun selectFilteredPaged(query: String, limit: Long, offset: Long): List<CustomerEntity>

    // This count pairs with selectFilteredPaged to size the paging. For example, 45 matches with
    // limit 20 give pages of 20, 20 and 5 rows, at offsets 0, 20 and 40.
    @Query("SELECT COUNT(*) FROM Customer WHERE isDeleted = 0 AND (kode LIKE '%' || :query || '%' OR nama LIKE '%' || :query || '%')")
    suspend fun selectFilteredCount(query: String): Long

    // No unique index on kode is declared, so if several live rows share a kode, Room returns the
    // first row the query yields.
    @Query("SELECT * FROM Customer WHERE kode = :kode AND isDeleted = 0")
    suspend fun selectByKode(kode: String): CustomerEntity?

    /** Deleted rows too, so that deletes travel with the delta. */
    @Query("SELECT * FROM Customer WHERE rowVersion > :version")
    suspend fun selectAfter(version: Long): List<CustomerEntity>

    // SQL MAX over an empty table returns NULL, so an empty Customer table gives null here rather
    // than 0.
    @Query("SELECT MAX(rowVersion) FROM Customer")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM Customer WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<CustomerEntity>

    // Marks only the row with this id. isSynced goes back as the value given, and serverId may be
    // set to null.
    @Query("UPDATE Customer SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

/**
 * Declares no read by id and no list query, only what the version delta and upload need.
 */
@Dao
interface SupplierDao {
    @Upsert
    suspend fun upsert(entity: SupplierEntity)

    /**
     * Has no isDeleted filter, so soft-deleted suppliers are included in the delta.
     */
    @Query("SELECT * FROM Supplier WHERE rowVersion > :version")
    suspend fun selectAfter(version: Long): List<SupplierEntity>

    @Query("SELECT MAX(rowVersion) FROM Supplier")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM Supplier WHERE isSynced = 0")
    suspend fun selectUnsynced(): List<SupplierEntity>

    @Query("UPDATE Supplier SET isSynced = :isSynced, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, isSynced: Int, serverId: String?)
}

/**
 * Barang tracks uploads in syncStatus, not isSynced as Customer and Supplier do.
 */
@Dao
interface BarangDao {
    @Upsert
    suspend fun upsert(entity: BarangEntity)

    /**
     * Returns rows with a rowVersion strictly greater than the given one. Passing the result of
     * getMaxRowVersion therefore returns nothing until a newer version is written.
     */
    @Query("SELECT * FROM Barang WHERE rowVersion > :version")
    suspend fun selectAfter(version: Long): List<BarangEntity>

    @Query("SELECT MAX(rowVersion) FROM Barang")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM Barang WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<BarangEntity>

    @Query("UPDATE Barang SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, serverId: String?)
}

@Dao
interface BarangMultiPriceDao

@Dao
interface BiayaDao {
    @Upsert
    suspend fun upsert(entity: BiayaEntity)

    /**
     * Has no isDeleted filter, like the other selectAfter queries, so deletes travel with the
     * delta.
     */
    @Query("SELECT * FROM Biaya WHERE rowVersion > :version")
    suspend fun selectAfter(version: Long): List<BiayaEntity>

    @Query("SELECT MAX(rowVersion) FROM Biaya")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM Biaya WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<BiayaEntity>

    @Query("UPDATE Biaya SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, serverId: String?)
}

/**
 * Jenis lists are ordered by nama, not by kode as Customer is.
 */
@Dao
interface JenisDao {
    @Upsert
    suspend fun upsert(entity: JenisEntity)

    /**
     * Looks up by primary key and ignores isDeleted.
     */
    @Query("SELECT * FROM Jenis WHERE id = :id")
    suspend fun selectById(id: String): JenisEntity?

    @Query("SELECT * FROM Jenis WHERE isDeleted = 0 ORDER BY nama")
    fun selectAll(): Flow<List<JenisEntity>>

    @Query("SELECT * FROM Jenis WHERE isDeleted = 0 ORDER BY nama")
    suspend fun selectAllList(): List<JenisEntity>

    /**
     * Includes soft-deleted rows, so a delete reaches readers of the delta.
     */
    @Query("SELECT * FROM Jenis WHERE rowVersion > :version")
    suspend fun selectAfter(version: Long): List<JenisEntity>

    @Query("SELECT MAX(rowVersion) FROM Jenis")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM Jenis WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<JenisEntity>

    @Query("UPDATE Jenis SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, serverId: String?)
}

/**
 * Follows the same shape as JenisDao, over the Lokasi table.
 */
@Dao
interface LokasiDao {
    @Upsert
    suspend fun upsert(entity: LokasiEntity)

    @Query("SELECT * FROM Lokasi WHERE id = :id")
    suspend fun selectById(id: String): LokasiEntity?

    @Query("SELECT * FROM Lokasi WHERE isDeleted = 0 ORDER BY nama")
    fun selectAll(): Flow<List<LokasiEntity>>

    /**
     * Reads live rows ordered by nama, once instead of as a Flow.
     */
    @Query("SELECT * FROM Lokasi WHERE isDeleted = 0 ORDER BY nama")
    suspend fun selectAllList(): List<LokasiEntity>

    @Query("SELECT * FROM Lokasi WHERE rowVersion > :version")
    suspend fun selectAfter(version: Long): List<LokasiEntity>

    /**
     * Returns null when Lokasi is empty.
     */
    @Query("SELECT MAX(rowVersion) FROM Lokasi")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM Lokasi WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<LokasiEntity>

    @Query("UPDATE Lokasi SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, serverId: String?)
}

/**
 * EDC marks soft deletes in a column named deleted, not isDeleted, and orders its lists by bank.
 */
@Dao
interface EDCDao {
    @Upsert
    suspend fun upsert(entity: EDCEntity)

    @Query("SELECT * FROM EDC WHERE id = :id")
    suspend fun selectById(id: String): EDCEntity?

    @Query("SELECT * FROM EDC WHERE deleted = 0 ORDER BY bank")
    fun selectAll(): Flow<List<EDCEntity>>

    @Query("SELECT * FROM EDC WHERE deleted = 0 ORDER BY bank")
    suspend fun selectAllList(): List<EDCEntity>

    /**
     * Has no filter on deleted, so removed EDC rows are sent with the delta as well.
     */
    @Query("SELECT * FROM EDC WHERE rowVersion > :version")
    suspend fun selectAfter(version: Long): List<EDCEntity>

    @Query("SELECT MAX(rowVersion) FROM EDC")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM EDC WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<EDCEntity>

    @Query("UPDATE EDC SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, serverId: String?)
}

/**
 * UserDao has only the list form of upsert. syncUsersWithTriggers writes users through it, as a
 * single transaction.
 */
@Dao
interface UserDao {
    /** A list is written in one transaction. */
    @Upsert
    suspend fun upsertAll(entities: List<UserEntity>)

    /**
     * Looks up by the primary key id. userId is a separate column, which getUserByUserId reads.
     */
    @Query("SELECT * FROM Users WHERE id = :id")
    suspend fun selectById(id: String): UserEntity?

    @Query("SELECT * FROM Users WHERE isDeleted = 0 ORDER BY userName")
    suspend fun getAllUsers(): List<UserEntity>

    /**
     * Requires both isActive 1 and isDeleted 0, so a deactivated user is left out even though the
     * row is still live.
     */
    @Query("SELECT * FROM Users WHERE isDeleted = 0 AND isActive = 1 ORDER BY userName")
    suspend fun getActiveUsers(): List<UserEntity>

    /**
     * If several live rows share a userId, Room returns the first one the query yields.
     */
    @Query("SELECT * FROM Users WHERE userId = :userId AND isDeleted = 0")
    suspend fun getUserByUserId(userId: String): UserEntity?

    @Query("SELECT * FROM Users WHERE userName = :userName AND password = :password AND isActive = 1 AND isDeleted = 0")
    suspend fun validateUser(userName: String, password: String): UserEntity?

    @Query("SELECT MAX(rowVersion) FROM Users")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM Users WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<UserEntity>

    /**
     * Users stores syncedAt together with the status, and has no serverId column.
     */
    @Query("UPDATE Users SET syncStatus = :syncStatus, syncedAt = :syncedAt WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, syncedAt: String?)
}

/**
 * HakAkses rows are ordered and looked up by level.
 */
@Dao
interface HakAksesDao {
    @Upsert
    suspend fun upsert(entity: HakAksesEntity)

    @Query("SELECT * FROM HakAkses WHERE id = :id")
    suspend fun selectById(id: String): HakAksesEntity?

    @Query("SELECT * FROM HakAkses WHERE isDeleted = 0 ORDER BY level")
    suspend fun getAllHakAkses(): List<HakAksesEntity>

    /**
     * Only a live row matches. With duplicate levels, Room returns the first row the query yields.
     */
    @Query("SELECT * FROM HakAkses WHERE level = :level AND isDeleted = 0")
    suspend fun getHakAksesByLevel(level: String): HakAksesEntity?

    @Query("SELECT MAX(rowVersion) FROM HakAkses")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM HakAkses WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<HakAksesEntity>

    @Query("UPDATE HakAkses SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, serverId: String?)
}

/**
 * Perusahaan has no isDeleted column, so every row counts as live.
 */
@Dao
interface PerusahaanDao {
    @Upsert
    suspend fun upsert(entity: PerusahaanEntity)

    /**
     * Returns null on an empty table. The query has no ORDER BY, so it does not decide which row
     * comes back when there are several.
     */
    @Query("SELECT * FROM Perusahaan LIMIT 1")
    suspend fun getPerusahaan(): PerusahaanEntity?

    @Query("DELETE FROM Perusahaan")
    suspend fun deleteAll()

    @Query("SELECT MAX(rowVersion) FROM Perusahaan")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM Perusahaan WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<PerusahaanEntity>

    @Query("UPDATE Perusahaan SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, serverId: String?)
}

/**
 * BoundedDevice rows are found by deviceId rather than by the primary key id, and can be cleared
 * in one call.
 */
@Dao
interface BoundedDeviceDao {
    @Upsert
    suspend fun upsert(entity: BoundedDeviceEntity)

    /**
     * No unique index on deviceId is declared, so duplicates yield the first row the query
     * returns.
     */
    @Query("SELECT * FROM BoundedDevice WHERE deviceId = :deviceId")
    suspend fun selectByDeviceId(deviceId: String): BoundedDeviceEntity?

    @Query("SELECT * FROM BoundedDevice")
    suspend fun selectAll(): List<BoundedDeviceEntity>

    /**
     * Removes every row, including rows with syncStatus 0 that have not yet been uploaded.
     */
    @Query("DELETE FROM BoundedDevice")
    suspend fun deleteAll()

    @Query("SELECT MAX(rowVersion) FROM BoundedDevice")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM BoundedDevice WHERE syncStatus = 0")
    suspend fun selectUnsynced(): List<BoundedDeviceEntity>

    @Query("UPDATE BoundedDevice SET syncStatus = :syncStatus, serverId = :serverId WHERE id = :id")
    suspend fun updateSyncStatus(id: String, syncStatus: Int, serverId: String?)
}

/**
 * Stock has no sync-status columns, only rowVersion for deltas.
 */
@Dao
interface StockDao {
    @Upsert
    suspend fun upsert(entity: StockEntity)

    /**
     * upsertStockOpnamesWithTriggers reads the row here and writes the new qty back through
     * upsert. When no Stock row has this kodeBarang, the movement is skipped without any error.
     */
    @Query("SELECT * FROM Stock WHERE kodeBarang = :kodeBarang")
    suspend fun selectByKodeBarang(kodeBarang: String): StockEntity?

    @Query("SELECT * FROM Stock WHERE rowVersion > :version")
    suspend fun selectAfter(version: Long): List<StockEntity>

    /**
     * Returns null when Stock is empty.
     */
    @Query("SELECT MAX(rowVersion) FROM Stock")
    suspend fun getMaxRowVersion(): Long?
}

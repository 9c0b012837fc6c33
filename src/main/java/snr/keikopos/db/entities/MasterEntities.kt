/*
 * Room entity classes for the master tables, plus conversion between BoundedDevice rows and their
 * model. Most tables carry the same trailing columns: rowVersion for deltas, a soft-delete flag,
 * an upload flag and a serverId. The DAOs filter and update on these columns by name, so renaming
 * one here means changing the matching query text. Default values make a new row live, unsynced
 * and at rowVersion 0.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import snr.keikopos.models.BoundedDeviceModel

/**
 * Customer marks uploads in isSynced, the column that CustomerDao.selectUnsynced and
 * updateSyncStatus use.
 */
@Entity(tableName = "Customer")
data class CustomerEntity(
    @PrimaryKey val id: String,
    val kode: String,
    val nama: String,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
)

/** Column order and nullability are fixed by SupplierEntityInsertAdapter and SupplierEntityUpdateAdapter. */
@Entity(tableName = "Supplier")
data class SupplierEntity(
    @PrimaryKey val id: String,
    val kode: String,
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val cp: String? = null,
    val notes: String? = null,
    val saldoAwal: Double? = null,
    val kurangBayar: Double? = null,
    val bayar: Double? = null,
    val saldo: Double? = null,
    val created: String? = null,
    val modified: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
)

/**
 * Barang uses syncStatus for the same purpose. BarangDao's queries use that column.
 */
@Entity(tableName = "Barang")
data class BarangEntity(
    @PrimaryKey val id: String,
    val kode: String,
    val nama: String,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncStatus: Int = 0,
    val serverId: String? = null,
)

/**
 * Biaya rows hold only nama plus the shared sync columns.
 */
@Entity(tableName = "Biaya")
data class BiayaEntity(@PrimaryKey val id: String, val nama: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val syncStatus: Int = 0, val serverId: String? = null)

@Entity(tableName = "Jenis")
data class JenisEntity(@PrimaryKey val id: String, val nama: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val syncStatus: Int = 0, val serverId: String? = null)

@Entity(tableName = "Lokasi")
data class LokasiEntity(@PrimaryKey val id: String, val nama: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val syncStatus: Int = 0, val serverId: String? = null)

/**
 * The soft-delete column is named deleted here, and EDCDao filters on deleted = 0.
 */
@Entity(tableName = "EDC")
data class EDCEntity(@PrimaryKey val id: String, val bank: String, val rowVersion: Long = 0, val deleted: Int = 0, val syncStatus: Int = 0, val serverId: String? = null)

/**
 * isActive defaults to 1, so a new user can pass getActiveUsers and validateUser unless it is set
 * to 0. Users keeps syncedAt instead of a serverId.
 */
@Entity(tableName = "Users")
data class UserEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val userName: String,
    val password: String,
    val isActive: Int = 1,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncStatus: Int = 0,
    val syncedAt: String? = null,
)

@Entity(tableName = "HakAkses")
data class HakAksesEntity(@PrimaryKey val id: String, val level: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val syncStatus: Int = 0, val serverId: String? = null)

/**
 * Has no isDeleted column, so PerusahaanDao's reads never filter on it.
 */
@Entity(tableName = "Perusahaan")
data class PerusahaanEntity(@PrimaryKey val id: String, val naPer: String, val rowVersion: Long = 0, val syncStatus: Int = 0, val serverId: String? = null)

@Entity(tableName = "BoundedDevice")
data class BoundedDeviceEntity(
    @PrimaryKey val id: String,
    val deviceId: String,
    val rowVersion: Long = 0,
    val syncStatus: Int = 0,
    val serverId: String? = null,
)

/**
 * qty is changed by upsertStockOpnamesWithTriggers, which adds each live opname's selisih. For
 * example, qty 10 with an opname selisih of 3 gives 13. Stock has no sync columns.
 */
@Entity(tableName = "Stock")
data class StockEntity(@PrimaryKey val id: String, val kodeBarang: String, val qty: Double, val rowVersion: Long = 0)

/**
 * Keyed by email, so upserting an existing email replaces that row.
 */
@Entity(tableName = "UsersMaster")
data class UsersMasterEntity(@PrimaryKey val email: String, val rowVersion: Long = 0)

/**
 * The BoundedDeviceModel constructor is called by position, so its parameter order must stay id,
 * deviceId, rowVersion, syncStatus, serverId.
 */
fun BoundedDeviceEntity.toModel() = BoundedDeviceModel(id, deviceId, rowVersion, syncStatus, serverId)
/**
 * The inverse of toModel. A round trip keeps all five fields, since the entity has no other
 * columns.
 */
fun BoundedDeviceModel.toEntity() = BoundedDeviceEntity(id, deviceId, rowVersion, syncStatus, serverId)

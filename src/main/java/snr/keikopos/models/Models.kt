/*
 * Serializable models that the repositories exchange with Room entities and hand to their remote
 * sources, encoded by kotlinx.serialization with property names as JSON keys. A property with a
 * default may be absent from incoming JSON and then takes that default. A property without a
 * default must be present, even when its type is nullable, or decoding throws. Rows carry
 * rowVersion and 0/1 Int flags for delete and sync, and PagedResultModel wraps one page of rows.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Only id, kode and nama are required; a server row without rowVersion decodes with 0.
 */
@Serializable
data class CustomerModel(val id: String, val kode: String, val nama: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val isSynced: Int = 0)

/**
 * Apart from id, only kode is required. Unlike most models it carries serverId and syncError, so a
 * saved batch sends them as well.
 */
@Serializable
data class SupplierModel(
    val id: String,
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
 * The sync flag is syncStatus here and in the other lookup models that follow. The customer,
 * supplier and transaction-head models use isSynced instead.
 */
@Serializable
data class BarangModel(val id: String, val kode: String, val nama: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val syncStatus: Int = 0)

@Serializable
data class BiayaModel(val id: String, val nama: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val syncStatus: Int = 0)

@Serializable
data class JenisModel(val id: String, val nama: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val syncStatus: Int = 0)

@Serializable
data class LokasiModel(val id: String, val nama: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val syncStatus: Int = 0)

@Serializable
data class EDCModel(val id: String, val bank: String, val rowVersion: Long = 0, val deleted: Int = 0, val syncStatus: Int = 0)

/**
 * isActive defaults to 1, so a user row without that key decodes as active. The delete and sync
 * flags default to 0.
 */
@Serializable
data class UsersModel(
    val id: String,
    val userId: String,
    val userName: String,
    val password: String,
    val isActive: Int = 1,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncStatus: Int = 0,
    val syncedAt: String? = null,
)

@Serializable
data class HakAksesModel(val id: String, val level: String, val rowVersion: Long = 0, val isDeleted: Int = 0, val syncStatus: Int = 0)

@Serializable
data class PerusahaanModel(val id: String, val naPer: String, val rowVersion: Long = 0, val syncStatus: Int = 0)

/**
 * Carries a serverId, which among these models only SupplierModel otherwise does.
 */
@Serializable
data class BoundedDeviceModel(val id: String, val deviceId: String, val rowVersion: Long = 0, val syncStatus: Int = 0, val serverId: String? = null)

/**
 * qty has no default, so every stock row must state it; there is no delete or sync flag.
 */
@Serializable
data class StockModel(val id: String, val kodeBarang: String, val qty: Double, val rowVersion: Long = 0)

/**
 * Identified by email alone; there is no id field.
 */
@Serializable
data class UsersMasterModel(val email: String, val rowVersion: Long = 0)

/**
 * tanggal and namaBarang are nullable but have no default, so their keys must appear in incoming
 * JSON, if only as null. The same holds for tanggal in the transaction models below and for
 * tgl_trx and tgl_bayar in the Mopul ones.
 */
@Serializable
data class StockOpnameModel(
    val id: String,
    val noTrx: String,
    val tanggal: String?,
    val kodeBarang: String,
    val namaBarang: String?,
    val selisih: Double,
    val isDeleted: Int = 0,
    val syncStatus: Int = 0,
)

/**
 * userId and noTrx are required, while customerKode may be left out and decodes as null.
 */
@Serializable
data class JualHeadModel(
    val id: String,
    val noTrx: String,
    val tanggal: String?,
    val userId: String,
    val customerKode: String? = null,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val kredit: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/**
 * customerKode and noJual are both required here, unlike the optional customerKode of a sale.
 */
@Serializable
data class PiutangModel(
    val id: String,
    val noTrx: String,
    val tanggal: String?,
    val userId: String,
    val customerKode: String,
    val noJual: String,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

@Serializable
data class BeliHeadModel(
    val id: String,
    val tanggal: String?,
    val userId: String,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

@Serializable
data class HutangModel(
    val id: String,
    val tanggal: String?,
    val userId: String,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

@Serializable
data class BiayaOperasionalModel(
    val id: String,
    val tanggal: String?,
    val userId: String,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

@Serializable
data class ReturJualModel(val id: String, val tanggal: String?, val userId: String, val total: Double = 0.0, val tunai: Double = 0.0, val isDeleted: Int = 0, val isSynced: Int = 0)

@Serializable
data class ReturBeliModel(val id: String, val tanggal: String?, val userId: String, val total: Double = 0.0, val tunai: Double = 0.0, val isDeleted: Int = 0, val isSynced: Int = 0)

@Serializable
data class MopulPrepaidModel(val id: String, val tgl_trx: String?, val isSynced: Int = 0)

@Serializable
data class MopulPostpaidModel(val id: String, val tgl_bayar: String?, val isSynced: Int = 0)

/** A cashier's day as the server reports it; a figure it leaves out is null. */
@Serializable
data class RSalesDailyUser(
    val id: String,
    val tanggal: String? = null,
    val userId: String? = null,
    val modal: Double? = null,
    val setoran: Double? = null,
    val jual: Double? = null,
    val jualTunai: Double? = null,
    val jualNonTunai: Double? = null,
    val jualKredit: Double? = null,
    val piutang: Double? = null,
    val piutangTunai: Double? = null,
    val piutangNonTunai: Double? = null,
    val returBeli: Double? = null,
    val returBeliTunai: Double? = null,
    val beli: Double? = null,
    val beliTunai: Double? = null,
    val beliNonTunai: Double? = null,
    val hutang: Double? = null,
    val hutangTunai: Double? = null,
    val hutangNonTunai: Double? = null,
    val biayaOperasional: Double? = null,
    val biayaOperasionalTunai: Double? = null,
    val biayaOperasionalNonTunai: Double? = null,
    val returJual: Double? = null,
    val returJualTunai: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val selisih: Double? = null,
)

/**
 * In the local history, page counts from 1 and totalPages is ceiling(totalCount / pageSize). A
 * server response supplies all four numbers itself.
 */
@Serializable
data class PagedResultModel<T>(val totalCount: Int, val pageSize: Int, val page: Int, val totalPages: Int, val items: List<T>)

/** A pending row of one of the transaction tables, as the sync screen lists it. */
data class STAND_ALONETransaction(
    val id: String,
    val date: String?,
    val pengguna: String,
    val jenis: String,
    val keterangan: String,
    val status: String,
    val synced: Int,
    val mongo_id: String,
    val tanggal: String,
)

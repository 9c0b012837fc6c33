/*
 * Room entities for the sales, purchase, payment, return, expense, stock and per-cashier daily
 * tables, one row per String id. Most carry the same bookkeeping trio: an isDeleted flag, so a row
 * is flagged rather than removed; a 0/1 sync flag named isSynced or syncStatus; and a serverId.
 * Dates are plain strings. The repositories turn each entity into its model before sending it, and
 * DailyUserEntity.toModel reshapes a stored day into RSalesDailyUser.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import snr.keikopos.models.RSalesDailyUser

/**
 * total, tunai, nonTunai and kredit are stored as given, and nothing here checks that the parts
 * add up to total. customerKode may be null, unlike in PiutangEntity.
 */
@Entity(tableName = "JualHead")
data class JualHeadEntity(
    @PrimaryKey val id: String,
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
    val serverId: String? = null,
)

/** A payment received against the invoice noJual. */
@Entity(tableName = "Piutang")
data class PiutangEntity(
    @PrimaryKey val id: String,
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
    val serverId: String? = null,
)

/**
 * Unlike JualHeadEntity there is no noTrx, so a purchase head is told apart only by its id.
 * HutangEntity and BiayaOperasionalEntity have exactly the same columns.
 */
@Entity(tableName = "BeliHead")
data class BeliHeadEntity(
    @PrimaryKey val id: String,
    val tanggal: String?,
    val userId: String,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
)

@Entity(tableName = "Hutang")
data class HutangEntity(
    @PrimaryKey val id: String,
    val tanggal: String?,
    val userId: String,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
)

@Entity(tableName = "BiayaOperasional")
data class BiayaOperasionalEntity(
    @PrimaryKey val id: String,
    val tanggal: String?,
    val userId: String,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
)

/**
 * Returns keep only total and tunai, with no nonTunai column. This matches DailyUserEntity, which
 * has only returJual and returJualTunai. ReturBeliEntity has the same columns.
 */
@Entity(tableName = "ReturJual")
data class ReturJualEntity(
    @PrimaryKey val id: String,
    val tanggal: String?,
    val userId: String,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
)

@Entity(tableName = "ReturBeli")
data class ReturBeliEntity(
    @PrimaryKey val id: String,
    val tanggal: String?,
    val userId: String,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
)

/**
 * Room names columns after the fields, so the date column is tgl_trx here and tgl_bayar in
 * MopulPostpaidEntity. Neither Mopul table has isDeleted.
 */
@Entity(tableName = "MopulPrepaid")
data class MopulPrepaidEntity(@PrimaryKey val id: String, val tgl_trx: String?, val isSynced: Int = 0, val serverId: String? = null)

@Entity(tableName = "MopulPostpaid")
data class MopulPostpaidEntity(@PrimaryKey val id: String, val tgl_bayar: String?, val isSynced: Int = 0, val serverId: String? = null)

/**
 * The sync flag is named syncStatus here, as in DailyUserEntity, not isSynced. selisih has no
 * default, so every row must supply it.
 */
@Entity(tableName = "StockOpname")
data class StockOpnameEntity(
    @PrimaryKey val id: String,
    val noTrx: String,
    val tanggal: String?,
    val kodeBarang: String,
    val namaBarang: String?,
    val selisih: Double,
    val isDeleted: Int = 0,
    val syncStatus: Int = 0,
    val serverId: String? = null,
)

/**
 * This is the only transaction head here that stores a rowVersion, which defaults to 0.
 */
@Entity(tableName = "StockUseHead")
data class StockUseHeadEntity(
    @PrimaryKey val id: String,
    val noTrx: String,
    val tanggal: String?,
    val namaCustomer: String?,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
)

/**
 * Holds only an id and noTrx, with no delete or sync columns.
 */
@Entity(tableName = "StockUseDetail")
data class StockUseDetailEntity(@PrimaryKey val id: String, val noTrx: String)

/** One cashier's day: modal and setoran are entered, the rest is summed from that day's transactions. */
@Entity(tableName = "DailyUser")
data class DailyUserEntity(
    @PrimaryKey val id: String,
    val tanggal: String,
    val userId: String,
    val modal: Double?,
    val setoran: Double?,
    val jual: Double = 0.0,
    val jualTunai: Double = 0.0,
    val jualNonTunai: Double = 0.0,
    val jualKredit: Double = 0.0,
    val piutang: Double = 0.0,
    val piutangTunai: Double = 0.0,
    val piutangNonTunai: Double = 0.0,
    val returBeli: Double = 0.0,
    val returBeliTunai: Double = 0.0,
    val beli: Double = 0.0,
    val beliTunai: Double = 0.0,
    val beliNonTunai: Double = 0.0,
    val hutang: Double = 0.0,
    val hutangTunai: Double = 0.0,
    val hutangNonTunai: Double = 0.0,
    val biayaOp: Double = 0.0,
    val biayaOpTunai: Double = 0.0,
    val biayaOpNonTunai: Double = 0.0,
    val returJual: Double = 0.0,
    val returJualTunai: Double = 0.0,
    val totalTunai: Double = 0.0,
    val totalNonTunai: Double = 0.0,
    val selisih: Double = 0.0,
    val syncStatus: Int = 0,
    val serverId: String? = null,
)

/**
 * Arguments go by position, so their order has to follow RSalesDailyUser's constructor. biayaOp,
 * biayaOpTunai and biayaOpNonTunai land in the biayaOperasional fields, and totalTunai and
 * totalNonTunai land in tunai and nonTunai. syncStatus and serverId are not carried over, and each
 * non-null Double becomes a nullable one.
 */
fun DailyUserEntity.toModel() = RSalesDailyUser(
    id, tanggal, userId, modal, setoran, jual, jualTunai, jualNonTunai, jualKredit, piutang, piutangTunai,
    piutangNonTunai, returBeli, returBeliTunai, beli, beliTunai, beliNonTunai, hutang, hutangTunai, hutangNonTunai,
    biayaOp, biayaOpTunai, biayaOpNonTunai, returJual, returJualTunai, totalTunai, totalNonTunai, selisih,
)

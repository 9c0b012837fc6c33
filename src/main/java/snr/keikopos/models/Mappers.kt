/*
 * Converts between Room entities and the serializable models in both directions, and each function
 * builds its target by passing the source's fields positionally. A repository calls toEntity
 * before upserting what a caller or the server hands it, and toModel when reading rows or
 * preparing an upload. Fields the target lacks are dropped. Target fields that no argument fills,
 * such as serverId on the transaction entities, take their constructor defaults.
 */
package snr.keikopos.models

import snr.keikopos.db.entities.*

fun CustomerEntity.toModel() = CustomerModel(id, kode, nama, rowVersion, isDeleted, isSynced)
/**
 * Because the arguments are positional, reordering or inserting a constructor parameter of the
 * same type changes the mapping silently instead of failing to compile.
 */
fun CustomerModel.toEntity() = CustomerEntity(id, kode, nama, rowVersion, isDeleted, isSynced)
/**
 * Twenty fields pass in the same order each way, including serverId and syncError, so a supplier
 * keeps its server id and last sync error through a round trip.
 */
fun SupplierEntity.toModel() = SupplierModel(
    id, kode, nama, alamat, telepon, email, cp, notes, saldoAwal, kurangBayar, bayar, saldo,
    created, modified, userId, rowVersion, isDeleted, isSynced, serverId, syncError,
)
fun SupplierModel.toEntity() = SupplierEntity(
    id, kode, nama, alamat, telepon, email, cp, notes, saldoAwal, kurangBayar, bayar, saldo,
    created, modified, userId, rowVersion, isDeleted, isSynced, serverId, syncError,
)
/**
 * These master mappers pass syncStatus rather than isSynced on both sides.
 */
fun BarangEntity.toModel() = BarangModel(id, kode, nama, rowVersion, isDeleted, syncStatus)
fun BarangModel.toEntity() = BarangEntity(id, kode, nama, rowVersion, isDeleted, syncStatus)
fun BiayaEntity.toModel() = BiayaModel(id, nama, rowVersion, isDeleted, syncStatus)
fun BiayaModel.toEntity() = BiayaEntity(id, nama, rowVersion, isDeleted, syncStatus)
fun JenisEntity.toModel() = JenisModel(id, nama, rowVersion, isDeleted, syncStatus)
fun JenisModel.toEntity() = JenisEntity(id, nama, rowVersion, isDeleted, syncStatus)
fun LokasiEntity.toModel() = LokasiModel(id, nama, rowVersion, isDeleted, syncStatus)
fun LokasiModel.toEntity() = LokasiEntity(id, nama, rowVersion, isDeleted, syncStatus)
/**
 * EDC's delete flag is named deleted on both sides, not isDeleted.
 */
fun EDCEntity.toModel() = EDCModel(id, bank, rowVersion, deleted, syncStatus)
fun EDCModel.toEntity() = EDCEntity(id, bank, rowVersion, deleted, syncStatus)
fun UserEntity.toModel() = UsersModel(id, userId, userName, password, isActive, rowVersion, isDeleted, syncStatus, syncedAt)
fun UsersModel.toEntity() = UserEntity(id, userId, userName, password, isActive, rowVersion, isDeleted, syncStatus, syncedAt)
fun HakAksesEntity.toModel() = HakAksesModel(id, level, rowVersion, isDeleted, syncStatus)
fun HakAksesModel.toEntity() = HakAksesEntity(id, level, rowVersion, isDeleted, syncStatus)
fun PerusahaanEntity.toModel() = PerusahaanModel(id, naPer, rowVersion, syncStatus)
fun PerusahaanModel.toEntity() = PerusahaanEntity(id, naPer, rowVersion, syncStatus)
/**
 * Stock carries only id, kodeBarang, qty and rowVersion; there is no delete or sync flag to map.
 */
fun StockEntity.toModel() = StockModel(id, kodeBarang, qty, rowVersion)
fun StockModel.toEntity() = StockEntity(id, kodeBarang, qty, rowVersion)
/**
 * Only the model-to-entity direction exists for UsersMaster.
 */
fun UsersMasterModel.toEntity() = UsersMasterEntity(email, rowVersion)
fun StockOpnameEntity.toModel() = StockOpnameModel(id, noTrx, tanggal, kodeBarang, namaBarang, selisih, isDeleted, syncStatus)
/**
 * StockOpnameModel has no serverId, so the entity built here always gets serverId null.
 */
fun StockOpnameModel.toEntity() = StockOpnameEntity(id, noTrx, tanggal, kodeBarang, namaBarang, selisih, isDeleted, syncStatus)
fun JualHeadEntity.toModel() = JualHeadModel(id, noTrx, tanggal, userId, customerKode, total, tunai, nonTunai, kredit, isDeleted, isSynced)
/**
 * JualHeadModel has no serverId, so an entity rebuilt from a model has serverId null. The same
 * holds for every transaction toEntity below, because none of those models carries serverId.
 */
fun JualHeadModel.toEntity() = JualHeadEntity(id, noTrx, tanggal, userId, customerKode, total, tunai, nonTunai, kredit, isDeleted, isSynced)
fun PiutangEntity.toModel() = PiutangModel(id, noTrx, tanggal, userId, customerKode, noJual, total, tunai, nonTunai, isDeleted, isSynced)
fun PiutangModel.toEntity() = PiutangEntity(id, noTrx, tanggal, userId, customerKode, noJual, total, tunai, nonTunai, isDeleted, isSynced)
/**
 * The purchase, payable, expense and return mappers share one layout, except that the two return
 * mappers have no nonTunai.
 */
fun BeliHeadEntity.toModel() = BeliHeadModel(id, tanggal, userId, total, tunai, nonTunai, isDeleted, isSynced)
fun BeliHeadModel.toEntity() = BeliHeadEntity(id, tanggal, userId, total, tunai, nonTunai, isDeleted, isSynced)
fun HutangEntity.toModel() = HutangModel(id, tanggal, userId, total, tunai, nonTunai, isDeleted, isSynced)
fun HutangModel.toEntity() = HutangEntity(id, tanggal, userId, total, tunai, nonTunai, isDeleted, isSynced)
fun BiayaOperasionalEntity.toModel() = BiayaOperasionalModel(id, tanggal, userId, total, tunai, nonTunai, isDeleted, isSynced)
fun BiayaOperasionalModel.toEntity() = BiayaOperasionalEntity(id, tanggal, userId, total, tunai, nonTunai, isDeleted, isSynced)
fun ReturJualEntity.toModel() = ReturJualModel(id, tanggal, userId, total, tunai, isDeleted, isSynced)
fun ReturJualModel.toEntity() = ReturJualEntity(id, tanggal, userId, total, tunai, isDeleted, isSynced)
fun ReturBeliEntity.toModel() = ReturBeliModel(id, tanggal, userId, total, tunai, isDeleted, isSynced)
fun ReturBeliModel.toEntity() = ReturBeliEntity(id, tanggal, userId, total, tunai, isDeleted, isSynced)
/**
 * The date fields keep their underscore names, tgl_trx and tgl_bayar, on both sides.
 */
fun MopulPrepaidEntity.toModel() = MopulPrepaidModel(id, tgl_trx, isSynced)
fun MopulPrepaidModel.toEntity() = MopulPrepaidEntity(id, tgl_trx, isSynced)
fun MopulPostpaidEntity.toModel() = MopulPostpaidModel(id, tgl_bayar, isSynced)
fun MopulPostpaidModel.toEntity() = MopulPostpaidEntity(id, tgl_bayar, isSynced)

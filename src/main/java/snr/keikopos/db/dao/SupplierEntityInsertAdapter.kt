/*
 * Writes a SupplierEntity into the Supplier table through Room. createQuery gives an INSERT with
 * twenty positional placeholders, and bind fills them from the entity for each row inserted.
 * Placeholder numbers follow the column list, so index 1 is id and index 20 is syncError. Each
 * nullable field is checked and bound as SQL NULL when absent, otherwise as text or double. id,
 * kode, rowVersion and the two flags are bound without a null check.
 */
package snr.keikopos.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import snr.keikopos.db.entities.SupplierEntity

class SupplierEntityInsertAdapter : EntityInsertAdapter<SupplierEntity>() {
  /**
   * Binding is purely by position, so adding, removing or reordering a column here means shifting
   * every index in bind to match.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `Supplier` (`id`,`kode`,`nama`,`alamat`,`telepon`,`email`,`cp`,`notes`,`saldoAwal`,`kurangBayar`,`bayar`,`saldo`,`created`,`modified`,`userId`,`rowVersion`,`isDeleted`,`isSynced`,`serverId`,`syncError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Each nullable property is read into a local before the null check, so the compiler can
   * smart-cast it to a non-null value for bindText or bindDouble.
   */
  protected override fun bind(statement: SQLiteStatement, entity: SupplierEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.kode)
    val _tmpNama: String? = entity.nama
    if (_tmpNama == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpNama)
    }
    val _tmpAlamat: String? = entity.alamat
    if (_tmpAlamat == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpAlamat)
    }
    val _tmpTelepon: String? = entity.telepon
    if (_tmpTelepon == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpTelepon)
    }
    val _tmpEmail: String? = entity.email
    if (_tmpEmail == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpEmail)
    }
    val _tmpCp: String? = entity.cp
    if (_tmpCp == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpCp)
    }
    val _tmpNotes: String? = entity.notes
    if (_tmpNotes == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpNotes)
    }
    // These four Double fields are bound as REAL values, so a null saldo is stored as NULL rather
    // than as 0.0.
    val _tmpSaldoAwal: Double? = entity.saldoAwal
    if (_tmpSaldoAwal == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpSaldoAwal)
    }
    val _tmpKurangBayar: Double? = entity.kurangBayar
    if (_tmpKurangBayar == null) {
      statement.bindNull(10)
    } else {
      statement.bindDouble(10, _tmpKurangBayar)
    }
    val _tmpBayar: Double? = entity.bayar
    if (_tmpBayar == null) {
      statement.bindNull(11)
    } else {
      statement.bindDouble(11, _tmpBayar)
    }
    val _tmpSaldo: Double? = entity.saldo
    if (_tmpSaldo == null) {
      statement.bindNull(12)
    } else {
      statement.bindDouble(12, _tmpSaldo)
    }
    val _tmpCreated: String? = entity.created
    if (_tmpCreated == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpCreated)
    }
    val _tmpModified: String? = entity.modified
    if (_tmpModified == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpModified)
    }
    val _tmpUserId: String? = entity.userId
    if (_tmpUserId == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpUserId)
    }
    statement.bindLong(16, entity.rowVersion)
    // Both flags are converted with toLong and stored as integers.
    statement.bindLong(17, entity.isDeleted.toLong())
    statement.bindLong(18, entity.isSynced.toLong())
    val _tmpServerId: String? = entity.serverId
    if (_tmpServerId == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpServerId)
    }
    val _tmpSyncError: String? = entity.syncError
    if (_tmpSyncError == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpSyncError)
    }
  }
}

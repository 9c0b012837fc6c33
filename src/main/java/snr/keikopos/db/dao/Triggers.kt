package snr.keikopos.db.dao

import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.UserEntity

/** Writes the users in one transaction. */
suspend fun syncUsersWithTriggers(entities: List<UserEntity>, userDao: UserDao) {
    userDao.upsertAll(entities)
}

/**
 * An opname moves its item's stock by selisih. Saving takes back the stored row's effect, if it was live,
 * and applies the new one when it is live; a delete takes the effect back and removes the row.
 */
suspend fun upsertStockOpnamesWithTriggers(
    upserts: List<StockOpnameEntity>,
    deletes: List<StockOpnameEntity>,
    stockOpnameDao: StockOpnameDao,
    stockDao: StockDao,
) {
    suspend fun move(kodeBarang: String, qty: Double) {
        stockDao.selectByKodeBarang(kodeBarang)?.let { stockDao.upsert(it.copy(qty = it.qty + qty)) }
    }
    suspend fun takeBack(id: String) {
        stockOpnameDao.selectById(id)?.takeIf { it.isDeleted == 0 }?.let { move(it.kodeBarang, -it.selisih) }
    }
    upserts.forEach { opname ->
        takeBack(opname.id)
        if (opname.isDeleted == 0) move(opname.kodeBarang, opname.selisih)
        stockOpnameDao.upsert(opname)
    }
    deletes.forEach { opname ->
        takeBack(opname.id)
        stockOpnameDao.deleteById(opname.id)
    }
}

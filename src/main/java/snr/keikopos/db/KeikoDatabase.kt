/*
 * Declares the Room database that main opens on a single file. The @Database list names the 26
 * entity tables at version 1, with no schema export. Each abstract method gives a DAO whose
 * queries run against those tables. Some queries read across tables, such as DailyUserDao's sums
 * over the transaction tables, so every table that a query names must stay in the list or Room
 * rejects the query when it generates code.
 */
package snr.keikopos.db

import androidx.room.Database
import androidx.room.RoomDatabase
import snr.keikopos.db.dao.*
import snr.keikopos.db.entities.*

@Database(
    entities = [
        CustomerEntity::class, SupplierEntity::class, BarangEntity::class, BiayaEntity::class, JenisEntity::class,
        LokasiEntity::class, EDCEntity::class, UserEntity::class, HakAksesEntity::class, PerusahaanEntity::class,
        BoundedDeviceEntity::class, StockEntity::class, UsersMasterEntity::class, JualHeadEntity::class,
        PiutangEntity::class, BeliHeadEntity::class, HutangEntity::class, BiayaOperasionalEntity::class,
        ReturJualEntity::class, ReturBeliEntity::class, MopulPrepaidEntity::class, MopulPostpaidEntity::class,
        StockOpnameEntity::class, StockUseHeadEntity::class, StockUseDetailEntity::class, DailyUserEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Room generates the subclass that implements these methods. main gets an instance through
 * Room.databaseBuilder with the bundled SQLite driver, and the DAO calls then run their queries on
 * Dispatchers.IO.
 */
abstract class KeikoDatabase : RoomDatabase() {
    abstract fun barangDao(): BarangDao
    abstract fun barangMultiPriceDao(): BarangMultiPriceDao
    abstract fun stockDao(): StockDao
    abstract fun customerDao(): CustomerDao
    abstract fun supplierDao(): SupplierDao
    abstract fun biayaDao(): BiayaDao
    abstract fun jenisDao(): JenisDao
    abstract fun lokasiDao(): LokasiDao
    abstract fun edcDao(): EDCDao
    abstract fun userDao(): UserDao
    abstract fun perusahaanDao(): PerusahaanDao
    abstract fun hakAksesDao(): HakAksesDao
    abstract fun jualDao(): JualDao
    abstract fun beliDao(): BeliDao
    abstract fun returJualDao(): ReturJualDao
    abstract fun returBeliDao(): ReturBeliDao
    abstract fun biayaOperasionalDao(): BiayaOperasionalDao
    abstract fun hutangDao(): HutangDao
    abstract fun piutangDao(): PiutangDao
    abstract fun mopulPrepaidDao(): MopulPrepaidDao
    abstract fun moPulPriceListDao(): MoPulPriceListDao
    abstract fun mopulPostpaidDao(): MopulPostpaidDao
    abstract fun mopulPricelistPostpaidDao(): MopulPricelistPostpaidDao
    abstract fun stockOpnameDao(): StockOpnameDao
    abstract fun stockUseDao(): StockUseDao
    // Its sums read JualHead, Piutang, BeliHead, Hutang, BiayaOperasional, ReturJual and
    // ReturBeli, not only DailyUser, so all of these entities must be kept above.
    abstract fun dailyUserDao(): DailyUserDao
    abstract fun boundedDeviceDao(): BoundedDeviceDao
    abstract fun usersMasterDao(): UsersMasterDao
}

/*
 * Builds a fresh in-memory Room database for a test, and a RepositorySwitcher over one that it
 * also installs as RepositoryHelper.switcher, so code reading that shared field sees the test
 * database.
 */
package snr.keikopos

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.Dispatchers
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Each call gives a new, empty database held only in memory, using the bundled SQLite driver, with
 * queries run on Dispatchers.IO.
 */
fun memoryDatabase(): KeikoDatabase = Room.inMemoryDatabaseBuilder<KeikoDatabase>()
    .setDriver(BundledSQLiteDriver())
    .setQueryCoroutineContext(Dispatchers.IO)
    .build()

/** A switcher on a new in-memory database, set as RepositoryHelper's. Port 1 of this machine refuses. */
fun newSwitcher(
    mode: OperationMode = OperationMode.STAND_ALONE,
    rootUrl: String = "http://127.0.0.1:1",
    db: KeikoDatabase = memoryDatabase(),
) = RepositorySwitcher(db, HttpClient(CIO), "$rootUrl/api", mode, rootUrl).also { RepositoryHelper.switcher = it }

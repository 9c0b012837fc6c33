// Sets the data layer going as a program using it would: a file KeikoDatabase, a Ktor HttpClient, the
// RepositorySwitcher and RepositoryHelper.switcher; then a few jobs in STAND_ALONE and a sync in LOCAL_LAN.
// Arguments: [database file] [server base URL] [server root URL]. Without a URL the server stand-in from stubs/
// is started on a free loopback port.
package snr.keikopos.example

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File
import java.time.LocalDate
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.*
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SyncTracker
import snr.keikopos.stubs.StandInServer

/**
 * Builds one Room database and one CIO HttpClient and gives both to a single RepositorySwitcher.
 * Every step then goes through that switcher's repositories: it writes local rows in STAND_ALONE,
 * switches the mode on the same instance and calls syncAll. The pending list is printed before and
 * after the sync. SyncTracker is a process-wide object, so the uploaded and retrieved totals it
 * prints cover every sync in this run.
 */
fun main(args: Array<String>): Unit = runBlocking {
    // Without an argument, a new temp file is used and deleted when the JVM exits, so rows from an
    // earlier run are not there.
    val path = args.getOrElse(0) { File.createTempFile("keikopos", ".db").also { it.deleteOnExit() }.path }
    val standIn = if (args.size < 2) StandInServer() else null
    // standIn!! cannot fail here: standIn is null only when a second argument exists, and then
    // this default is never evaluated.
    val baseUrl = args.getOrElse(1) { "${standIn!!.url}/api" }
    // When a base URL is given without a root URL, the root falls back to the base URL itself.
    val rootUrl = args.getOrElse(2) { standIn?.url ?: baseUrl }
    println("database $path, server $baseUrl" + if (standIn != null) " (stand-in)" else "")

    val db = Room.databaseBuilder<KeikoDatabase>(name = path)
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
        .build()
    val client = HttpClient(CIO)
    val switcher = RepositorySwitcher(db, client, baseUrl, OperationMode.STAND_ALONE, rootUrl)
    RepositoryHelper.switcher = switcher
    val today = LocalDate.now().toString()

    println("== ${switcher.mode}")
    switcher.customerRepository.saveCustomerBatch(listOf(CustomerModel("c1", "C001", "Budi"), CustomerModel("c2", "C002", "Ani")))
    println("customers: " + switcher.customerRepository.getCustomerList().map { "${it.kode} ${it.nama}" })
    switcher.stockOpnameRepository.saveTransaction(StockOpnameModel("o1", "SO-001", today, "BRG1", "Gula", 3.0))
    println("stock opname history: " + switcher.stockOpnameRepository.getPagedHistory("", 1, 20, null, null).items.map { it.noTrx })
    switcher.jualRepository.saveTransactionBatch(listOf(JualHeadModel("j1", "J-001", today, "kasir1", "C001", 250.0, 250.0)))
    switcher.dailyUserRepository.postDailyUser("d1", today, "kasir1", modal = 100.0, setoran = 340.0)
    // single() throws unless today has exactly one cashier row, so the run depends on d1 being the
    // only one.
    val day = switcher.dailyUserRepository.getDailyUsers(today, calculate = true).single()
    println("cashier day: modal=${day.modal} jualTunai=${day.jualTunai} tunai=${day.tunai} setoran=${day.setoran} selisih=${day.selisih}")
    println("pending: " + switcher.syncRepository.getAllUnsyncedTransactions().map { "${it.jenis} ${it.id}" })

    // Flipping the mode on the same switcher keeps the rows written above as the ones syncAll sees
    // as pending.
    switcher.mode = OperationMode.LOCAL_LAN
    println("== ${switcher.mode}: syncAll")
    switcher.syncRepository.syncAll()
    println("uploaded: " + SyncTracker.uploaded.toSortedMap())
    println("retrieved: " + SyncTracker.retrieved.toSortedMap())
    println("pending: " + switcher.syncRepository.getAllUnsyncedTransactions().map { "${it.jenis} ${it.id}" })

    client.close()
    db.close()
    standIn?.stop()
}

// Stand-in for androidx.sqlite:sqlite-bundled-jvm, which Maven Central does not serve:
// the same class name and package, handing every call on to org.xerial sqlite-jdbc.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLITE_DATA_BLOB
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLITE_DATA_TEXT
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.throwSQLiteException
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

/** Turns a JDBC failure into androidx's exception, carrying the extended result code (e.g. 1555). */
private inline fun <T> sqlite(block: () -> T): T = try {
    block()
} catch (e: SQLException) {
    throwSQLiteException((e as? org.sqlite.SQLiteException)?.resultCode?.code ?: e.errorCode, e.message)
}

class BundledSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection =
        JdbcConnection(sqlite { DriverManager.getConnection("jdbc:sqlite:$fileName") })
}

private class JdbcConnection(val jdbc: Connection) : SQLiteConnection {
    /** sqlite-jdbc does not expose sqlite3_get_autocommit: follow Room's own BEGIN/END/COMMIT/ROLLBACK. */
    var inTx = false

    init { sqlite { jdbc.autoCommit = true } }

    override fun inTransaction(): Boolean = inTx

    override fun prepare(sql: String): SQLiteStatement = JdbcStatement(this, sql, sqlite { jdbc.prepareStatement(sql) })

    override fun close() = sqlite { jdbc.close() }

    fun executed(sql: String) {
        val words = sql.trim().split(Regex("\\s+"), limit = 5).map { it.uppercase() }
        when (words[0]) {
            "BEGIN" -> inTx = true
            "COMMIT", "END" -> inTx = false
            "ROLLBACK" -> if ("TO" !in words) inTx = false // ROLLBACK [TRANSACTION] TO savepoint keeps it open
        }
    }
}

private class JdbcStatement(
    private val conn: JdbcConnection,
    private val sql: String,
    private val ps: PreparedStatement,
) : SQLiteStatement {
    // Labels are read once: sqlite-jdbc drops them when a result set closes, and throws when there are none.
    private val names: List<String> = try {
        val md = ps.metaData
        List(md.columnCount) { md.getColumnLabel(it + 1) }
    } catch (_: SQLException) {
        emptyList()
    }
    private var executed = false
    private var rs: ResultSet? = null

    private fun row(): ResultSet = rs ?: throwSQLiteException(21, "no row: step() has not returned true")

    override fun bindBlob(index: Int, value: ByteArray) = sqlite { ps.setBytes(index, value) }
    override fun bindDouble(index: Int, value: Double) = sqlite { ps.setDouble(index, value) }
    override fun bindLong(index: Int, value: Long) = sqlite { ps.setLong(index, value) }
    override fun bindText(index: Int, value: String) = sqlite { ps.setString(index, value) }
    override fun bindNull(index: Int) = sqlite { ps.setNull(index, Types.NULL) }
    override fun clearBindings() = sqlite { ps.clearParameters() }

    // androidx columns are 0-based, JDBC's 1-based. NULL reads as 0 / "" / empty, like the native driver.
    override fun getBlob(index: Int): ByteArray = sqlite { row().getBytes(index + 1) ?: ByteArray(0) }
    override fun getDouble(index: Int): Double = sqlite { row().getDouble(index + 1) }
    override fun getLong(index: Int): Long = sqlite { row().getLong(index + 1) }
    override fun getText(index: Int): String = sqlite { row().getString(index + 1) ?: "" }
    override fun isNull(index: Int): Boolean = getColumnType(index) == SQLITE_DATA_NULL
    override fun getColumnCount(): Int = names.size
    override fun getColumnName(index: Int): String = names.getOrNull(index)
        ?: throwSQLiteException(25, "column index out of range: $index")

    override fun getColumnType(index: Int): Int = when (sqlite { row().getObject(index + 1) }) {
        null -> SQLITE_DATA_NULL
        is Int, is Long -> SQLITE_DATA_INTEGER
        is Double -> SQLITE_DATA_FLOAT
        is ByteArray -> SQLITE_DATA_BLOB
        else -> SQLITE_DATA_TEXT
    }

    /** First call executes; with a result set it then advances row by row, otherwise it is done. */
    override fun step(): Boolean = sqlite {
        if (!executed) {
            executed = true
            val hasResult = ps.execute()
            conn.executed(sql)
            if (hasResult) rs = ps.resultSet
        }
        rs?.next() ?: false
    }

    override fun reset() = sqlite {
        rs?.close()
        rs = null
        executed = false
    }

    override fun close() = sqlite {
        rs?.close()
        ps.close()
    }
}

/*
 * Room access to the UsersMaster table: single upserts, lookup by email, full reads, reads of rows
 * newer than a given rowVersion, and clearing every row.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.UsersMasterEntity

@Dao
interface UsersMasterDao {
    @Upsert
    suspend fun upsert(user: UsersMasterEntity)

    @Query("SELECT * FROM UsersMaster WHERE email = :email")
    suspend fun getByEmail(email: String): UsersMasterEntity?

    @Query("SELECT * FROM UsersMaster")
    suspend fun getAll(): List<UsersMasterEntity>

    /**
     * Returns null when the table is empty, because MAX over no rows gives NULL.
     */
    @Query("SELECT MAX(rowVersion) FROM UsersMaster")
    suspend fun getMaxRowVersion(): Long?

    @Query("SELECT * FROM UsersMaster WHERE rowVersion > :version")
    suspend fun selectAfter(version: Long): List<UsersMasterEntity>

    @Query("DELETE FROM UsersMaster")
    suspend fun deleteAll()
}

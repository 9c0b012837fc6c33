/*
 * Serves user reads and writes from a local DAO and exchanges changes with an optional remote
 * repository. Reads map DAO entities to models, while saves and deletes go through
 * syncUsersWithTriggers. Downloads ask the remote for users after the highest local row version
 * and return the new maximum. Uploads send unsynced rows in chunks and mark only chunks the remote
 * accepted. Both directions report their counts to SyncTracker.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.dao.UserDao
import snr.keikopos.db.dao.syncUsersWithTriggers
import snr.keikopos.models.UsersModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

/**
 * Repositorio Local de Usuarios que se sincroniza con un
 * origen remoto usando una versión incremental.
 */
class LocalUserRepository(
    private val userDao: UserDao,
    private val remoteSource: UserRepository? = null
) : UserRepository {

    override suspend fun getAllUsers(): List<UsersModel> =
        userDao.getAllUsers().map { it.toModel() }

    override suspend fun getActiveUsers(): List<UsersModel> =
        userDao.getActiveUsers().map { it.toModel() }

    override suspend fun getUserByUserId(userId: String): UsersModel? =
        userDao.getUserByUserId(userId)?.toModel()

    override suspend fun validateUser(userName: String, password: String): UsersModel? =
        userDao.validateUser(userName, password)?.toModel()

    override suspend fun saveUser(user: UsersModel) {
        syncUsersWithTriggers(listOf(user.toEntity()), userDao)
    }

    override suspend fun saveUserBatch(list: List<UsersModel>) {
        syncUsersWithTriggers(list.map { it.toEntity() }, userDao)
    }

    override suspend fun deleteUser(id: String) {
        // Deleting is a soft delete that rewrites the row with isDeleted set to 1; an unknown id
        // returns without doing anything.
        val user = userDao.selectById(id) ?: return
        syncUsersWithTriggers(listOf(user.copy(isDeleted = 1)), userDao)
    }

    // Pull
    override suspend fun getUserAfter(version: Long): List<UsersModel> = emptyList()

    override suspend fun syncWithServer(remoteSource: UserRepository): Long =
        syncWithServer(remoteSource, null)

    suspend fun syncWithServer(remoteSource: UserRepository, forcedVersion: Long?): Long {
        // Sin versión forzada, parte de la versión máxima local
        val lastVersion = forcedVersion ?: (userDao.getMaxRowVersion() ?: 0L)
        val delta = remoteSource.getUserAfter(lastVersion)
        // With no new remote users, the starting version is returned unchanged, so a forced
        // download of an empty remote returns 0.
        if (delta.isEmpty()) return lastVersion

        syncUsersWithTriggers(delta.map { it.toEntity() }, userDao)
        // Falls back to lastVersion when the DAO reports no maximum.
        val newMax = userDao.getMaxRowVersion() ?: lastVersion
        SyncTracker.addRetrieved("User", delta.size)
        return newMax
    }

    override suspend fun downloadDelta() {
        // Does nothing when no remote source was supplied.
        remoteSource?.let { syncWithServer(it) }
    }

    override suspend fun forceDownloadAll() {
        // Starting from version 0 ignores the local maximum and requests every remote user.
        remoteSource?.let { syncWithServer(it, forcedVersion = 0L) }
    }

    override suspend fun uploadUnsynced() {
        val remote = remoteSource ?: return
        val unsynced = userDao.selectUnsynced()
        if (unsynced.isEmpty()) return
        var totalSuccess = 0
        // 50 registros por request
        val CHUNK = 50
        // For example, 120 unsynced rows become chunks of 50, 50 and 20.
        unsynced.chunked(CHUNK).forEach { chunk ->
            try {
                remote.saveUserBatch(chunk.map { it.toModel() })
            } catch (e: Exception) {
                println("[LocalUserRepository] Batch upload User failed: ${e.message}")
                return@forEach  // No marcar como synced si falla el batch
            }
            try {
                chunk.forEach { user ->
                    userDao.updateSyncStatus(id = user.id, syncStatus = 1, syncedAt = null)
                }
                // A chunk counts only after every row in it is marked; a failure partway through
                // leaves the earlier rows marked but uncounted.
                totalSuccess += chunk.size
            } catch (e: Exception) {
                println("[LocalUserRepository] Batch upload User failed: ${e.message}")
            }
        }
        if (totalSuccess > 0) {
            SyncTracker.addUploaded("User", totalSuccess)
        }
    }
}

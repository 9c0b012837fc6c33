package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import snr.keikopos.models.PagedResultModel

// The server's rows carry fields a model may lack, such as its rowVersion.
private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * One collection on the server, as JSON. GET {url}?after=V gives its rows with a larger rowVersion, deleted
 * ones too; POST {url} with a list stores each row by id under the server's next rowVersion. A status other
 * than 2xx throws, so callers keep their rows pending.
 */
class RemoteCollection<M>(val client: HttpClient, val url: String, private val serializer: KSerializer<M>) {
    private val listSerializer = ListSerializer(serializer)

    suspend fun after(version: Long): List<M> = get(url, listSerializer, "after" to version)

    suspend fun save(rows: List<M>) {
        client.post(url) {
            expectSuccess = true
            setBody(TextContent(json.encodeToString(listSerializer, rows), ContentType.Application.Json))
        }
    }

    /** Saves a changed copy of the first row that matches; false when the server holds none. */
    suspend fun update(match: (M) -> Boolean, change: (M) -> M): Boolean {
        val row = after(0).firstOrNull(match) ?: return false
        save(listOf(change(row)))
        return true
    }

    /** GET {url}/history: the server pages and filters as the local history does. */
    suspend fun history(search: String, page: Int, pageSize: Int, from: String?, to: String?): PagedResultModel<M> =
        get(
            "$url/history", PagedResultModel.serializer(serializer),
            "search" to search, "page" to page, "pageSize" to pageSize, "from" to from, "to" to to,
        )

    /** A null parameter is left out. */
    suspend fun <T> get(path: String, type: KSerializer<T>, vararg parameters: Pair<String, Any?>): T {
        val response = client.get(path) {
            expectSuccess = true
            parameters.forEach { (name, value) -> parameter(name, value) }
        }
        return json.decodeFromString(type, response.bodyAsText())
    }
}

inline fun <reified M> HttpClient.collection(baseUrl: String, name: String) =
    RemoteCollection(this, "$baseUrl/$name", serializer<M>())

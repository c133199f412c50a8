/*
 * Caches an answer per server, request and document version. A repeated request returns the kept
 * answer without calling send, and a miss drops the URI's answers for other versions.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.util.concurrent.ConcurrentHashMap

/**
 * Requests whose answers are kept while their document is unchanged: the same request for the same version of the
 * document is sent once.
 */
object LanguageServerRequests {
    data class Request<R>(val parts: List<Any?>, val uri: DocumentUri)

    /**
     * Version is null when no document is found for the URI.
     */
    private data class Key(val configuration: LanguageServerConfiguration<*>, val request: Request<*>, val version: Int?)

    private val answers = ConcurrentHashMap<Key, Result<Any?>>()

    fun <R> create(serverName: String?, uri: DocumentUri, range: TextRange, kind: Any?): Request<R> =
        Request(listOf(serverName, range, kind), uri)

    @Suppress("UNCHECKED_CAST")
    suspend fun <R> execute(project: Project, configuration: LanguageServerConfiguration<*>, request: Request<R>, send: suspend () -> R): R {
        val version = request.uri.findDocument(project)?.let { DocumentUri.lspVersionOf(it) }
        val key = Key(configuration, request, version)
        answers[key]?.let { return it.getOrNull() as R }
        /**
         * Example: asking at version 4 removes the URI's version 3 entries; a send that throws
         * stores nothing.
         */
        answers.keys.removeIf { it.request.uri == request.uri && it.version != version }
        return send().also { answers[key] = Result.success(it) }
    }
}

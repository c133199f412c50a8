/*
 * Holds one language server's state for a project and routes requests to it. The manager creates a
 * connection, sets process, calls connect with the lsp4j proxy, then sets initializeResult once
 * the server has answered initialize. Until connect runs, every request, notification and progress
 * cancel through server fails. The client, configuration and clientCapabilities are created with
 * the connection; the configuration reads the initialize result and capabilities from here.
 * PartialResultProgress carries one request's partial results from the client to whoever reads its
 * channel.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.SuspendingServiceFacade
import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService
import dev.j_a.ide.lsp.kotlin.services.awaitCancellable
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

typealias ServerHandle<T> = LanguageServerConnection<T>
typealias LanguageServerWrapper2 = LanguageServerConnection<out LanguageServer>

/**
 * A language server of a project: its process, the lsp4j proxy, the client that answers it and its configuration.
 */
class LanguageServerConnection<T : LanguageServer>(
    val project: Project,
    val descriptor: LanguageServerDescriptor<T>,
) {
    // SupervisorJob keeps one failed child from cancelling the others; the manager cancels this
    // scope when it is disposed.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val clientCapabilities: ClientCapabilities = ClientCapabilityFactory.createClientCapabilities()
    val client = LanguageClientImpl(project, descriptor, IntWorkDoneSequence(), clientCapabilities)
    val configuration = LanguageServerConfiguration(LanguageServerConfigurationId(descriptor.id), project, descriptor, this)

    /** The partial results of the requests that are waiting for them, by their partial result token. */
    val partialResultProgresses = ConcurrentHashMap<Either<String, Int>, PartialResultProgress<*>>()

    // Volatile because the manager sets it while other threads read it to decide whether the
    // server is running.
    @Volatile
    var process: Process? = null
        internal set

    // Null until the server answers initialize; the manager counts a connection as running only
    // once this is set and the process is alive.
    @Volatile
    var initializeResult: InitializeResult? = null
        internal set

    @Volatile
    private var languageServer: LanguageServer? = null

    val server: SuspendingIdeLanguageServer = object : SuspendingIdeLanguageServer, SuspendingServiceFacade {
        override val textDocumentService = SuspendingTextDocumentService(this)
        override val workspaceService = SuspendingWorkspaceService(this)

        override fun languageServer(): LanguageServer = checkNotNull(languageServer) { "${descriptor.id} is not started" }

        // With cancellable false, cancelling the caller cancels only the future made by thenApply,
        // not the proxy's own future.
        override suspend fun <R> request(argument: Any?, cancellable: Boolean, function: (LanguageServer) -> CompletableFuture<R>): R {
            configuration.logger.debug("request $argument")
            val future = function(languageServer())
            return if (cancellable) awaitCancellable(future) else awaitCancellable(future.thenApply { it })
        }

        override suspend fun notify(argument: Any?, function: (LanguageServer) -> Unit) {
            configuration.logger.debug("notification $argument")
            function(languageServer())
        }
    }

    // Must run before any request; after it, the facade's calls go to this proxy.
    internal fun connect(languageServer: LanguageServer) {
        this.languageServer = languageServer
    }

    suspend fun cancelWorkDoneProgress(token: Either<String, Int>) {
        server.languageServer().cancelProgress(WorkDoneProgressCancelParams(token))
    }

    override fun toString(): String = descriptor.id
}

/**
 * Receives the partial results of one request as parsed values on [channel]; an empty result completes it.
 */
class PartialResultProgress<V : Any>(
    val scope: CoroutineScope,
    val channel: Channel<V>,
    private val parse: (JsonArray) -> V,
) {
    suspend fun reportPartialResult(result: JsonArray) = channel.send(parse(result))

    fun complete() {
        channel.close()
    }
}

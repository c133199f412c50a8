/*
 * Starts a project's language servers lazily, when an editor opens a file that a registered
 * descriptor supports, and opens and closes that file for the servers along with the editor.
 * openFile runs startServers, which makes one connection and one start per descriptor id, then
 * opens the file for each server that came up. closeFile and runForFile work on that same per-file
 * result. start launches the process, wires the lsp4j launcher to it and runs the initialize
 * handshake. dispose shuts every started server down in parallel and ends its process.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.adapters.SuspendingLanguageClientAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Starts the language servers of a project for the files that are opened, and stops them when the project closes.
 */
class LanguageServerManager2(private val project: Project) : LanguageServerManager, Disposable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * One connection per descriptor id for the manager's life; entries are never removed.
     */
    private val connections = ConcurrentHashMap<String, ServerHandle<LanguageServer>>()
    /**
     * Entries are never removed, so each descriptor's start runs at most once, even when it
     * failed.
     */
    private val starts = ConcurrentHashMap<String, Deferred<Unit>>()
    private val openFiles = ConcurrentHashMap<VirtualFile, Deferred<List<LanguageServerConfiguration<*>>>>()

    private fun running(): List<ServerHandle<LanguageServer>> =
        connections.values.filter { it.initializeResult != null && it.process?.isAlive == true }

    override fun findServerConfigurations(predicate: LanguageServerConfiguration<*>.() -> Boolean): List<LanguageServerConfiguration<*>> =
        running().map { it.configuration }.filter(predicate)

    override fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>? =
        running().firstOrNull { it.configuration.id == id }?.configuration

    /**
     * Compares by identity, so only the configuration object that a connection created matches.
     */
    fun findConnection(configuration: LanguageServerConfiguration<*>): ServerHandle<LanguageServer>? =
        connections.values.firstOrNull { it.configuration === configuration }

    /**
     * Starts, once, each handed-in descriptor's server that supports [file]; returns the running ones that support it.
     */
    suspend fun startServers(file: VirtualFile): List<LanguageServerConfiguration<*>> {
        @Suppress("UNCHECKED_CAST")
        val handles = LanguageServerDescriptor.EP_NAME.extensionList.filter { it.isSupported(file) }.map { descriptor ->
            connections.computeIfAbsent(descriptor.id) { LanguageServerConnection(project, descriptor as LanguageServerDescriptor<LanguageServer>) }
        }
        // Callers for files of the same server await the same Deferred; processServers logs a
        // failed start instead of throwing, so awaitAll does not throw for it.
        handles.map { handle -> starts.computeIfAbsent(handle.descriptor.id) { scope.async { processServers(listOf(handle)) } } }
            .awaitAll()
        // A server that failed to start or whose process died is left out: with two supporting
        // descriptors and one failed start, one configuration is returned.
        return handles.filter { it in running() }.map { it.configuration }
    }

    suspend fun processServers(servers: List<ServerHandle<LanguageServer>>) {
        for (handle in servers) {
            try {
                start(handle)
            } catch (e: Exception) {
                handle.configuration.logger.warn("${handle.descriptor.id} did not start", e)
                handle.process?.destroy()
            }
        }
    }

    private suspend fun start(handle: ServerHandle<LanguageServer>) {
        val process = ProcessBuilder(handle.descriptor.createCommandLine(project))
            .directory(File(project.basePath))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // The process is set on the handle before anything else can fail, so the catch in
        // processServers can destroy it.
        handle.process = process
        handle.client.setServer(handle)
        handle.client.setConfiguration(handle.configuration)
        // The launcher reads the server's output as its input and writes requests to the server's
        // input.
        val launcher = LSPLauncher.createClientLauncher(
            SuspendingLanguageClientAdapter(handle.client, handle.scope), process.inputStream, process.outputStream,
        )
        launcher.startListening()
        // From here the facade's requests and notifications reach this proxy.
        handle.connect(launcher.remoteProxy)

        val params = InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            // Null when the project has no base directory.
            rootUri = project.baseDir?.url
            workspaceFolders = handle.client.getWorkspaceFolders()
            capabilities = handle.clientCapabilities
        }
        val result = launcher.remoteProxy.initialize(params).await()
        // Capabilities are stored before initializeResult, so by the time running() reports the
        // server, the client already knows what it provides.
        handle.client.serverCapabilities.initialize(result.capabilities)
        handle.initializeResult = result
        // The initialized notification follows the initialize answer, and settings are pushed only
        // after it.
        launcher.remoteProxy.initialized(InitializedParams())
        handle.descriptor.clientConfiguration.settings?.let {
            launcher.remoteProxy.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(it))
        }
    }

    /** Starts the file's servers and opens the file for them; the result completes when the servers have it. */
    fun openFile(file: VirtualFile): Deferred<List<LanguageServerConfiguration<*>>> = openFiles.computeIfAbsent(file) {
        // computeIfAbsent keeps one Deferred per file, so a file opened twice is started and
        // opened once until closeFile removes it.
        scope.async {
            startServers(file).onEach { configuration ->
                DocumentSyncUtils.open(configuration, file)
            }
        }
    }

    fun closeFile(file: VirtualFile) {
        // Removing first lets a later open start afresh; awaiting the open makes the close follow
        // it.
        val opened = openFiles.remove(file) ?: return
        scope.launch { opened.await().forEach { DocumentSyncUtils.close(it, file) } }
    }

    /** Runs [block] for each server that has the file open, before it returns. */
    fun runForFile(file: VirtualFile, block: suspend (LanguageServerConfiguration<*>) -> Unit) {
        val opened = openFiles[file] ?: return
        // Blocks the calling thread, also while the file's servers are still starting; a file that
        // was never opened, or was closed, runs nothing.
        runBlocking { opened.await().forEach { block(it) } }
    }

    /** Starts [block] at once in the caller's thread, up to its first suspension. */
    fun launch(block: suspend () -> Unit) {
        scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { block() }
    }

    /** Each server gets shutdown and exit, and its process ends. */
    override fun dispose() {
        // Servers shut down in parallel; each gets up to 5 seconds for shutdown and exit, then up
        // to 5 more for its process to end before it is forcibly destroyed.
        runBlocking {
            connections.values.filter { it.process != null }.map { handle ->
                scope.async {
                    // runCatching keeps a failed shutdown from skipping the process wait and
                    // cleanup below.
                    runCatching {
                        withTimeoutOrNull(5_000) {
                            if (handle.initializeResult != null && handle.process?.isAlive == true) {
                                handle.server.languageServer().shutdown().await()
                                handle.server.languageServer().exit()
                            }
                        }
                    }
                    // Non-null by the filter above.
                    val process = handle.process!!
                    if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
                    handle.client.dispose()
                    handle.scope.cancel()
                }
            }.awaitAll()
        }
        // Cancelled last, after every shutdown started in it has finished.
        scope.cancel()
    }
}

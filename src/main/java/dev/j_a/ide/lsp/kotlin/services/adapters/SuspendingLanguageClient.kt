/*
 * Adapts a suspending client implementation to lsp4j's LanguageClient, which lsp4j calls from its
 * own threads. Each override takes one of three paths. request runs the call as a coroutine in
 * scope via future, so lsp4j gets a CompletableFuture for its answer. done does the same for
 * answers without content and completes with null. notification launches without returning
 * anything, with failures caught by RunSafely. telemetryEvent, notifyProgress and logTrace instead
 * call the client directly on the caller's thread.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/** The suspending mirror of lsp4j's [LanguageClient]. */
interface SuspendingLanguageClient {
    suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    suspend fun registerCapabilities(params: RegistrationParams)
    suspend fun unregisterCapabilities(params: UnregistrationParams)
    fun telemetryEvent(obj: Any?)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun logMessage(params: MessageParams)
    suspend fun getWorkspaceFolders(): List<WorkspaceFolder>
    suspend fun getConfigurationValues(params: ConfigurationParams): List<Any?>
    suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams)
    fun handleProgress(params: ProgressParams)
    fun logTrace(params: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlayValues()
    suspend fun refreshWorkspaceDiagnostics()
}

/**
 * The [LanguageClient] lsp4j calls: requests run as coroutines in [scope]; notifications start at once, in the
 * order they arrive, and a failure is logged.
 */
class SuspendingLanguageClientAdapter(
    private val client: SuspendingLanguageClient,
    private val scope: CoroutineScope,
) : LanguageClient {
    /**
     * The future is a child of scope: an exception from block completes it exceptionally, and
     * cancelling scope cancels any pending answer.
     */
    private fun <R> request(block: suspend () -> R): CompletableFuture<R> = scope.future { block() }

    /**
     * The explicit null gives the CompletableFuture<Void?> that lsp4j declares for answers without
     * content.
     */
    private fun done(block: suspend () -> Unit): CompletableFuture<Void?> = scope.future { block(); null }

    private fun notification(name: String, block: suspend () -> Unit) {
        // UNDISPATCHED runs the block on the calling thread up to its first suspension, so
        // notifications start in the order lsp4j delivers them. RunSafely logs and swallows any
        // exception other than cancellation, so a failing handler does not cancel scope.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { RunSafely.run(name) { block() } }
    }

    override fun applyEdit(params: ApplyWorkspaceEditParams) = request { client.applyWorkspaceEdit(params) }
    override fun registerCapability(params: RegistrationParams) = done { client.registerCapabilities(params) }
    override fun unregisterCapability(params: UnregistrationParams) = done { client.unregisterCapabilities(params) }
    /**
     * Runs synchronously on lsp4j's thread, with no coroutine around it.
     */
    override fun telemetryEvent(obj: Any?) = client.telemetryEvent(obj)
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = notification("publishDiagnostics") { client.publishDiagnostics(diagnostics) }
    override fun showMessage(messageParams: MessageParams) = notification("showMessage") { client.showMessage(messageParams) }
    override fun showMessageRequest(requestParams: ShowMessageRequestParams) = request { client.showMessageRequest(requestParams) }
    override fun showDocument(params: ShowDocumentParams) = request { client.showDocument(params) }
    override fun logMessage(message: MessageParams) = notification("logMessage") { client.logMessage(message) }
    override fun workspaceFolders() = request { client.getWorkspaceFolders() }
    override fun configuration(configurationParams: ConfigurationParams) = request { client.getConfigurationValues(configurationParams) }
    override fun createProgress(params: WorkDoneProgressCreateParams) = done { client.createWorkDoneProgress(params) }
    override fun notifyProgress(params: ProgressParams) = client.handleProgress(params)
    override fun logTrace(params: LogTraceParams) = client.logTrace(params)
    override fun refreshSemanticTokens() = done { client.refreshSemanticTokens() }
    override fun refreshCodeLenses() = done { client.refreshCodeLenses() }
    override fun refreshInlayHints() = done { client.refreshInlayHints() }
    /**
     * lsp4j's refreshInlineValues maps to the client's refreshInlayValues.
     */
    override fun refreshInlineValues() = done { client.refreshInlayValues() }
    override fun refreshDiagnostics() = done { client.refreshWorkspaceDiagnostics() }
}

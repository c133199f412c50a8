/*
 * Wraps lsp4j's future-based LanguageServer in suspending calls. SuspendingTextDocumentService and
 * SuspendingWorkspaceService each hold a SuspendingServiceFacade and turn each method into a
 * single facade call. Notifications go through notify; requests go through request, with the
 * params as argument and a lambda that calls the matching lsp4j method on the proxy.
 * awaitCancellable bridges a CompletableFuture to a coroutine: it unwraps a CompletionException to
 * its cause and cancels the future when the awaiting coroutine is cancelled.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.suspendCancellableCoroutine
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/**
 * Every suspending call to a server goes through [request]: it calls the lsp4j proxy and awaits its answer;
 * a cancelled coroutine cancels the request, which lsp4j passes on as `$/cancelRequest`.
 */
interface SuspendingServiceFacade {
    /**
     * argument is the params object of the call, the same object the lambda sends. Every caller in
     * these services leaves cancellable at its default of true.
     */
    suspend fun <R> request(argument: Any?, cancellable: Boolean = true, function: (LanguageServer) -> CompletableFuture<R>): R

    /**
     * Notifications get no answer, so only the lambda's Unit completes.
     */
    suspend fun notify(argument: Any?, function: (LanguageServer) -> Unit)
}

/** The suspending view of a language server. */
interface SuspendingLanguageServer<T : LanguageServer> {
    val textDocumentService: SuspendingTextDocumentService
    val workspaceService: SuspendingWorkspaceService
}

/**
 * Each method passes its params twice: as the facade's argument and inside the lambda to the lsp4j
 * call.
 */
class SuspendingTextDocumentService(private val facade: SuspendingServiceFacade) {
    /**
     * The five document sync messages all go through notify, so none of them has a result to
     * await.
     */
    suspend fun didOpen(params: DidOpenTextDocumentParams) = facade.notify(params) { it.textDocumentService.didOpen(params) }
    suspend fun didChange(params: DidChangeTextDocumentParams) = facade.notify(params) { it.textDocumentService.didChange(params) }
    suspend fun didClose(params: DidCloseTextDocumentParams) = facade.notify(params) { it.textDocumentService.didClose(params) }
    suspend fun didSave(params: DidSaveTextDocumentParams) = facade.notify(params) { it.textDocumentService.didSave(params) }
    suspend fun willSave(params: WillSaveTextDocumentParams) = facade.notify(params) { it.textDocumentService.willSave(params) }

    suspend fun references(params: ReferenceParams): List<Location>? =
        facade.request(params) { it.textDocumentService.references(params) }

    suspend fun definition(params: DefinitionParams): Either<List<Location>, List<LocationLink>>? =
        facade.request(params) { it.textDocumentService.definition(params) }

    suspend fun implementation(params: ImplementationParams): Either<List<Location>, List<LocationLink>> =
        facade.request(params) { it.textDocumentService.implementation(params) }

    suspend fun selectionRange(params: SelectionRangeParams): List<SelectionRange>? =
        facade.request(params) { it.textDocumentService.selectionRange(params) }

    suspend fun documentHighlight(params: DocumentHighlightParams): List<DocumentHighlight> =
        facade.request(params) { it.textDocumentService.documentHighlight(params) }

    suspend fun hover(params: HoverParams): Hover? = facade.request(params) { it.textDocumentService.hover(params) }

    suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams): List<CallHierarchyItem>? =
        facade.request(params) { it.textDocumentService.prepareCallHierarchy(params) }

    suspend fun incomingCalls(params: CallHierarchyIncomingCallsParams): List<CallHierarchyIncomingCall>? =
        facade.request(params) { it.textDocumentService.callHierarchyIncomingCalls(params) }

    suspend fun inlayHint(params: InlayHintParams): List<InlayHint> =
        facade.request(params) { it.textDocumentService.inlayHint(params) }

    /**
     * The hint itself is the params: the server gets it back to fill in fields such as the
     * tooltip.
     */
    suspend fun resolveInlayHint(params: InlayHint): InlayHint =
        facade.request(params) { it.textDocumentService.resolveInlayHint(params) }

    suspend fun semanticTokensFull(params: SemanticTokensParams): SemanticTokens? =
        facade.request(params) { it.textDocumentService.semanticTokensFull(params) }

    /**
     * The params carry the resultId of an earlier full or delta answer. The answer is either a
     * whole new token set or edits to that earlier one.
     */
    suspend fun semanticTokensFullDelta(params: SemanticTokensDeltaParams): Either<SemanticTokens, SemanticTokensDelta> =
        facade.request(params) { it.textDocumentService.semanticTokensFullDelta(params) }

    suspend fun documentLink(params: DocumentLinkParams): List<DocumentLink>? =
        facade.request(params) { it.textDocumentService.documentLink(params) }

    suspend fun codeAction(params: CodeActionParams): List<Either<Command, CodeAction>>? =
        facade.request(params) { it.textDocumentService.codeAction(params) }

    suspend fun resolveCodeAction(params: CodeAction): CodeAction? =
        facade.request(params) { it.textDocumentService.resolveCodeAction(params) }

    /**
     * The three shapes are the LSP answers: a bare range, a range with placeholder text, or a
     * request to use the client's default behavior.
     */
    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        facade.request(params) { it.textDocumentService.prepareRename(params) }

    suspend fun rename(params: RenameParams): WorkspaceEdit? = facade.request(params) { it.textDocumentService.rename(params) }

    /** Servers answer null where nothing is linked, so the type is lsp4j's own. */
    suspend fun linkedEditingRange(params: LinkedEditingRangeParams) =
        facade.request(params) { it.textDocumentService.linkedEditingRange(params) }

    /**
     * Pull diagnostics for one document; the report is either a full one or an unchanged one
     * against a previous result id.
     */
    suspend fun diagnostic(params: DocumentDiagnosticParams): DocumentDiagnosticReport =
        facade.request(params) { it.textDocumentService.diagnostic(params) }
}

class SuspendingWorkspaceService(private val facade: SuspendingServiceFacade) {
    suspend fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) =
        facade.notify(params) { it.workspaceService.didChangeWatchedFiles(params) }

    suspend fun didChangeConfiguration(params: DidChangeConfigurationParams) =
        facade.notify(params) { it.workspaceService.didChangeConfiguration(params) }

    /**
     * A command's result is arbitrary JSON content, so it comes back untyped.
     */
    suspend fun executeCommand(params: ExecuteCommandParams): Any? =
        facade.request(params) { it.workspaceService.executeCommand(params) }

    suspend fun diagnostic(params: WorkspaceDiagnosticParams): WorkspaceDiagnosticReport =
        facade.request(params) { it.workspaceService.diagnostic(params) }
}

/** Awaits [future]; cancelling the caller cancels the future. */
internal suspend fun <R> awaitCancellable(future: CompletableFuture<R>): R = suspendCancellableCoroutine { cont ->
    future.whenComplete { value, error ->
        if (error == null) cont.resumeWith(Result.success(value))
        else cont.resumeWith(Result.failure((error as? java.util.concurrent.CompletionException)?.cause ?: error))
    }
    // If the coroutine is cancelled first, future.cancel completes the future exceptionally. The
    // whenComplete handler then resumes a continuation that is already cancelled, and that resume
    // is ignored.
    cont.invokeOnCancellation { future.cancel(true) }
}

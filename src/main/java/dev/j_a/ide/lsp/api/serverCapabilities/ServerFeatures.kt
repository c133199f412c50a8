/*
 * Declares each server feature the client checks as a ServerFeature, pairing a request method and
 * an optional option name with a predicate over the server's static capabilities. Most predicates
 * read lsp4j's Either-typed provider fields through the private enabled helper. A few read the
 * options object directly or only test for non-null. Features that share a method, such as rename
 * and prepareRename, differ only by option.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A feature a server provides, statically in its capabilities or by a dynamic registration of [method]
 * (whose options must set [option] to true, where one is named).
 */
class ServerFeature(val method: String, val option: String? = null, internal val isProvided: (ServerCapabilities) -> Boolean) {
    /**
     * For example, prepareRename prints as `textDocument/rename#prepareProvider`, and rename
     * prints as the bare method.
     */
    override fun toString(): String = method + (option?.let { "#$it" } ?: "")
}

/**
 * Null means not provided. A right value (an options object) counts as provided whatever it holds.
 * A left value counts only when it is true, so a plain `false` is off.
 */
private fun Either<Boolean, *>?.enabled(): Boolean = this != null && (isRight || left == true)

object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.enabled() }
        /**
         * Only the options form can set prepareProvider, so a server that answers a plain `true`
         * for rename reports no prepare support.
         */
        val prepareRename = ServerFeature("textDocument/rename", "prepareProvider") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.enabled() }
        val references = ServerFeature("textDocument/references") { it.referencesProvider.enabled() }
        val definition = ServerFeature("textDocument/definition") { it.definitionProvider.enabled() }
        val implementation = ServerFeature("textDocument/implementation") { it.implementationProvider.enabled() }
        val codeAction = ServerFeature("textDocument/codeAction") { it.codeActionProvider.enabled() }
        val codeActionResolve = ServerFeature("textDocument/codeAction", "resolveProvider") { it.codeActionProvider?.right?.resolveProvider == true }
        val documentHighlight = ServerFeature("textDocument/documentHighlight") { it.documentHighlightProvider.enabled() }
        val documentLink = ServerFeature("textDocument/documentLink") { it.documentLinkProvider != null }
        val hover = ServerFeature("textDocument/hover") { it.hoverProvider.enabled() }
        val selectionRange = ServerFeature("textDocument/selectionRange") { it.selectionRangeProvider.enabled() }
        val callHierarchy = ServerFeature("textDocument/prepareCallHierarchy") { it.callHierarchyProvider.enabled() }
        val inlayHint = ServerFeature("textDocument/inlayHint") { it.inlayHintProvider.enabled() }
        val inlayHintResolve = ServerFeature("textDocument/inlayHint", "resolveProvider") { it.inlayHintProvider?.right?.resolveProvider == true }
        /**
         * Looks only at the full part of the semantic tokens options, so a provider that offers
         * only range tokens reports unsupported.
         */
        val semanticTokens = ServerFeature("textDocument/semanticTokens") { it.semanticTokensProvider?.full.enabled() }
        val semanticTokensDelta = ServerFeature("textDocument/semanticTokens", "full.delta") { it.semanticTokensProvider?.full?.right?.delta == true }
        val diagnostic = ServerFeature("textDocument/diagnostic") { it.diagnosticProvider != null }
        val willSave = ServerFeature("textDocument/willSave") { it.textDocumentSync?.right?.willSave == true }
        /**
         * Supported when sync is a kind other than None, or when the options form sets save. An
         * options object without save, or the kind None, reports no didSave.
         */
        val didSave = ServerFeature("textDocument/didSave") { sync ->
            sync.textDocumentSync?.let { it.isLeft && it.left != TextDocumentSyncKind.None || it.right?.save != null } == true
        }
    }

    object Workspace {
        val diagnostic = ServerFeature("workspace/diagnostic", "workspaceDiagnostics") { it.diagnosticProvider?.isWorkspaceDiagnostics == true }
        val executeCommand = ServerFeature("workspace/executeCommand") { it.executeCommandProvider != null }
    }
}

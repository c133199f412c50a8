/*
 * Names the client capabilities that features check before using an LSP method. Each ClientFeature
 * holds a test over ClientCapabilities, and the contains operator lets code write feature in
 * capabilities, as LanguageServerConfiguration.isSupported does.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may declare in its capabilities. */
class ClientFeature(val name: String, internal val isDeclared: (ClientCapabilities) -> Boolean) {
    /**
     * Prints the method name, such as textDocument/rename.
     */
    override fun toString(): String = name
}

/**
 * The feature's test runs on every check; nothing is cached.
 */
operator fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isDeclared(this)

object ClientFeatures {
    object TextDocument {
        /**
         * Most tests only ask whether the capability object is present, so an object present with
         * all fields false still counts as declared.
         */
        val rename = ClientFeature("textDocument/rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument/linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
        val references = ClientFeature("textDocument/references") { it.textDocument?.references != null }
        val definition = ClientFeature("textDocument/definition") { it.textDocument?.definition != null }
        val implementation = ClientFeature("textDocument/implementation") { it.textDocument?.implementation != null }
        val codeAction = ClientFeature("textDocument/codeAction") { it.textDocument?.codeAction != null }
        /**
         * The resolve features need resolveSupport inside the capability: a codeAction capability
         * without it declares codeAction but not codeActionResolve.
         */
        val codeActionResolve = ClientFeature("codeAction/resolve") { it.textDocument?.codeAction?.resolveSupport != null }
        val documentHighlight = ClientFeature("textDocument/documentHighlight") { it.textDocument?.documentHighlight != null }
        val documentLink = ClientFeature("textDocument/documentLink") { it.textDocument?.documentLink != null }
        val hover = ClientFeature("textDocument/hover") { it.textDocument?.hover != null }
        val selectionRange = ClientFeature("textDocument/selectionRange") { it.textDocument?.selectionRange != null }
        val callHierarchy = ClientFeature("textDocument/prepareCallHierarchy") { it.textDocument?.callHierarchy != null }
        val inlayHint = ClientFeature("textDocument/inlayHint") { it.textDocument?.inlayHint != null }
        val inlayHintResolve = ClientFeature("inlayHint/resolve") { it.textDocument?.inlayHint?.resolveSupport != null }
        val semanticTokens = ClientFeature("textDocument/semanticTokens") { it.textDocument?.semanticTokens != null }
        val diagnostic = ClientFeature("textDocument/diagnostic") { it.textDocument?.diagnostic != null }
        val synchronization = ClientFeature("textDocument/synchronization") { it.textDocument?.synchronization != null }
    }

    object Workspace {
        /**
         * Tests the workspace's diagnostics field.
         */
        val diagnostic = ClientFeature("workspace/diagnostic") { it.workspace?.diagnostics != null }
        val didChangeWatchedFiles = ClientFeature("workspace/didChangeWatchedFiles") { it.workspace?.didChangeWatchedFiles != null }
    }

    object Window {
        /**
         * workDoneProgress is a Boolean, so null counts as not declared.
         */
        val workDoneProgressCreate = ClientFeature("window/workDoneProgress/create") { it.window?.workDoneProgress == true }
    }
}

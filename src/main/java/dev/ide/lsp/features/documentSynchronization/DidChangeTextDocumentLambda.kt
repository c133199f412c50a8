/*
 * Holds a versioned document identifier and its list of content changes, and when invoked with a
 * suspending language server as receiver, sends them together as one didChange notification.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/**
 * DidChangeTextDocument
 */
internal class DidChangeTextDocumentLambda(
    private val identifier: VersionedTextDocumentIdentifier,
    private val changes: List<TextDocumentContentChangeEvent>,
) {

    /**
     * Sends the change document event to the language server.
     */
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        // The changes go in their list order, which the protocol applies one after another.
        textDocumentService.didChange(
            DidChangeTextDocumentParams(/* textDocument = */identifier, /* contentChanges = */changes)
        )
    }
}

/*
 * Holds a document URI and, when invoked with a suspending language server as receiver, sends a
 * didClose notification for it.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * DidCloseTextDocument
 */
internal class DidCloseTextDocumentLambda(private val uri: DocumentUri) {

    /**
     * Sends the close document event to the language server.
     */
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        // Close params carry only an identifier, so the URI is converted and no text is sent.
        textDocumentService.didClose(DidCloseTextDocumentParams(/* textDocument = */uri.asIdentifier()))
    }
}

package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * DidSaveTextDocument
 */
internal class DidSaveTextDocumentLambda(private val params: DidSaveTextDocumentParams) {

    /**
     * Sends the save document event to the language server.
     */
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        textDocumentService.didSave(params)
    }
}

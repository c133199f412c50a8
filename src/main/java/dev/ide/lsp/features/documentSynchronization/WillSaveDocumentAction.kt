/*
 * Forwards prebuilt willSave parameters to a language server's text document service unchanged.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal class WillSaveDocumentAction(
    private val params: WillSaveTextDocumentParams,

    ) {

    /**
     * As an extension, it targets whichever server the caller invokes it on.
     */
    suspend fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        textDocumentService.willSave(
            params
        )
    }
}

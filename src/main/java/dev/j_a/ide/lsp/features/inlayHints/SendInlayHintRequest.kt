/*
 * Binds inlay hint parameters to one configuration so sendRequest can be passed as a function
 * reference that sends the request asynchronously through it.
 */
package dev.j_a.ide.lsp.features.inlayHints

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams

internal class SendInlayHintRequest(private val configuration: LanguageServerConfiguration<*>, val params: InlayHintParams) {
    suspend fun sendRequest(): List<InlayHint> {
        return configuration.sendRequestAsync {
            it.textDocumentService.inlayHint(params)
        }
    }
}

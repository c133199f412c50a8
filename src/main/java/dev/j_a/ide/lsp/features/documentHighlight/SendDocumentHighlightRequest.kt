/*
 * A callable object that turns a document URI and a position into a documentHighlight call on a
 * suspending server, so it can be passed wherever a suspend function over the server is expected.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.services.LanguageServer

internal class SendDocumentHighlightRequest(
    private val uri: DocumentUri,
    private val pos: Position
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<DocumentHighlight> {
    /**
     * The URI becomes the text document identifier of the params, and the server's list of
     * highlights is returned unchanged.
     */
    override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<DocumentHighlight> =
        server.textDocumentService.documentHighlight(
            DocumentHighlightParams(uri.asIdentifier(), pos),
        )
}

/*
 * Issues the selection range call for one document and one position against a given server,
 * returning the server's ranges or null.
 */
package dev.lsp.features.selectionRange

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class SelectionRangeRequestSender(
    private val identifier: TextDocumentIdentifier,
    private val position: Position
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<SelectionRange>? {

    override suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<SelectionRange>? {
        // The protocol accepts a list of positions, so the single position is wrapped, and the
        // reply concerns only that one.
        val params = SelectionRangeParams(identifier, listOf(position))
        return server.textDocumentService.selectionRange(params)
    }
}

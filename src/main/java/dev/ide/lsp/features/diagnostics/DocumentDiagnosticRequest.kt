/*
 * Wraps one pull-diagnostics request for a single document, sent to whichever server is passed in.
 */
package dev.ide.lsp.features.diagnostics

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class DocumentDiagnosticRequest(
    private val identifier: VersionedTextDocumentIdentifier,
    private val previousReport: PreviousReport?,
) {
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): DocumentDiagnosticReport =
        server.textDocumentService.diagnostic(
            DocumentDiagnosticParams(identifier).also {
                // With no previous report the result id stays null, so the server sends a full
                // report; a known id lets it answer that nothing changed.
                it.previousResultId = previousReport?.resultId
            }
        )
}

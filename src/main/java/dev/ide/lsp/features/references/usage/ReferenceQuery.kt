/*
 * Wraps a references request as a suspending function of the server, so ReferenceLocationsRequest
 * can pass it to sendRequestAsync, which runs it against a server and returns the locations or
 * null.
 */
package dev.ide.lsp.features.references.usage

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.services.LanguageServer

/** Sends a references request, including the declaration, for [position] in the document [uri]. */
internal class ReferenceQuery(
  private val uri: DocumentUri,
  private val position: Position,
) : suspend (SuspendingLanguageServer<out LanguageServer>) -> List<Location>? {

  override suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<Location>? {
    // ReferenceParams takes a TextDocumentIdentifier, so the URI is converted; the position goes
    // through unchanged, in zero-based LSP coordinates.
    val params = ReferenceParams(uri.asIdentifier(), position, ReferenceContext(true))
    return server.textDocumentService
      .references(params)
  }
}

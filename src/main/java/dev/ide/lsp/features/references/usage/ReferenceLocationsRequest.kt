package dev.ide.lsp.features.references.usage

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position

/** Requests the references at [position] in the document [uri] from the language server. */
internal class ReferenceLocationsRequest(
  private val configuration: LanguageServerConfiguration<*>,
  private val uri: DocumentUri,
  private val position: Position,
) {

  suspend fun resume(): List<Location>? {
    return configuration.sendRequestAsync(ReferenceQuery(uri, position))
  }
}

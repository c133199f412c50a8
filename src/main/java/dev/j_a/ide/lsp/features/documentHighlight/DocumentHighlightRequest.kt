/*
 * Converts an editor offset into a language server position using the configuration's position
 * encoding, then sends a document highlight request for that position and suspends until the
 * highlight list comes back.
 */
package dev.j_a.ide.lsp.features.documentHighlight

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DocumentHighlight

internal class DocumentHighlightRequest(
    private val configuration: LanguageServerConfiguration<*>,
    private val hostDocument: Document,
    private val offset: Int,
    private val uri: DocumentUri,
) {
    suspend fun startRequest(): List<DocumentHighlight> {
        // reuse the current read access if there is one instead of scheduling a new read action
        val pos = if (ApplicationManager.getApplication().isReadAccessAllowed) {
            hostDocument.resolvePosition(offset)
        } else {
            // Outside read access, the offset is resolved inside a suspending read action, so the
            // document can't change while the offset is turned into a position.
            readAction { hostDocument.resolvePosition(offset) }
        }

        return configuration.sendRequestAsync(
            SendDocumentHighlightRequest(uri, pos)
        )
    }

    /**
     * The line and character come from the configuration's encoding.
     */
    private fun Document.resolvePosition(offset: Int) =
        configuration.positionEncoding.offsetToPosition(this, offset)
}

/*
 * Builds and sends a selection range request for one editor offset. The offset is first converted
 * to a protocol position under a read action. A SelectionRangeRequestSender holding that position
 * is then dispatched through the configuration.
 */
package dev.lsp.features.selectionRange

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Converts the editor offset to a language server position and requests the selection ranges for it.
 */
internal class SelectionRangeRequestLambda(
    private val configuration: LanguageServerConfiguration<*>,
    private val editor: Editor,
    private val offset: Int,
    private val identifier: TextDocumentIdentifier
) : suspend () -> List<SelectionRange>? {

    override suspend operator fun invoke(): List<SelectionRange>? {
        // Reading the document needs a read action, and it is held only for the conversion.
        val position = readAction {
            toPosition(configuration, editor, offset)
        }
        val request = SelectionRangeRequestSender(identifier, position)
        // The configuration's result is returned unchanged and may be null.
        return configuration.sendRequestAsync(request)
    }

    private fun toPosition(configuration: LanguageServerConfiguration<*>, editor: Editor, offset: Int): Position {
        // The configuration's position encoding sets the column units used for the server.
        return configuration.positionEncoding.offsetToPosition(editor.document, offset)
    }
}

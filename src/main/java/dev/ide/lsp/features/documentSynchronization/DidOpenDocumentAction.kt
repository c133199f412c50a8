/*
 * Tells a language server that one file was opened, then calls DocumentSyncUtils.sync for that
 * file and configuration. The item is built in a read action from the file's IntelliJ document; if
 * the file has no document, neither the notification nor the sync happens.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.ide.lsp.impl.DocumentSyncUtils
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.services.LanguageServer

internal class DidOpenDocumentAction(
    private val configuration: LanguageServerConfiguration<*>,
    private val file: VirtualFile,
) {

    suspend fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        // A null item here skips both the didOpen call and the sync.
        val item = readAction { createDocumentItem(file, configuration) } ?: return

        textDocumentService.didOpen(DidOpenTextDocumentParams(item))

        DocumentSyncUtils.sync(configuration, file)
    }

    private fun createDocumentItem(
        file: VirtualFile,
        configuration: LanguageServerConfiguration<*>,
    ): TextDocumentItem? {
        return FileDocumentManager.getInstance().getDocument(file)?.let { document ->
            val languageId = configuration.descriptor.getLanguageId(file)
            // Sends the whole document text with the version DocumentUri.lspVersionOf derives from
            // that document.
            TextDocumentItem(
                DocumentUri.of(file).toString(),
                languageId,
                DocumentUri.lspVersionOf(document),
                document.charsSequence.toString()
            )
        }
    }
}

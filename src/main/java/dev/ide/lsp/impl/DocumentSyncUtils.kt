/*
 * Sends the document lifecycle notifications to each server. open marks the file as managed by the
 * server's client and sends didOpen. sync attaches one listener per server and document that sends
 * didChange while the file is managed. save sends willSave or didSave, and close unmanages the
 * file and sends didClose. The change listener checks isManaged on every change, so changes made
 * before open or after close are not sent, even though the listener stays.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.features.documentSynchronization.DidChangeTextDocumentLambda
import dev.ide.lsp.features.documentSynchronization.DidCloseTextDocumentLambda
import dev.ide.lsp.features.documentSynchronization.DidOpenDocumentAction
import dev.ide.lsp.features.documentSynchronization.DidSaveTextDocumentLambda
import dev.ide.lsp.features.documentSynchronization.WillSaveDocumentAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentSaveReason
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the servers' copies of the documents in step with the editor: open, change, save and close.
 */
object DocumentSyncUtils {
    /**
     * Pairs of server and document that already have a listener, so sync adds at most one per
     * pair.
     */
    private val listening = ConcurrentHashMap.newKeySet<Pair<LanguageServerConfiguration<*>, Document>>()

    private fun connection(configuration: LanguageServerConfiguration<*>) =
        (LanguageServerManager.getInstance(configuration.project) as LanguageServerManager2).findConnection(configuration)

    /**
     * The sync setting is either a kind or options that hold the change kind. Without a
     * connection, capabilities or kind, it counts as None.
     */
    private fun syncKind(configuration: LanguageServerConfiguration<*>): TextDocumentSyncKind {
        val sync = connection(configuration)?.initializeResult?.capabilities?.textDocumentSync ?: return TextDocumentSyncKind.None
        return (if (sync.isLeft) sync.left else sync.right.change) ?: TextDocumentSyncKind.None
    }

    private fun isManaged(configuration: LanguageServerConfiguration<*>, uri: DocumentUri) =
        connection(configuration)?.client?.isManaged(uri) == true

    /** Sends `didOpen` once for the file. */
    suspend fun open(configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        val client = connection(configuration)?.client ?: return
        // didOpen goes out only when manage returns true.
        if (!client.manage(file)) return
        configuration.sendRequestAsync { with(DidOpenDocumentAction(configuration, file)) { it.invoke() } }
    }

    /** From now on each change of the file's document is sent to the server, as its sync kind asks. */
    fun sync(configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        if (!listening.add(configuration to document)) return
        val uri = DocumentUri.of(file)
        document.addDocumentListener(object : DocumentListener {
            // The changed range in the old text. It is taken before the change, since its end
            // can't be computed once the old fragment is gone.
            private var range: Range? = null

            override fun beforeDocumentChange(event: DocumentEvent) {
                val encoding = configuration.positionEncoding
                range = Range(
                    encoding.offsetToPosition(event.document, event.offset),
                    encoding.offsetToPosition(event.document, event.offset + event.oldFragment.length),
                )
            }

            override fun documentChanged(event: DocumentEvent) {
                // Changes to a document the server doesn't have are not sent.
                if (!isManaged(configuration, uri)) return
                val change = when (syncKind(configuration)) {
                    // Incremental sends the old range with the new text, Full sends the whole
                    // document, and None sends nothing.
                    TextDocumentSyncKind.Incremental -> TextDocumentContentChangeEvent(range, event.newFragment.toString())
                    TextDocumentSyncKind.Full -> TextDocumentContentChangeEvent(event.document.getText())
                    else -> return
                }
                // The identifier carries the document's version after this change.
                val lambda = DidChangeTextDocumentLambda(uri.asVersionedIdentifier(event.document), listOf(change))
                // started at once, so that the changes reach the server in order
                connection(configuration)?.scope?.launch(start = CoroutineStart.UNDISPATCHED) {
                    configuration.sendRequestAsync { with(lambda) { it.invoke() } }
                }
            }
        })
    }

    /** Before a save `willSave`, after it `didSave` (with the text if the server asks for it), each where wanted. */
    suspend fun save(configuration: LanguageServerConfiguration<*>, file: VirtualFile, document: Document, saved: Boolean) {
        val uri = DocumentUri.of(file)
        if (!isManaged(configuration, uri)) return
        if (!saved) {
            // willSave is sent only before the save and only when the server supports it; the
            // reason is always Manual.
            if (!configuration.isSupported(file, ServerFeatures.TextDocument.willSave, null)) return
            val action = WillSaveDocumentAction(WillSaveTextDocumentParams(uri.asIdentifier(), TextDocumentSaveReason.Manual))
            configuration.sendRequestAsync { with(action) { it.invoke() } }
            return
        }
        if (!configuration.isSupported(file, ServerFeatures.TextDocument.didSave, null)) return
        // Save settings exist only when the sync setting is options (right); a bare kind gives no
        // text.
        val save = connection(configuration)?.initializeResult?.capabilities?.textDocumentSync?.right?.save
        // A boolean save setting (left) never includes the text; only save options with
        // includeText true do.
        val includeText = save?.isRight == true && save.right.includeText == true
        val lambda = DidSaveTextDocumentLambda(DidSaveTextDocumentParams(uri.asIdentifier(), if (includeText) document.getText() else null))
        configuration.sendRequestAsync { with(lambda) { it.invoke() } }
    }

    /** Sends `didClose` when the file was open for the server. */
    suspend fun close(configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
        val uri = DocumentUri.of(file)
        val client = connection(configuration)?.client ?: return
        if (!client.isManaged(uri)) return
        // Unmanaged before didClose, so the change listener stops sending changes for this file.
        client.unmanage(uri)
        configuration.sendRequestAsync { with(DidCloseTextDocumentLambda(uri)) { it.invoke() } }
    }
}

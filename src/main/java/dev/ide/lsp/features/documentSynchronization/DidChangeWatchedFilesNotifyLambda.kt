package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

/**
 * DidChangeWatchedFiles
 */
internal class DidChangeWatchedFilesNotifyLambda(private val changes: List<FileEvent>) {

    /**
     * Sends the watched-files changes to the language server.
     *
     * @receiver the language server to notify.
     */
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(changes))
    }
}

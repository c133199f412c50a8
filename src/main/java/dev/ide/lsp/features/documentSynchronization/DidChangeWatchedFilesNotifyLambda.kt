package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * DidChangeWatchedFiles
 */
internal class DidChangeWatchedFilesNotifyLambda {

    /**
     * Sends a watched-files change notification with empty parameters to the language server.
     *
     * @receiver the language server to notify.
     */
    suspend operator fun SuspendingLanguageServer<out LanguageServer>.invoke() {
        workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams())
    }
}

package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * The IDE's side of a language server connection: the documents it has opened for the server and its progress.
 */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    fun isManaged(uri: DocumentUri): Boolean

    /** Returns true if the file was not managed before. */
    fun manage(file: VirtualFile): Boolean

    fun unmanage(uri: DocumentUri): Boolean

    /** The user cancelled the progress of [token]. */
    fun cancelProgress(token: Either<String, Int>)
}

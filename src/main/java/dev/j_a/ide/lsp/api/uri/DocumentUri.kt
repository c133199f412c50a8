/*
 * Wraps a document URI string and converts it to lsp4j identifiers, virtual files, documents and
 * PSI files. Equality and hashing use the stored string, so URIs that differ only in spelling
 * compare unequal unless of(String) has put them into one form.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

/**
 * The URI of a document as the servers see it; `file:` URIs are kept in one normal form.
 */
class DocumentUri private constructor(private val uri: String) {
    fun asIdentifier(): TextDocumentIdentifier = TextDocumentIdentifier(uri)

    fun asVersionedIdentifier(document: Document): VersionedTextDocumentIdentifier =
        VersionedTextDocumentIdentifier(uri, lspVersionOf(document))

    fun findFile(): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(uri)

    fun findDocument(project: Project): Document? = findFile()?.let { FileDocumentManager.getInstance().getDocument(it) }

    fun findPsiFile(project: Project): PsiFile? = findFile()?.let { PsiManager.getInstance(project).findFile(it) }

    override fun equals(other: Any?): Boolean = other is DocumentUri && other.uri == uri
    override fun hashCode(): Int = uri.hashCode()
    override fun toString(): String = uri

    companion object {
        fun of(file: VirtualFile): DocumentUri = DocumentUri(file.url)

        fun of(uri: String): DocumentUri {
            val parsed = runCatching { URI(uri) }.getOrNull()
            if (parsed?.scheme != "file") return DocumentUri(uri)
            return DocumentUri(Path.of(parsed).toAbsolutePath().normalize().toUri().toString())
        }

        /** The version the servers see: it grows with each change of the document. */
        fun lspVersionOf(document: Document): Int = document.modificationStamp.toInt()
    }
}

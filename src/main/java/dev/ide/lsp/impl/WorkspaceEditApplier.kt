/*
 * Applies a server's workspace edit. Text edits go to the files' documents, and create, rename and
 * delete operations go to the virtual file system, in the order the edit lists them.
 * documentChanges, when present, is used instead of changes. A missing file or document stops the
 * edit with an exception, leaving the earlier changes applied.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.nio.file.Files
import java.nio.file.Path

/**
 * Applies a [WorkspaceEdit] to the documents and files; call it inside a write command.
 */
object WorkspaceEditApplier {
    fun applyEdit(encoding: PositionEncoding, edit: WorkspaceEdit) {
        val documentChanges = edit.documentChanges
        if (documentChanges == null) {
            edit.changes?.forEach { (uri, edits) -> applyTextEdits(encoding, uri, edits) }
            return
        }
        for (change in documentChanges) {
            if (change.isLeft) {
                applyTextEdits(encoding, change.left.textDocument.uri, change.left.edits)
                continue
            }
            when (val operation = change.right) {
                is CreateFile -> {
                    val existing = findFile(operation.uri)
                    // With ignoreIfExists an existing file is kept unchanged; without it, the
                    // file's document is emptied after createChildData.
                    if (existing != null && operation.options?.ignoreIfExists == true) continue
                    val path = Path.of(java.net.URI(DocumentUri.of(operation.uri).toString()))
                    // Parent directories are made on disk before the parent is looked up in the
                    // virtual file system.
                    Files.createDirectories(path.parent)
                    val file = VirtualFileManager.getInstance().findFileByUrl(path.parent.toUri().toString())!!
                        .createChildData(this, path.fileName.toString())
                    if (existing != null) FileDocumentManager.getInstance().getDocument(file)?.setText("")
                }
                is RenameFile -> {
                    val file = findFile(operation.oldUri) ?: error("No file ${operation.oldUri}")
                    val target = Path.of(java.net.URI(DocumentUri.of(operation.newUri).toString()))
                    // The target is checked on disk; with ignoreIfExists an existing target skips
                    // the whole operation.
                    if (Files.exists(target) && operation.options?.ignoreIfExists == true) continue
                    // Moves only across directories, then renames only when the name differs:
                    // a/x.kt to b/y.kt moves x.kt into b, finds b/x.kt and renames it to y.kt.
                    if (target.parent != file.toNioPath.parent) {
                        Files.createDirectories(target.parent)
                        file.move(this, VirtualFileManager.getInstance().findFileByUrl(target.parent.toUri().toString())!!)
                    }
                    val moved = VirtualFileManager.getInstance().findFileByUrl(target.parent.resolve(file.name).toUri().toString())!!
                    if (moved.name != target.fileName.toString()) moved.rename(this, target.fileName.toString())
                }
                is DeleteFile -> {
                    val file = findFile(operation.uri)
                    // A missing file is skipped only with ignoreIfNotExists; otherwise it raises
                    // an error.
                    if (file == null && operation.options?.ignoreIfNotExists == true) continue
                    (file ?: error("No file ${operation.uri}")).delete(this)
                }
            }
        }
    }

    private fun findFile(uri: String): VirtualFile? = DocumentUri.of(uri).findFile()

    /** Applies the edits from the end of the document backwards; edits at one offset keep their order. */
    private fun applyTextEdits(encoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        val file = findFile(uri) ?: error("No file $uri")
        val document = FileDocumentManager.getInstance().getDocument(file) ?: error("No document for $uri")
        // Sorting by descending start offset keeps the offsets of edits not yet applied valid.
        // Ties go by descending index: inserts A (index 0) and B (index 2) at offset 5 put B in
        // first, then A before it, giving AB in list order.
        edits.mapIndexed { index, edit -> Triple(encoding.rangeToTextRange(document, edit.range), index, edit.newText) }
            .sortedWith(compareByDescending<Triple<com.intellij.openapi.util.TextRange, Int, String>> { it.first.startOffset }.thenByDescending { it.second })
            .forEach { (range, _, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }
}

// Stand-in for the IntelliJ Platform's file editors: one document a file, editors opened per project (recorded).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    /** Called before a document is saved, then after. */
    val saveListeners: MutableList<(Document, Boolean) -> Unit> = CopyOnWriteArrayList()

    fun getDocument(file: VirtualFile): Document? {
        if (file.isDirectory || !file.isValid) return null
        // Every document stays cached until the JVM ends, and Files.readString throws on bytes
        // that are not valid UTF-8, where the platform gives null for a binary file.
        return documents.computeIfAbsent(file) { Document(Files.readString(it.toNioPath), it.isWritable) }
    }

    fun getCachedDocument(file: VirtualFile): Document? = documents[file]

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        if (!file.isValid || !file.isWritable || Files.readString(file.toNioPath) == document.getText()) return
        saveListeners.forEach { it(document, false) }
        Files.writeString(file.toNioPath, document.getText())
        saveListeners.forEach { it(document, true) }
    }

    fun saveAllDocuments() = documents.values.forEach(::saveDocument)

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}

class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int)

class FileEditorManager(private val project: Project) {
    /** The editors opened, in order. */
    val editors: MutableList<Editor> = CopyOnWriteArrayList()

    /** Called with each file that gets its first editor, and with each file whose last editor closes. */
    val openListeners: MutableList<(VirtualFile, Boolean) -> Unit> = CopyOnWriteArrayList()

    val openFiles: List<VirtualFile> get() = editors.mapNotNull { it.virtualFile }.distinct()

    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val document = FileDocumentManager.getInstance().getDocument(descriptor.file) ?: return null
        val first = descriptor.file !in openFiles
        val editor = Editor(project, document, descriptor.file)
        editor.caretModel.moveToOffset(descriptor.offset.coerceAtMost(document.textLength))
        editors += editor
        if (first) openListeners.forEach { it(descriptor.file, true) }
        return editor
    }

    fun closeFile(file: VirtualFile) {
        if (editors.removeIf { it.virtualFile == file }) openListeners.forEach { it(file, false) }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

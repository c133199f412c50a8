// Stand-in for the IntelliJ Platform's PSI: a file's PSI is its document; no language parses it.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
    val project: Project
    val containingFile: PsiFile
    val textRange: TextRange
    val textOffset: Int get() = textRange.startOffset
    val text: String? get() = containingFile.fileDocument.getText(textRange)
    val isValid: Boolean get() = containingFile.isValid
}

class PsiFile(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
    val name: String get() = virtualFile.name
    val fileDocument: Document get() = FileDocumentManager.getInstance().getDocument(virtualFile)!!
    val language: Language get() = Language(virtualFile.extension ?: "")
    override val containingFile: PsiFile get() = this
    override val textRange: TextRange get() = TextRange(0, fileDocument.textLength)
    override val isValid: Boolean get() = virtualFile.isValid

    override fun equals(other: Any?): Boolean = other is PsiFile && other.virtualFile == virtualFile
    override fun hashCode(): Int = virtualFile.hashCode()
    override fun toString(): String = "PsiFile:$name"
}

class PsiManager(private val project: Project) {
    /**
     * Each call makes a new PsiFile, equal by file but not the same object, where the platform
     * keeps one PsiFile per file.
     */
    fun findFile(file: VirtualFile): PsiFile? = if (file.isValid && !file.isDirectory) PsiFile(project, file) else null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
    }
}

class PsiDocumentManager(private val project: Project) {
    /** How often all documents were committed. */
    @Volatile
    var commits = 0
        private set

    fun getDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getDocument(file.virtualFile)

    fun getPsiFile(document: Document): PsiFile? =
        FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

    fun commitAllDocuments() {
        // Only counts calls and reparses nothing, whereas the platform brings each file's PSI up
        // to date with its document.
        commits++
    }

    fun commitAllDocumentsUnderProgress(): Boolean {
        commitAllDocuments()
        return true
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
    }
}

/** A pointer to a range of a file; the range is kept as it was made. */
class SmartPsiFileRange(val project: Project, private val file: PsiFile, val range: TextRange?) {
    fun dereference(): PsiFile? = file.takeIf { it.isValid }
}

class SmartPointerManager(private val project: Project) {
    fun createSmartPsiFileRangePointer(file: PsiFile, range: TextRange) = SmartPsiFileRange(project, file, range)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): SmartPointerManager = project.getService(SmartPointerManager::class.java)
    }
}

package dev.j_a.ide.lsp.api.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import javax.swing.Icon

/**
 * An element for a range of a file that a server named, where the IDE knows no element of its own.
 */
open class LanguageServerFakePsiElement(
    private val file: PsiFile,
    private val range: TextRange,
    val presentableText: String?,
    val icon: Icon?,
) : PsiElement {
    override val project: Project get() = file.project
    override val containingFile: PsiFile get() = file
    override val textRange: TextRange get() = range

    override fun equals(other: Any?): Boolean =
        other is LanguageServerFakePsiElement && other.javaClass == javaClass && other.file == file && other.range == range

    override fun hashCode(): Int = file.hashCode() * 31 + range.hashCode()

    override fun toString(): String = "${file.name}$range"
}

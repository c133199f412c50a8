// Stand-in for the IntelliJ Platform's highlight-usages handlers: the highlights are recorded on the editor.
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeHighlighter
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class HighlightUsagesHandlerBase<T>(val editor: Editor, val file: PsiFile) {
    val readUsages: MutableList<TextRange> = ArrayList()
    val writeUsages: MutableList<TextRange> = ArrayList()

    abstract fun getTargets(): List<T>

    abstract fun computeUsages(targets: List<T>)

    /** What the IDE does when the caret rests: computes the usages and highlights them. */
    fun highlightUsages() {
        computeUsages(getTargets())
        editor.highlighters.removeIf { it.kind == READ || it.kind == WRITE }
        readUsages.forEach { editor.highlighters += RangeHighlighter(it, READ) }
        writeUsages.forEach { editor.highlighters += RangeHighlighter(it, WRITE) }
    }

    companion object {
        const val READ = "read usage"
        const val WRITE = "write usage"
    }
}

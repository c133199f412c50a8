// Stand-in for the IntelliJ Platform's Editor: a document, a caret and a selection; what it would show is recorded.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class CaretModel {
    @Volatile
    var offset: Int = 0

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }
}

class SelectionModel {
    var selectionStart: Int = 0
        private set
    var selectionEnd: Int = 0
        private set

    fun hasSelection(): Boolean = selectionStart != selectionEnd

    fun setSelection(start: Int, end: Int) {
        selectionStart = start
        selectionEnd = end
    }
}

/** A highlight shown in the editor over [range]; [kind] names how it looks. */
data class RangeHighlighter(val range: com.intellij.openapi.util.TextRange, val kind: String)

class Editor(val project: Project?, val document: Document, val virtualFile: VirtualFile?) {
    val caretModel = CaretModel()
    val selectionModel = SelectionModel()
    val highlighters: MutableList<RangeHighlighter> = java.util.concurrent.CopyOnWriteArrayList()
}

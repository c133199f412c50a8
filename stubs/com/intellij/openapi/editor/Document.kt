// Stand-in for the IntelliJ Platform's Document: text, lines, a modification stamp that grows with each change, listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import java.util.concurrent.CopyOnWriteArrayList

open class Document(initialText: CharSequence, var isWritable: Boolean = true) {
    private val text = StringBuilder(initialText)
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    var modificationStamp: Long = 1
        private set

    val charsSequence: CharSequence get() = text.toString()
    val textLength: Int get() = text.length
    val lineCount: Int get() = text.count { it == '\n' } + 1

    fun getText(): String = text.toString()

    fun getText(range: com.intellij.openapi.util.TextRange): String = text.substring(range.startOffset, range.endOffset)

    fun getLineNumber(offset: Int): Int {
        require(offset in 0..text.length) { "offset $offset outside 0..${text.length}" }
        var line = 0
        for (i in 0 until offset) if (text[i] == '\n') line++
        return line
    }

    fun getLineStartOffset(line: Int): Int {
        require(line in 0 until lineCount) { "line $line outside 0..<$lineCount" }
        var current = 0
        var offset = 0
        while (current < line) {
            if (text[offset] == '\n') current++
            offset++
        }
        return offset
    }

    fun getLineEndOffset(line: Int): Int {
        val start = getLineStartOffset(line)
        val end = text.indexOf("\n", start)
        return if (end < 0) text.length else end
    }

    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

    fun deleteString(start: Int, end: Int) = replaceString(start, end, "")

    fun setText(s: CharSequence) = replaceString(0, text.length, s)

    /**
     * No write action is needed here, unlike the platform, which asserts write access before any
     * change.
     */
    fun replaceString(start: Int, end: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this, null)
        val event = DocumentEvent(this, start, text.substring(start, end), s.toString())
        listeners.forEach { it.beforeDocumentChange(event) }
        text.replace(start, end, s.toString())
        modificationStamp++
        com.intellij.psi.util.PsiModificationTracker.count.incrementAndGet()
        listeners.forEach { it.documentChanged(event) }
    }

    fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }
}

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)

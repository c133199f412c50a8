package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * How the characters of a line are counted in LSP positions: UTF-8 bytes, UTF-16 code units or code points.
 */
enum class PositionEncoding(val id: String) {
    UTF8("utf-8"),
    UTF16("utf-16"),
    UTF32("utf-32");

    /** The width of the character at [index] of [text], in this encoding's units; a surrogate pair counts once. */
    private fun width(text: CharSequence, index: Int): Int {
        val c = text[index]
        return when (this) {
            UTF16 -> 1
            UTF32 -> if (c.isLowSurrogate() && index > 0 && text[index - 1].isHighSurrogate()) 0 else 1
            UTF8 -> when {
                c.code < 0x80 -> 1
                c.code < 0x800 -> 2
                c.isHighSurrogate() -> 4
                c.isLowSurrogate() && index > 0 && text[index - 1].isHighSurrogate() -> 0
                else -> 3
            }
        }
    }

    fun offsetToPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val lineStart = document.getLineStartOffset(line)
        val text = document.charsSequence
        var column = 0
        for (i in lineStart until offset) column += width(text, i)
        return Position(line, column)
    }

    /** The document offset of [position]; a line or column past the end is clamped to it. */
    fun positionToOffset(document: Document, position: Position): Int {
        if (position.line >= document.lineCount) return document.textLength
        val lineStart = document.getLineStartOffset(position.line)
        val lineEnd = document.getLineEndOffset(position.line)
        val text = document.charsSequence
        var column = 0
        var offset = lineStart
        while (offset < lineEnd) {
            val width = width(text, offset)
            if (column + width > position.character) break
            column += width
            offset++
        }
        while (offset < lineEnd && width(text, offset) == 0) offset++
        return offset
    }

    companion object {
        fun of(id: String?): PositionEncoding = entries.firstOrNull { it.id == id } ?: UTF16
    }
}

fun PositionEncoding.rangeToTextRange(document: Document, range: Range): TextRange =
    TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))

fun PositionEncoding.textRangeToRange(document: Document, range: TextRange): Range =
    Range(offsetToPosition(document, range.startOffset), offsetToPosition(document, range.endOffset))

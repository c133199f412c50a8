/*
 * Mirrors typing across linked editing ranges with a document listener. The ranges are turned into
 * offsets once. After that the listener itself keeps them in step with the text, including the
 * changes it makes while copying the edited range into the others.
 */
package dev.ide.lsp.features.rename

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeRenameValidator
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

/**
 * Starts linked editing in the editor: what is typed in one of the target's ranges is typed in all. Linking ends
 * with a change outside the ranges, or with a text that the ranges' word pattern refuses.
 */
fun linkedEditingRange(editor: Editor, target: LinkedEditingRangeTarget) {
    // Without a project or a configuration, no linking starts.
    val configuration = target.configurationId.find(editor.project ?: return) ?: return
    val document = editor.document
    val ranges = target.ranges.ranges.map { configuration.positionEncoding.rangeToTextRange(document, it) }.toMutableList()
    val validator = target.ranges.wordPattern?.let(::LinkedEditingRangeRenameValidator)
    document.addDocumentListener(object : DocumentListener {
        // Once false, the listener ignores all further changes.
        private var active = true
        // Set while the listener writes the mirrored text, so its own replacements aren't taken as
        // user edits.
        private var mirroring = false

        override fun documentChanged(event: DocumentEvent) {
            if (!active || mirroring) return
            val delta = event.newFragment.length - event.oldFragment.length
            // The whole old fragment must lie inside one range. With ranges [10,13) and [20,23),
            // typing at offset 13 edits range 0.
            val edited = ranges.indexOfFirst { it.startOffset <= event.offset && event.offset + event.oldFragment.length <= it.endOffset }
            if (edited < 0) {
                active = false
                return
            }
            // Continuing the example with one typed character: range 0 becomes [10,14) and range 1
            // moves to [21,24).
            shift(event.offset, delta, edited)
            val text = ranges[edited].subSequence(document.charsSequence).toString()
            // A text that the word pattern refuses ends the linking and leaves the ranges as they
            // are.
            if (validator != null && !validator.validate(text).isValid) {
                active = false
                return
            }
            mirroring = true
            try {
                // Working from the last range to the first, each replacement moves only ranges
                // after it. In the example, range 1 becomes [21,25) and range 0 stays [10,14).
                for (i in ranges.indices.sortedByDescending { ranges[it].startOffset }) {
                    if (i == edited) continue
                    val range = ranges[i]
                    document.replaceString(range.startOffset, range.endOffset, text)
                    shift(range.startOffset, text.length - range.length, i)
                }
            } finally {
                mirroring = false
            }
        }

        /** Moves the ranges after [offset] by [delta]; the range [changed] grows by it. */
        private fun shift(offset: Int, delta: Int, changed: Int) {
            for (i in ranges.indices) {
                val range = ranges[i]
                ranges[i] = when {
                    // The changed range keeps its start, so an insert at its start grows it rather
                    // than moving it.
                    i == changed -> TextRange(range.startOffset, range.endOffset + delta)
                    range.startOffset >= offset -> TextRange(range.startOffset + delta, range.endOffset + delta)
                    else -> range
                }
            }
        }
    })
}

// Stand-in for the IntelliJ Platform's TextRange.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
    init {
        require(startOffset in 0..endOffset) { "Invalid range [$startOffset,$endOffset)" }
    }

    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset == endOffset

    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
    fun contains(offset: Int): Boolean = offset in startOffset until endOffset
    fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset

    override fun toString(): String = "($startOffset,$endOffset)"
}

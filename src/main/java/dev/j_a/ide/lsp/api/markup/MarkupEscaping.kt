package dev.j_a.ide.lsp.api.markup

object MarkupEscaping {
    /** The text with the characters that HTML gives a meaning escaped. */
    fun escapeForHtml(text: String): String = buildString {
        for (c in text) append(when (c) { '&' -> "&amp;"; '<' -> "&lt;"; '>' -> "&gt;"; '"' -> "&quot;"; '\'' -> "&#39;"; else -> c })
    }
}

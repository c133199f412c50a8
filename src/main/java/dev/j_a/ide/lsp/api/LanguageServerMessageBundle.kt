package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.function.Supplier

/**
 * Formats the messages of this library. A key is the message pattern itself; an empty key gives its parameters.
 */
object LanguageServerMessageBundle {
    @JvmStatic
    fun i18n(key: String, vararg params: Any?): String =
        if (key.isEmpty()) params.joinToString(" ") else MessageFormat.format(key, *params)

    @JvmStatic
    fun lazyI18n(key: String, vararg params: Any?): Supplier<String> = Supplier { i18n(key, *params) }
}

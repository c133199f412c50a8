package dev.j_a.ide.lsp.api.semanticTokens

import org.eclipse.lsp4j.SemanticTokenModifiers as Lsp4jModifiers
import org.eclipse.lsp4j.SemanticTokenTypes as Lsp4jTypes

/** The semantic token types the client declares: those the protocol defines. */
object SemanticTokenTypes {
    private val names = Lsp4jTypes::class.java.fields.map { it.get(null) as String }

    @JvmStatic
    fun registeredNames(): List<String> = names
}

/** The semantic token modifiers the client declares: those the protocol defines. */
object SemanticTokenModifiers {
    private val names = Lsp4jModifiers::class.java.fields.map { it.get(null) as String }

    @JvmStatic
    fun registeredNames(): List<String> = names
}

package dev.j_a.ide.lsp.features.references.symbol

import com.intellij.find.usages.api.SearchTarget
import com.intellij.openapi.util.TextRange
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** A symbol a server knows, by where it is defined. */
data class LanguageServerSymbol(val configurationId: LanguageServerConfigurationId, val documentUri: DocumentUri, val documentTextRange: TextRange)

/** The search target of the usages of a server's symbol. */
data class LanguageServerSymbolSearchTarget(val symbol: LanguageServerSymbol) : SearchTarget

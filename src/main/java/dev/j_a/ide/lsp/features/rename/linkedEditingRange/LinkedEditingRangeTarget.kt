package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/** The ranges a server links at an offset of a document, and the text they hold. */
class LinkedEditingRangeTarget(
    val text: String,
    val documentUri: DocumentUri,
    val offset: Int,
    val configurationId: LanguageServerConfigurationId,
    val ranges: LinkedEditingRanges,
)

/*
 * Fetches a server's hover and renders it as HTML documentation. The raw Hover is memoized per
 * configuration, document, version and position in a process-wide synchronized map. Markdown goes
 * through the GFM parser, and plain text is escaped into a pre block.
 */
package dev.j_a.ide.lsp.features.documentation

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationResult
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.Position
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser

private data class HoverKey(val configuration: LanguageServerConfiguration<*>, val uri: DocumentUri, val version: Int, val position: Position)

private val hoverCache: MutableMap<HoverKey, Hover?> = java.util.Collections.synchronizedMap(HashMap())

/**
 * The server's hover at [position] as HTML; one answer is kept for each document version and position.
 */
internal suspend fun cachedDocumentation(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    uri: DocumentUri,
    position: Position,
    language: Language,
    extension: String?,
): DocumentationResult.Documentation? {
    val document = uri.findDocument(project) ?: return null
    val key = HoverKey(configuration, uri, DocumentUri.lspVersionOf(document), position)
    /**
     * A cached null hover is reused as well, which containsKey tells apart from a missing entry.
     */
    val hover = if (hoverCache.containsKey(key)) hoverCache[key] else configuration.sendRequestAsync { it.hover(uri, position) }
    /**
     * Drops this document's entries for any other version. The lock is needed because iterating a
     * synchronizedMap's key view requires holding the map's lock.
     */
    synchronized(hoverCache) { hoverCache.keys.removeIf { it.uri == uri && it.version != key.version } }
    hoverCache[key] = hover
    /**
     * The file extension, when known, names the fence language for code parts without one, so `kt`
     * is used before the language id.
     */
    val html = hover?.let { toHtml(it, extension ?: language.id) }?.takeIf { it.isNotBlank() } ?: return null
    return DocumentationResult.documentation(html)
}

private fun toHtml(hover: Hover, codeLanguage: String): String {
    val contents = hover.contents
    if (contents.isRight) {
        val markup = contents.right
        return if (markup.kind == MarkupKind.MARKDOWN) markdownToHtml(markup.value) else "<pre>${escape(markup.value)}</pre>"
    }
    // A list of marked strings: plain strings pass through as markdown, language-tagged parts
    // become fenced code blocks, and the parts are joined with blank lines.
    return markdownToHtml(contents.left.joinToString("\n\n") { part ->
        if (part.isLeft) part.left else "```${part.right.language ?: codeLanguage}\n${part.right.value}\n```"
    })
}

private fun markdownToHtml(markdown: String): String {
    // Blank markdown yields empty HTML, which cachedDocumentation turns into null.
    if (markdown.isBlank()) return ""
    val flavour = GFMFlavourDescriptor()
    return HtmlGenerator(markdown, MarkdownParser(flavour).buildMarkdownTreeFromString(markdown), flavour).generateHtml()
}

private fun escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

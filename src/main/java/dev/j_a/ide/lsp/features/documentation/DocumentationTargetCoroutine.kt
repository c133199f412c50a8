/*
 * Turns a documentation target into a documentation result. It reads the file and range from a PSI
 * range pointer, finds the server configuration, and asks the client customization which offset in
 * the range to send. That offset becomes a protocol position, which is passed on to the cached
 * lookup. Each read runs in its own read action.
 */
package dev.j_a.ide.lsp.features.documentation

import com.intellij.openapi.application.readAction
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.util.concurrency.ThreadingAssertions

import dev.j_a.ide.lsp.api.uri.DocumentUri

// Resolves the documentation for this target, or null if the file, range or configuration is gone.
internal suspend fun AsyncLanguageServerDocumentationTarget.documentation(): DocumentationResult.Documentation? {
    // The read actions below are taken here, so the caller must not already hold read access.
    ThreadingAssertions.assertNoReadAccess()
    val project = psiRangePointer.project
    val (file, range) = readAction { psiRangePointer.dereference() to psiRangePointer.range }
    val configuration = configurationId.find(project)
    // A disposed project or any piece that no longer resolves yields null instead of an error.
    if (project.isDisposed || file == null || range == null || configuration == null) {
        return null
    }

    val document = readAction { file.fileDocument }
    val virtualFile = file.virtualFile ?: return null
    val uri = DocumentUri.of(virtualFile)
    val hoverTargetRequestOffset = configuration.descriptor.clientCustomization.documentationSupport
        .getDocumentationTargetRequestOffset(range.startOffset, range.endOffset)
    // Offset to position conversion needs read access to the document.
    val position = readAction { configuration.positionEncoding.offsetToPosition(document, hoverTargetRequestOffset) }

    return cachedDocumentation(project, configuration, uri, position, file.language, virtualFile.extension)
}

/*
 * Turns an offset in a file into documentation targets, one for each server with hovers for the
 * file. The provider asks each server's syntax support for the element range at the offset and
 * wraps it with the configuration id. computeDocumentation later delegates to documentation().
 */
package dev.j_a.ide.lsp.features.documentation

import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiFileRange
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** The documentation of a range of a file, as one server's hover gives it. */
class AsyncLanguageServerDocumentationTarget(
    val psiRangePointer: SmartPsiFileRange,
    val configurationId: LanguageServerConfigurationId,
) : DocumentationTarget {
    override suspend fun computeDocumentation(): DocumentationResult? = documentation()
}

/** Offers a documentation target for the identifier at the offset, one for each server with hovers for the file. */
class LanguageServerDocumentationTargetProvider : DocumentationTargetProvider {
    override fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget> {
        val configurations = LanguageServerManager.getInstance(file.project)
            .findServerConfigurations { isSupported(file.virtualFile, ServerFeatures.TextDocument.hover, ClientFeatures.TextDocument.hover) }
        return configurations.mapNotNull { configuration ->
            val range = configuration.descriptor.clientCustomization.languageSyntaxSupport.findElementRange(file, offset) ?: return@mapNotNull null
            // The range is held by a smart pointer, so it still fits the file after edits made
            // before the documentation is computed.
            AsyncLanguageServerDocumentationTarget(SmartPointerManager.getInstance(file.project).createSmartPsiFileRangePointer(file, range), configuration.id)
        }
    }
}

package dev.j_a.ide.lsp.api.features.references.usage

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.psi.LanguageServerFakePsiElement

/** The definition of a symbol whose usages a server finds: the target of a find-usages search. */
class LanguageServerUsageTargetElement(
    val configurationId: LanguageServerConfigurationId,
    val contextFile: PsiFile,
    val targetRange: TextRange,
    val targetElementName: String?,
    val oldName: String?,
    val newName: String?,
) : LanguageServerFakePsiElement(contextFile, targetRange, targetElementName, null)

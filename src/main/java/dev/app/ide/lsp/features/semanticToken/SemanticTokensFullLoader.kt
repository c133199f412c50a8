/*
 * Loads semantic tokens for a file through the project's SemanticTokensService, but only once the
 * PSI file is still valid and its document has the version named in the input. Any failed check
 * gives null instead of tokens.
 */
package dev.app.ide.lsp.features.semanticToken

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.uri.DocumentUri

internal class SemanticTokensFullLoader(
    private val input: SemanticTokensInput,
    private val project: Project,
    private val file: VirtualFile,
    private val psiFile: PsiFile,
){


    suspend operator fun invoke(): SemanticTokensResult? = this.run {
        // Uses the PSI file's document
        val document = readAction {
            psiFile.documentOf()
        } ?: return@run null

        // Only load when the document still has the requested version
        val lspVersion = DocumentUri.lspVersionOf(document)
        // An identifier with no version also gives null, since there is nothing to compare the
        // document's version with.
        val version = this.input.documentIdentifier.version ?: return@run null
        if(lspVersion != version) return null


        SemanticTokensService.getInstance(project)
            .loadSemanticTokens(file, document)
    }

    /**
     * Checked inside the read action so that validity and the document lookup see the same PSI
     * state.
     */
    private fun PsiFile.documentOf() = if (isValid) fileDocument else null
}

/*
 * Builds the annotator's result for one file from the diagnostics each language server has
 * published for it. Each entry whose configuration id still resolves gets its code actions loaded
 * through the annotator, and the results are keyed by configuration id.
 */
package dev.ide.lsp.features.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class CollectAnnotatorDiagnostics(
    private val project: Project,
    private val file: VirtualFile,
    private val data: AnnotatorInputData,
    private val annotator: ExternalLanguageServerDiagnosticsAnnotator,
) {
    /**
     * The same document identifier is stored in the result and passed to every code-action load,
     * so all entries refer to one document.
     */
    suspend operator fun invoke(): AnnotatorDiagnostics = AnnotatorDiagnostics(
        data.documentIdentifier,
        LanguageServerDiagnosticService.getInstance(project).diagnostics(file)
            .mapNotNull { (configurationId, diagnostics) ->
                // servers whose configuration is no longer known are skipped
                val configuration = configurationId.find(project)
                    ?: return@mapNotNull null

                configurationId to annotator.loadDiagnosticsCodeActions(
                    project, configuration, file, data.documentIdentifier, diagnostics
                )
            }.toMap()
    )
}

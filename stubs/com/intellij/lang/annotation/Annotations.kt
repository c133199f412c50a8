// Stand-in for the IntelliJ Platform's annotators: the host runs an external annotator's three steps, and the
// annotations it makes are recorded.
package com.intellij.lang.annotation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

enum class HighlightSeverity { INFORMATION, WEAK_WARNING, WARNING, ERROR }

data class Annotation(
    val severity: HighlightSeverity,
    val message: String?,
    val range: TextRange,
    val textAttributes: String?,
    val tooltip: String?,
    val fixes: List<String>,
)

class AnnotationBuilder(private val holder: AnnotationHolder, private val severity: HighlightSeverity, private val message: String?) {
    private var range: TextRange? = null
    private var textAttributes: String? = null
    private var tooltip: String? = null
    private val fixes = ArrayList<String>()

    fun range(range: TextRange) = apply { this.range = range }
    fun textAttributes(key: String) = apply { textAttributes = key }
    fun tooltip(tooltip: String) = apply { this.tooltip = tooltip }
    /**
     * Only the fix's `getText()` is kept, not the action itself, so recorded fixes cannot be
     * invoked as they can in the platform.
     */
    fun withFix(fix: com.intellij.codeInsight.intention.IntentionAction) = apply { fixes += fix.getText() }

    fun create() {
        holder.annotations += Annotation(severity, message, range!!, textAttributes, tooltip, fixes)
    }
}

class AnnotationHolder {
    val annotations: MutableList<Annotation> = ArrayList()

    fun newAnnotation(severity: HighlightSeverity, message: String) = AnnotationBuilder(this, severity, message)

    fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder(this, severity, null)
}

abstract class ExternalAnnotator<InitialInfo, AnnotationResult> {
    abstract fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): InitialInfo?

    /** Runs in the background, without read access. */
    abstract fun doAnnotate(collectedInfo: InitialInfo): AnnotationResult?

    abstract fun apply(file: PsiFile, annotationResult: AnnotationResult, holder: AnnotationHolder)

    /** What the host does for an open file: the three steps, in order; returns the annotations made. */
    fun runFor(file: PsiFile, editor: Editor): List<Annotation> {
        val holder = AnnotationHolder()
        // `hasErrors` is always `false` here, while the platform passes whether the file already
        // has errors.
        val info = com.intellij.openapi.application.ReadAccess.run { collectInformation(file, editor, false) } ?: return emptyList()
        val result = doAnnotate(info) ?: return emptyList()
        com.intellij.openapi.application.ReadAccess.run { apply(file, result, holder) }
        return holder.annotations
    }
}

// Stand-in for the IntelliJ Platform's documentation API.
package com.intellij.platform.backend.documentation

sealed class DocumentationResult {
    class Documentation(val html: String) : DocumentationResult()

    companion object {
        @JvmStatic
        fun documentation(html: String) = Documentation(html)
    }
}

interface DocumentationTarget {
    suspend fun computeDocumentation(): DocumentationResult?
}

interface DocumentationTargetProvider {
    fun documentationTargets(file: com.intellij.psi.PsiFile, offset: Int): List<DocumentationTarget>
}

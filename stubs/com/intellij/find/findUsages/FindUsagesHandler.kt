// Stand-in for the IntelliJ Platform's find-usages API: providers of usage targets, handlers and usage searchers.
package com.intellij.find.findUsages

import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageTarget
import com.intellij.util.Processor
import com.intellij.util.Query

class FindUsagesOptions(val project: Project)

abstract class FindUsagesHandler(val psiElement: PsiElement) {
    val project: Project get() = psiElement.project

    /**
     * This method is abstract here, whereas the platform gives it a default reference search.
     */
    abstract fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean
}

interface FindUsagesHandlerFactory {
    fun canFindUsages(element: PsiElement): Boolean
    fun createFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler?
}

interface UsageTargetProvider {
    fun getTargets(editor: Editor, file: PsiFile): Array<UsageTarget>
}

interface UsageSearcher {
    fun collectSearchRequest(parameters: UsageSearchParameters): Query<out Usage>?
}

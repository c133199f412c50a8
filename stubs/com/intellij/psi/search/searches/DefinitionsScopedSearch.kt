// Stand-in for the IntelliJ Platform's definitions search.
package com.intellij.psi.search.searches

import com.intellij.psi.PsiElement
import com.intellij.psi.search.SearchScope

object DefinitionsScopedSearch {
    class SearchParameters(val element: PsiElement, val scope: SearchScope, val isCheckDeep: Boolean)
}

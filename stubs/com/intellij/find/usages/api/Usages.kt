// Stand-in for the IntelliJ Platform's symbol usage API.
package com.intellij.find.usages.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.search.SearchScope

interface Usage {
    val declaration: Boolean
}

interface PsiUsage : Usage {
    val file: PsiFile
    val range: TextRange
    val usageType: com.intellij.usages.impl.rules.UsageType?
}

interface SearchTarget

interface UsageSearchParameters {
    val project: Project
    val target: SearchTarget
    val searchScope: SearchScope
}

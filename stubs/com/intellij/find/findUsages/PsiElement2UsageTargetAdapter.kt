// Stand-in for the IntelliJ Platform's usage target of a PSI element.
package com.intellij.find.findUsages

import com.intellij.psi.PsiElement
import com.intellij.usages.UsageTarget

class PsiElement2UsageTargetAdapter(val element: PsiElement, val highlightUsages: Boolean) : UsageTarget

// Stand-in for the IntelliJ Platform's usage info.
package com.intellij.usageView

import com.intellij.psi.PsiElement

open class UsageInfo(val element: PsiElement, val isNonCodeUsage: Boolean) {
    override fun toString(): String = "UsageInfo($element)"
}

// Stand-in for the IntelliJ Platform's Language: named here by the file's extension.
package com.intellij.lang

data class Language(val id: String)

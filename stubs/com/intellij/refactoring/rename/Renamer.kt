// Stand-in for the IntelliJ Platform's rename API.
package com.intellij.refactoring.rename

interface Renamer {
    fun getPresentableText(): String
    fun performRename()
}

interface RenamerFactory {
    fun createRenamers(dataContext: com.intellij.openapi.actionSystem.DataContext): Collection<Renamer>
}

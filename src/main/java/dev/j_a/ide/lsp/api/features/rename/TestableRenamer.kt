package dev.j_a.ide.lsp.api.features.rename

/** A renamer that tests can run without its dialog, with the new name given. */
interface TestableRenamer {
    fun performRename(newName: String)
}

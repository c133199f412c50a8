package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.usages.impl.rules.UsageType
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/** How the IDE treats a language server's language and messages. */
open class ClientCustomization {
    open val languageSyntaxSupport: ClientLanguageSyntaxSupport = ClientLanguageSyntaxSupport()
    open val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val documentationSupport: ClientDocumentationSupport = ClientDocumentationSupport()
    open val findUsagesSupport: ClientFindUsagesSupport = ClientFindUsagesSupport()
}

/** The language's identifiers: by default runs of letters, digits, `_` and `$`. */
open class ClientLanguageSyntaxSupport {
    open fun isIdentifierPart(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '$'

    open fun findIdentifierRange(document: Document, offset: Int, file: PsiFile?): TextRange? {
        val text = document.charsSequence
        var start = offset.coerceIn(0, text.length)
        var end = start
        while (start > 0 && isIdentifierPart(text[start - 1])) start--
        while (end < text.length && isIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }

    open fun findElementRange(file: PsiFile, offset: Int): TextRange? = findIdentifierRange(file.fileDocument, offset, file)

    open fun findElementName(file: PsiFile, offset: Int, document: Document): String? =
        findIdentifierRange(document, offset, file)?.subSequence(document.charsSequence)?.toString()

    /** The PSI element of the name at [range], where the language has one; else a usage gets a fake element. */
    open fun findNameIdentifierElement(file: PsiFile, range: TextRange): PsiElement? = null
}

open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Popup, Log, Notification, Suppressed }

    enum class LanguageServerMessageGroupType { ShowMessage, RenameError }

    /** By default errors are shown in a dialog and the other messages as a balloon at the status bar. */
    open fun getMessageType(params: MessageParams): MessageDisplayType =
        if (params.type == MessageType.Error) MessageDisplayType.Popup else MessageDisplayType.Log

    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup = NotificationGroup("lsp.${type.name}")
}

open class ClientDocumentationSupport {
    /** The offset whose hover documents the element at [startOffset, endOffset). */
    open fun getDocumentationTargetRequestOffset(startOffset: Int, endOffset: Int): Int = startOffset
}

open class ClientFindUsagesSupport {
    /** The type of the usage at [range], or null for a plain reference. */
    open fun findUsageType(file: PsiFile, range: TextRange): UsageType? = null
}

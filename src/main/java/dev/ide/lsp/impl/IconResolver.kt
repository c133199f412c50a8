package dev.ide.lsp.impl

import org.eclipse.lsp4j.MessageType
import javax.swing.Icon

/** The icon of a message type, information's where the type has none. */
object IconResolver {
    fun resolve(icons: Map<MessageType, Icon>, type: MessageType): Icon = icons[type] ?: icons.getValue(MessageType.Info)
}

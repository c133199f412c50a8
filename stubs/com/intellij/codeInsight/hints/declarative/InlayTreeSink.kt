// Stand-in for the IntelliJ Platform's declarative inlay hints: the inlays added are recorded.
package com.intellij.codeInsight.hints.declarative

class InlineInlayPosition(val offset: Int, val relatedToPrevious: Boolean, val priority: Int = 0)

class PresentationTreeBuilder {
    val parts: MutableList<String> = ArrayList()

    fun text(text: String) {
        parts += text
    }
}

class InlayTreeSink {
    data class Inlay(val offset: Int, val text: String, val tooltip: String?)

    val inlays: MutableList<Inlay> = ArrayList()

    fun addPresentation(position: InlineInlayPosition, tooltip: String?, hasBackground: Boolean, builder: PresentationTreeBuilder.() -> Unit) {
        inlays += Inlay(position.offset, PresentationTreeBuilder().apply(builder).parts.joinToString(""), tooltip)
    }
}

/** A collector that the host calls once for each element of a file, the file itself among them. */
interface SharedBypassCollector {
    fun collectFromElement(element: com.intellij.psi.PsiElement, sink: InlayTreeSink)
}

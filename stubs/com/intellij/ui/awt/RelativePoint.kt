// Stand-in for the IntelliJ Platform's RelativePoint.
package com.intellij.ui.awt

import java.awt.Component

class RelativePoint(val component: Component) {
    companion object {
        @JvmStatic
        fun getSouthWestOf(component: Component) = RelativePoint(component)
    }
}

// Stand-in for the IntelliJ Platform's usage types.
package com.intellij.usages.impl.rules

import java.util.function.Supplier

class UsageType(private val name: Supplier<String>) {
    override fun toString(): String = name.get()
}

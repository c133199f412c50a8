// Stand-in for the IntelliJ Platform's usage targets.
package com.intellij.usages

interface UsageTarget

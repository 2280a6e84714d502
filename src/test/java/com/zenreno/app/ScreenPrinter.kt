package com.zenreno.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: opens MainActivity in Robolectric as the phone starts it and prints the
 * text of each node on its screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenPrinter {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun printScreen() {
        rule.waitForIdle()
        println("=== BMS screen ===")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, 0) }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text
        if (!text.isNullOrEmpty()) println("  ".repeat(depth) + text)
        node.children.forEach { print(it, depth + 1) }
    }
}

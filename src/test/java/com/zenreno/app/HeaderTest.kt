/*
 * Tests the header controls: the theme, the language, the user's own nickname and the About
 * dialog. The theme, the language and the nickname are kept in the shared preferences, and each
 * test checks them in the UI and in preferences, partly across an activity restart.
 */
package com.zenreno.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HeaderTest : BmsTestBase() {
    /**
     * recreate() destroys the activity and builds it again, so only what was saved to preferences
     * can survive it.
     */
    private fun restart() = rule.activityRule.scenario.recreate()

    @Test
    fun themeSwitchesAtOnceAndSurvivesRestart() {
        click("🌙")
        node("☀").assertExists()
        assertTrue(prefs.getBoolean("dark_theme", false))
        restart()
        node("☀").assertExists()
    }

    @Test
    fun languageSwitchesEveryTextAndSurvivesRestart() {
        click("Magyar")
        node("Állapot: Készen áll").assertExists()
        node("Keresés & Várakozás").assertExists()
        assertEquals("hu", prefs.getString("lang", null))
        restart()
        node("Láthatóság").assertExists()
    }

    @Test
    fun languageSwitchKeepsTheConnectedStatus() {
        connect()
        click("Magyar")
        node("Állapot: Csatlakozva: Pixel").assertExists()
    }

    @Test
    fun ownNicknameIsStoredShownAndSentOnConnecting() {
        click("Nickname")
        // The leading and trailing spaces must be trimmed off before saving.
        rule.onNode(hasSetTextAction()).performTextReplacement(" Anna ")
        click("Save")
        node("Anna").assertExists()
        assertEquals("Anna", prefs.getString("nickname", null))
        val peer = connect()
        // The own nickname goes to the peer as frame 10 when connecting, and a frame 10 from the
        // peer sets the contact's display name.
        assertEquals("Anna", String(peer.next(10)))
        peer.send(10, "Bob".toByteArray())
        waitFor("✎ Bob (Pixel)")
    }

    @Test
    fun blankOwnNicknameClearsIt() {
        prefs.edit().putString("nickname", "Anna").commit()
        restart()
        click("Anna")
        rule.onNode(hasSetTextAction()).performTextReplacement("  ")
        click("Save")
        node("Nickname").assertExists()
        // Unlike a contact nickname, a blank own nickname is stored as an empty string, not
        // removed.
        assertEquals("", prefs.getString("nickname", null))
    }

    @Test
    fun aboutAndLicenseOpensAndCloses() {
        // The "i" button opens the dialog, and OK closes it.
        click("i")
        node("About & License").assertExists()
        node("FREEWARE PROPRIETARY LICENSE", substring = true).assertExists()
        node("4. DISCLAIMER", substring = true).assertExists()
        click("OK")
        waitGone("About & License")
    }
}

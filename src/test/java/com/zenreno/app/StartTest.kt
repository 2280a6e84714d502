/*
 * Opens the app and checks the title and the "Ready" status line. It also checks that the app name
 * and each listed resource id resolve to the expected package-qualified names.
 */
package com.zenreno.app

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : BmsTestBase() {
    @Test
    fun opensOnTheScreenWithItsStatusLine() {
        node("BMS - Bluetooth Messaging Service").assertIsDisplayed()
        node("Status: Ready").assertIsDisplayed()
    }

    @Test
    fun resourceIdsResolveToTheirNames() {
        val res = context.resources
        assertEquals("BMS", context.getString(R.string.app_name))
        // Each pair maps a generated id to its "type/name" form, which must resolve under the
        // app's package.
        mapOf(
            R.color.black to "color/black", R.color.white to "color/white", R.color.teal_700 to "color/teal_700",
            R.drawable.ic_launcher_foreground to "drawable/ic_launcher_foreground", R.mipmap.ic_launcher to "mipmap/ic_launcher",
            R.mipmap.ic_launcher_round to "mipmap/ic_launcher_round", R.style.Theme_BMS to "style/Theme.BMS",
            R.xml.file_paths to "xml/file_paths", R.xml.backup_rules to "xml/backup_rules"
        ).forEach { (id, name) -> assertEquals("com.zenreno.app:$name", res.getResourceName(id)) }
    }
}

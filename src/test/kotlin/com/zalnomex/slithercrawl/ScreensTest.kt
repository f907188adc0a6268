/*
 * Covers the screens around the game and two helpers that run inside the app. The screens are the
 * splash, the instructions, the menu and the return to GameScreen, and the helpers are
 * GameUnitTests and Debug. The logo's placement is read from the SpriteBatch's vertex array, and
 * the menu's textures are counted from recorded glGen and glDelete calls. Work that must run on
 * the render thread goes through onRenderThread, which posts the block and draws a frame, so the
 * block has run before the asserts.
 */
package com.zalnomex.slithercrawl

import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle
import com.zalnomex.game.GameUnitTests
import com.zalnomex.game.InstructionScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun splashDrawsTheLogoCentredThenShowsTheInstructions() {
        val app = App()
        // Clearing the record leaves only the next frame's calls to check.
        app.gl.calls.clear()
        app.frames()
        // In glDrawElements the count is the second argument, and 6 indices draw one quad as two
        // triangles.
        assertTrue(app.gl.calls.any { it[0] == "glDrawElements" && it[2] == 6 })
        // The batch keeps the last quad it drew: x, y, colour, u, v for each corner.
        val vertices = app.screen.field<SpriteBatch>("batch").field<FloatArray>("vertices")
        // Each corner takes 5 floats, so x sits at it * 5 and y right after it.
        val xs = (0 until 4).map { vertices[it * 5] }
        val ys = (0 until 4).map { vertices[it * 5 + 1] }
        // The centre of the 480×800 surface is (240, 400), and the logo is 120 pixels wide.
        assertEquals(240f, (xs.min() + xs.max()) / 2, 0.5f)
        assertEquals(400f, (ys.min() + ys.max()) / 2, 0.5f)
        assertEquals(120f, xs.max() - xs.min(), 0.5f)

        assertTrue(app.screen is SplashScreen)
        // waitForSplash sleeps 2.3 s, past the splash's 2 s timer.
        app.waitForSplash()
        assertTrue(app.screen is InstructionScreen)
    }

    @Test
    fun startOpensTheGameAndATouchElsewhereDoesNot() {
        val app = App()
        app.waitForSplash()
        // With y down, a touch at y 100 lands near the top, away from START.
        app.touch(240f, 100f)
        assertTrue(app.screen is InstructionScreen)
        app.tap(app.screen.field<Rectangle>("startButtonRect"))
        assertTrue(app.screen is GameScreen)
    }

    @Test
    fun menuShowsPlayWhichOpensTheGame() {
        val app = App()
        val game = app.toGame()
        // The texture count while the game runs is the baseline for after the menu closes.
        val textures = app.live("Texture")
        app.onRenderThread { game.gotoMenu() }
        assertTrue(app.screen is GameMenu)
        app.frames(65)
        // A tap at the centre of the screen is expected to hit PLAY.
        app.touch(240f, 400f)
        assertTrue(app.screen is GameScreen)
        // Leaving the menu frees its textures.
        assertEquals(textures, app.live("Texture"))
    }

    @Test
    fun selfCheckRunsInTheAppAndReportsTheFailingExample() {
        val app = App()
        app.toGame()
        var result: Boolean? = null
        // The self-check must run on the render thread, and the test expects it to report false.
        app.onRenderThread { result = GameUnitTests.runAllTests() }
        assertEquals(false, result)
    }

    @Test
    fun debugLogsWithThePrefixUnlessDisabled() {
        val app = App()
        // Clearing the log leaves only this block's lines to check.
        ShadowLog.clear()
        val failure = RuntimeException("boom")
        app.onRenderThread {
            Debug.log("Tag", "hello")
            Debug.error("Tag", "broken", failure)
            // Debug.enabled is turned back on inside the block, so the switch does not outlast it.
            Debug.enabled = false
            Debug.log("Tag", "hidden")
            Debug.error("Tag", "hidden")
            Debug.enabled = true
        }
        // Each tag is logged with the "=-=" prefix.
        val logs = ShadowLog.getLogsForTag("=-=Tag")
        assertEquals(listOf("hello", "broken"), logs.map { it.msg })
        // The throwable given to Debug.error is passed on to the log entry.
        assertEquals(failure, logs[1].throwable)
    }
}

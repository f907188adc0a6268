/*
 * Hosts the running screen: create loads the preferences and opens the splash screen, render and
 * resize pass through to the active screen, and setScreen swaps screens by name. Each new screen
 * gets a callback to setScreen so it can drive its own transitions, which requires settings to be
 * loaded first.
 */
package com.zalnomex.slithercrawl

import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.zalnomex.game.InstructionScreen

class GameMain(x_opts: Map<String, Any>? = null) : ApplicationAdapter() {

    private val APPNAME = C.APPNAME

    private var opts: Map<String, Any> = x_opts ?: mutableMapOf()
    private lateinit var settings: Preferences

    private var activeScreen: ScreenTemplate? = null

    internal fun setScreen(screen: String, x_opts: Map<String, Any>?) {
        activeScreen?.Destroy()

        // Any unrecognised name falls back to GameMenu.
        activeScreen = when (screen) {
            "splash" -> SplashScreen()
            "game" -> GameScreen()
            "instructions" -> InstructionScreen()
            else -> GameMenu()
        }
        if (x_opts != null) {
            // Builds a merged map in which an incoming value wins on a shared key, and the entries
            // stay for every later screen.
            opts += x_opts
        }
        activeScreen?.setScreen = this::setScreen
        activeScreen?.Initialize(settings, opts)
    }

    override fun create() {
        Gdx.app.logLevel = Application.LOG_DEBUG

        settings = Gdx.app.getPreferences("Game-Settings")
        setScreen("splash", null)
    }

    override fun render() {
        activeScreen?.Render()
    }

    override fun resize(width: Int, height: Int) {
        activeScreen?.Resize(width, height)
    }

}

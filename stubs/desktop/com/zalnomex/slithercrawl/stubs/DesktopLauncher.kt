// Stand-in for the phone's screen: runs the same GameMain in a desktop window through libGDX's
// LWJGL3 backend, at 60 frames a second as a phone would. Run from src/main/assets; the first
// argument is the folder that keeps its preferences.
package com.zalnomex.slithercrawl.stubs

import com.badlogic.gdx.Files
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.zalnomex.slithercrawl.GameMain

fun main(args: Array<String>) {
    val config = Lwjgl3ApplicationConfiguration()
    config.setTitle("slithercrawl")
    config.setWindowedMode(480, 800)
    config.setForegroundFPS(60)
    config.setPreferencesConfig(args[0], Files.FileType.Absolute)
    Lwjgl3Application(GameMain(), config)
}

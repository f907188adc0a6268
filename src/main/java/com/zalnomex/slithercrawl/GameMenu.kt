/*
 * Shows a menu with one PLAY button over a full-screen background, after a splash image for its
 * first two seconds. Initialize creates the batch, textures, skin and stage and makes the stage
 * the input processor. Render advances a clock and draws either the splash or the menu, and
 * Destroy frees those resources. Initialize must run before Resize or Render, since those fields
 * are lateinit.
 */
package com.zalnomex.slithercrawl

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener

class GameMenu : ScreenTemplate() {

    private lateinit var opts: Map<String, Any>
    private lateinit var batchSprite: SpriteBatch
    private lateinit var atlas: TextureAtlas
    private lateinit var skin: Skin
    private lateinit var stage: Stage
    private lateinit var settings: Preferences
    private lateinit var mainTable: Table //houses buttons

    private lateinit var imgSplash: Texture
    /**
     * Seconds of accumulated clock during which the splash image is drawn instead of the menu.
     */
    private var splashDelay = 0f
    private lateinit var imgBkg: Texture
    private var screenw: Float = 0.0f
    private var screenh: Float = 0.0f
    private var clock: Float = 0.0f
    private var delta: Float = 0.0f

    override fun Resize(width: Int, height: Int) {
        screenw = width.toFloat()
        screenh = height.toFloat()
        // Passing true recentres the camera so the stage origin stays at the bottom-left corner of
        // the new size.
        stage.viewport.update(width, height, true)
    }

    override fun Initialize(x_settings: Preferences, x_opts: Map<String, Any>?) {
        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        if (C.DEV) Gdx.app.log(C.APPNAME, "SCREEN SIZE : $screenw x $screenh")

        settings = x_settings
        opts = x_opts ?: mutableMapOf()

        batchSprite = SpriteBatch()

        imgSplash = Texture("images/splash.jpg")
        splashDelay = 2.0f

        imgBkg = Texture("images/background.jpg")

        stage = Stage()
        // Routing input to the stage is what lets the PLAY button receive clicks.
        Gdx.input.inputProcessor = stage

        atlas = TextureAtlas("ui/glassy2/glassy-ui.atlas")
        val skinFile = Gdx.files.internal("ui/glassy2/glassy-ui.json")
        skin = Skin(skinFile)
        skin.addRegions(atlas)

        mainTable = Table()
        mainTable.originX = 0f
        mainTable.originY = 0f
        mainTable.setPosition(0f, 0f)
        // The table takes the screen size measured here, and Resize does not change it.
        mainTable.setSize(screenw, screenh)
        mainTable.defaults().pad(10f)

        val btnPlay = TextButton("PLAY", skin)
        btnPlay.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                // Asks for the game screen, and GameMain then calls Destroy on this menu.
                setScreen?.invoke("game", null)
            }
        })
        // The button is half the screen width measured at Initialize, for example 400 on an
        // 800-pixel-wide screen.
        mainTable.add(btnPlay).size(screenw / 2, 120f).pad(10f)
        mainTable.row()
        stage.addActor(mainTable)

    }

    override fun Destroy() {
        stage.dispose()
        skin.dispose()
        atlas.dispose()
        imgSplash.dispose()
        imgBkg.dispose()
        batchSprite.dispose()
    }

    override fun Render() {
        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        // Clamping delta keeps a stall from cutting the splash short: a 0.5 s frame moves clock by
        // only about 0.033 s.
        delta = Math.min(1.0f / 30.0f, Gdx.graphics.deltaTime)
        clock += delta

        // clock keeps growing past splashDelay, so once the menu appears it stays.
        if (splashDelay > clock) { // DRAW SPLASH IMAGE
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
            batchSprite.begin()
            batchSprite.draw(imgSplash, 0f, 0f, screenw, screenh)
            batchSprite.end()
        } else {

            handleInput()
            logic()
            draw()

        }

    }

    private fun handleInput() {
    }

    private fun logic() {
    }

    private fun draw() {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)

        batchSprite.begin()
        batchSprite.draw(imgBkg, 0f, 0f, screenw, screenh)
        batchSprite.end()

        // The stage is drawn after the batch so the buttons sit on top of the background.
        stage.act(delta)
        stage.draw()
    }

}

/*
 * Shows a centred logo on black, and after two seconds asks the host to open the instructions
 * screen. Initialize creates the batch, the texture and the timer task. Destroy cancels the task
 * and frees the texture and batch.
 */
package com.zalnomex.slithercrawl

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Timer

class SplashScreen : ScreenTemplate() {
    private lateinit var batch: SpriteBatch
    private lateinit var logoTexture: Texture
    private var splashTimer: Timer.Task? = null

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {

        batch = SpriteBatch()
        logoTexture = Texture(Gdx.files.internal("images/logo2.png"))
        // Keeping the task lets Destroy cancel it, so a screen that is left early does not switch
        // screens later.
        splashTimer = Timer.schedule(object : Timer.Task() {
            override fun run() {
                setScreen?.invoke("instructions", null)
            }
        }, 2f) // Set the delay to 2 seconds

    }

    override fun Render() {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        batch.begin()

        val screenWidth = Gdx.graphics.width.toFloat()
        val screenHeight = Gdx.graphics.height.toFloat()

        val logoAspectRatio = logoTexture.width.toFloat() / logoTexture.height.toFloat()
        // The logo fits within a quarter of each screen dimension and keeps its aspect ratio: an
        // 800x600 screen and a 100x400 logo give width 200 and height 800, which is capped to 150
        // by 37.5.
        var targetWidth = screenWidth * 0.25f
        var targetHeight = targetWidth / logoAspectRatio

        if (targetHeight > screenHeight * 0.25f) {
            targetHeight = screenHeight * 0.25f
            targetWidth = targetHeight * logoAspectRatio
        }

        val x = (screenWidth - targetWidth) / 2f
        val y = (screenHeight - targetHeight) / 2f

        batch.draw(logoTexture, x, y, targetWidth, targetHeight)

        batch.end()

    }

    override fun Resize(width: Int, height: Int) {
    }

    override fun Destroy() {
        splashTimer?.cancel()
        logoTexture.dispose()
        batch.dispose()
    }
}

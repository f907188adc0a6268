/*
 * Turns touch swipes into snake steering and ignores keys, drags, mouse and scroll. touchDown
 * records where a finger lands unless it hits the volume icon, and touchUp compares the release
 * point with that spot to pick one of four axis directions, also marking the game started and
 * playing.
 */
package com.zalnomex.slithercrawl

import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.math.Vector3
import com.zalnomex.game.Snake

class GameInputProcessor(
    private val snake: Snake,
    private val gameScreen: GameScreen
) : InputProcessor {
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    override fun keyDown(keycode: Int): Boolean = false

    override fun keyUp(keycode: Int): Boolean = false

    override fun keyTyped(character: Char): Boolean = false

    /**
     * Flips y because the icon rectangle is y-up; a hit returns true and keeps the previous start
     * point.
     */
    override fun touchDown(x: Int, y: Int, pointer: Int, button: Int): Boolean {
        // The volume icon is in a y-up coordinate system, touches are y-down
        val touchY = gameScreen.screenh - y
        if (gameScreen.volumeIconRect.contains(x.toFloat(), touchY)) {
            return true
        }
        lastTouchX = x.toFloat()
        lastTouchY = y.toFloat()
        return false
    }

    override fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean {
        // UI elements get the touch first, and a handled touch never steers.
        if (gameScreen.handleUiTouch(x, y)) {
            return true
        }
        val deltaX = x - lastTouchX
        val deltaY = y - lastTouchY
        // Swipes steer the snake and also start the game
        if (gameScreen.playing || !gameScreen.gameStarted) {
            // Steering runs only while playing or before the first start. The larger axis wins and
            // ties go vertical; screen y grows downward, so a downward swipe gives +Z. From
            // (100,500) to (300,520): dx 200, dy 20, so +X.
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                if (deltaX > 0f) {
                    snake.changeDirection(Vector3(1f, 0f, 0f))
                    gameScreen.gameStarted = true
                    gameScreen.playing = true
                } else {
                    snake.changeDirection(Vector3(-1f, 0f, 0f))
                    gameScreen.gameStarted = true
                    gameScreen.playing = true
                }
            } else if (deltaY > 0f) {
                snake.changeDirection(Vector3(0f, 0f, 1f))
                gameScreen.gameStarted = true
                gameScreen.playing = true
            } else {
                snake.changeDirection(Vector3(0f, 0f, -1f))
                gameScreen.gameStarted = true
                gameScreen.playing = true
            }
        }
        return false
    }

    override fun touchDragged(x: Int, y: Int, pointer: Int): Boolean = false

    override fun mouseMoved(x: Int, y: Int): Boolean = false

    override fun scrolled(amountX: Float, amountY: Float): Boolean = false

    override fun touchCancelled(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean = false
}

/*
 * Drives GameScreen through App's frames, drags, taps and keys, and reads private state with
 * field. The tests cover steering, scoring and levels, endings at a wall, on the body or with no
 * free spot, restarts, the sound toggle, inspect mode and the background shapes. Frames are 1/30 s
 * apart, so a frame count fixes how far the snake travels. toGame leaves the round that START
 * began already moving. freshRound gives a round that waits for its first swipe.
 */
package com.zalnomex.slithercrawl

import android.view.KeyEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3
import com.zalnomex.game.BackgroundShape
import com.zalnomex.game.BackgroundShapes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * JUnit builds a new GameTest for each test, so each test gets its own activity and its own GL
     * call record.
     */
    private val app = App()

    /**
     * The head is the first segment, read from its transform's translation.
     */
    private val GameScreen.head: Vector3 get() = snake.segments.first().transform.getTranslation(Vector3())

    /** Puts the fruit where the head is, so the next frame eats it, then travels on. */
    private fun eat(game: GameScreen, frames: Int = 12) {
        game.fruit.setPosition(game.head.x, game.head.y, game.head.z)
        app.frames(frames)
    }

    @Test
    fun swipesAndArrowKeysSteer() {
        // The round has not started, so gameStarted stays false until the first swipe.
        val game = app.freshRound()
        assertFalse(game.gameStarted)
        // The drag is mostly sideways (dx 200, dy 50 screen pixels), and the test expects it to
        // start the round heading +x.
        app.touch(100f, 400f, 300f, 450f)
        assertTrue(game.playing && game.gameStarted)
        assertEquals(Vector3(1f, 0f, 0f), game.snake.direction)

        app.frames(11)
        // Screen up maps to -z on the board.
        app.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(Vector3(0f, 0f, -1f), game.snake.direction)
        app.key(KeyEvent.KEYCODE_DPAD_DOWN) // a reversal
        app.key(KeyEvent.KEYCODE_DPAD_LEFT) // within one block: waits
        assertEquals(Vector3(0f, 0f, -1f), game.snake.direction)
        // Ten frames later the held-back LEFT has taken effect and the reversal has not.
        app.frames(10)
        assertEquals(Vector3(-1f, 0f, 0f), game.snake.direction)
    }

    @Test
    fun fruitScoresGrowsAndEveryTenthRaisesTheLevel() {
        val game = app.toGame()
        // One frame is enough for the score to count the fruit: 10 points each.
        eat(game, frames = 1)
        assertEquals(10, game.field<Int>("score"))
        // The growth shows a frame after eating, and the new fruit lies at least 0.9 from every
        // segment.
        app.frames()
        assertEquals(2, game.snake.segments.size)
        assertTrue(game.snake.segments.all { it.transform.getTranslation(Vector3()).dst(game.fruit.position) >= 0.9f })

        // Counting the first eat, 1 + 5 + 4 makes ten fruit, which reaches level 2.
        repeat(5) { eat(game) }
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        repeat(4) { eat(game) }
        assertTrue(game.playing)
        assertEquals(2, game.field<Int>("level"))
        assertEquals(3.3f, game.snake.speed, 0.001f)
        assertEquals(Color.YELLOW, game.snake.color)
        // The wall colour is the level colour at 70% with alpha forced back to 1.
        val wall = Color.YELLOW.cpy().mul(0.7f).apply { a = 1f }
        for (instance in game.field<List<ModelInstance>>("boundaryInstances")) {
            assertEquals(wall, (instance.materials.first().get(ColorAttribute.Diffuse) as ColorAttribute).color)
        }
    }

    @Test
    fun aWallEndsTheRoundAndTheHighScoreIsKept() {
        val game = app.toGame()
        eat(game)
        // With nothing steering it, the snake reaches a wall within 200 frames, and gameWon false
        // marks a loss.
        assertTrue(app.framesUntil(200) { !game.playing })
        assertFalse(game.field<Boolean>("gameWon"))
        assertEquals(10, Gdx.app.getPreferences("Game-Settings").getInteger("highScore"))

        // A high score written straight to the preferences is what the restarted round reads back.
        Gdx.app.getPreferences("Game-Settings").putInteger("highScore", 70).flush()
        app.key(KeyEvent.KEYCODE_R)
        assertEquals(70, game.field<Int>("highScore"))
        // A lower score leaves the high score alone.
        app.touch(240f, 500f, 240f, 300f)
        eat(game)
        assertTrue(app.framesUntil(200) { !game.playing })
        // The new round's score of 10 stays under the stored 70, so nothing is written.
        assertEquals(70, Gdx.app.getPreferences("Game-Settings").getInteger("highScore"))
    }

    @Test
    fun theHeadOnItsBodyEndsTheRound() {
        val game = app.toGame()
        // Five fruit make the body long enough for the right, down and left turns to bring the
        // head back onto it.
        repeat(5) { eat(game) }
        assertTrue(game.playing)
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.key(KeyEvent.KEYCODE_DPAD_DOWN)
        app.frames(12)
        app.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(app.framesUntil(40) { !game.playing })
        // The head is still inside the -9..9 grid, so the round ended on the body and not at a
        // wall.
        assertTrue(game.head.x in -9f..9f && game.head.z in -9f..9f)
    }

    @Test
    fun noFreeSpotForTheFruitWinsTheRound() {
        val game = app.toGame()
        // Body parts held over every spot of the grid, high enough that the head never touches them.
        for (x in -9..9) for (z in -9..9) {
            // Each added segment reports a fixed grid spot at height 1.35 through an overridden
            // getTranslation, so all 19 × 19 = 361 spots count as taken.
            val spot = object : Matrix4() {
                override fun getTranslation(position: Vector3) = position.set(x.toFloat(), 1.35f, z.toFloat())
            }
            // These segments reuse the fruit's model.
            game.snake.segments.add(ModelInstance(game.fruit.modelInstance.model, spot))
        }
        // With no free spot for the next fruit, eating ends the round as a win.
        eat(game)
        assertFalse(game.playing)
        assertTrue(game.field<Boolean>("gameWon"))
    }

    @Test
    fun restartByKeyOrTapGivesANewRound() {
        val game = app.toGame()
        val live = mutableListOf<List<Int>>()
        // The first pass restarts with the R key and the second with a tap on restartButtonRect.
        for (restart in listOf({ app.key(KeyEvent.KEYCODE_R) }, { app.tap(game.field("restartButtonRect")) })) {
            eat(game)
            app.framesUntil(200) { !game.playing }
            val snake = game.snake
            restart()
            assertEquals(0, game.field<Int>("score"))
            assertEquals(1, game.field<Int>("level"))
            // A restart builds a new Snake rather than resetting the old one.
            assertNotSame(snake, game.snake)
            // Records the live GL buffers and textures right after each restart.
            live += listOf(app.live("Buffer"), app.live("Texture"))
            // The upward swipe starts the new round so the next pass's eat happens while moving.
            app.touch(240f, 500f, 240f, 300f)
        }
        // A restart frees the GPU buffers and textures of the round before it.
        assertEquals(live[0], live[1])
    }

    @Test
    fun theVolumeIconTogglesSoundWithoutSteering() {
        val game = app.freshRound()
        val settings = Gdx.app.getPreferences("Game-Settings")
        // The setting defaults to true when nothing is stored yet.
        val before = settings.getBoolean("soundEnabled", true)
        // volumeIconRect is y up, and tap converts it to screen pixels.
        app.tap(game.volumeIconRect)
        assertEquals(!before, settings.getBoolean("soundEnabled"))
        assertEquals(!before, C.global["soundEnabled"])
        // The tap on the icon must not start the round.
        assertFalse(game.gameStarted)
    }

    @Test
    fun inspectModeHandsInputToTheCamera() {
        app.toGame()
        app.key(KeyEvent.KEYCODE_I)
        assertTrue(Gdx.input.inputProcessor is CameraInputController)
        app.key(KeyEvent.KEYCODE_I)
        assertTrue(Gdx.input.inputProcessor is GameInputProcessor)
    }

    @Test
    fun backgroundShapesDriftWithinTheirBandUnderTheBoard() {
        val game = app.toGame()
        val shapes = game.field<BackgroundShapes>("backgroundShapes").field<List<BackgroundShape>>("shapes")
        assertEquals(30, shapes.size)
        val start = shapes.map { it.getPosition() }
        // 90 frames are 3 s of drift.
        app.frames(90)
        shapes.forEachIndexed { i, shape ->
            val position = shape.getPosition()
            assertTrue("shape $i stuck at $position", position.dst(start[i]) > 0f)
            // The band runs from 0.5 under the floor to BOUNDS_Y / 2 deep; a shape's half size stays inside it.
            val half = shape.getScale().y / 2
            // A shape's top and bottom edges are centre plus or minus half its y scale. The 0.001
            // margin absorbs float rounding at -15 and -1.5.
            assertTrue("shape $i at $position", position.y - half >= -15.001f && position.y + half <= -1.499f)
        }
    }
}

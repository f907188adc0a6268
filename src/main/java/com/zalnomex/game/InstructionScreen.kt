package com.zalnomex.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.utils.Align
import com.zalnomex.slithercrawl.ScreenTemplate

/**
 * Shows the control instructions and a START button that switches to the "game" screen.
 */
class InstructionScreen : ScreenTemplate() {

    private lateinit var spriteBatch: SpriteBatch
    private lateinit var font: BitmapFont
    private lateinit var instructionLayout: GlyphLayout
    private var targetWidth: Float = 0f

    // Members for the START button
    private lateinit var startButtonFont: BitmapFont
    private lateinit var startButtonLayout: GlyphLayout
    private lateinit var startButtonRect: Rectangle

    private lateinit var settings: Preferences
    private lateinit var opts: Map<String, Any>

    override fun Initialize(settings: Preferences, opts: Map<String, Any>?) {
        this.settings = settings
        // Missing options become an empty map.
        this.opts = opts ?: mutableMapOf()

        spriteBatch = SpriteBatch()

        // Set the target width to 80% of the screen width for instructions.
        targetWidth = Gdx.graphics.width * 0.8f

        // Load the font
        val fontFile = Gdx.files.internal("fonts/arialbd.ttf")
        val fontGenerator = FreeTypeFontGenerator(fontFile)
        val fontParameter = FreeTypeFontGenerator.FreeTypeFontParameter()

        // Calculate font size proportional to the screen height
        fontParameter.size = (Gdx.graphics.height * 0.03f).toInt()
        fontParameter.color = Color.WHITE
        font = fontGenerator.generateFont(fontParameter)

        // Generate a separate font for the START button, which can be larger
        val buttonFontParameter = FreeTypeFontGenerator.FreeTypeFontParameter()
        buttonFontParameter.size = (Gdx.graphics.height * 0.06f).toInt()
        buttonFontParameter.color = Color.GREEN
        startButtonFont = fontGenerator.generateFont(buttonFontParameter)

        // Both fonts are generated before the generator is released.
        fontGenerator.dispose()

        // Initialize the GlyphLayout with the desired wrapping parameters.
        val instructionText = "Swipe Up, Down, Left, or Right to control the snake"
        // Wraps at targetWidth and centres each line within that width.
        instructionLayout = GlyphLayout(font, instructionText, Color.WHITE, targetWidth, Align.center, true)

        // Create the layout for the START button
        val startButtonText = "START"
        startButtonLayout = GlyphLayout(startButtonFont, startButtonText)

        // Initialize the rectangle for the start button
        startButtonRect = Rectangle()

        // Set the input processor
        Gdx.input.inputProcessor = object : InputAdapter() {
            override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                // Touch Y is counted from the top, but the button rectangle uses the batch's
                // bottom-up coordinates. For example, with a height of 1000, a touch at y = 100
                // becomes 900.
                val screenY_flipped = Gdx.graphics.height - screenY
                if (startButtonRect.contains(screenX.toFloat(), screenY_flipped.toFloat())) {
                    // Start the game.
                    setScreen?.invoke("game", null)
                }
                // Consumes every touch, whether or not it hit the button.
                return true
            }
        }
    }

    override fun Render() {
        // Resetting the "screen" to a solid color
        Gdx.gl.glClearColor(0.2f, 0.2f, 0.2f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        spriteBatch.begin()

        // Draw the instruction text
        val instructionX = (Gdx.graphics.width - targetWidth) / 2
        // The draw Y is the top of the text block. This centres it vertically and then raises it
        // by 50 px.
        val instructionY = (Gdx.graphics.height + instructionLayout.height) / 2 + 50
        font.draw(spriteBatch, instructionLayout, instructionX, instructionY)

        // Calculate and draw the START button
        val startButtonX = (Gdx.graphics.width - startButtonLayout.width) / 2f
        val startButtonY = (Gdx.graphics.height - startButtonLayout.height) / 2f - 100
        startButtonFont.draw(spriteBatch, startButtonLayout, startButtonX, startButtonY)

        // Set the bounding box for the touch event
        val buttonY = startButtonY - startButtonLayout.height
        // The hit box is refreshed each frame from the drawn position. Until the first Render it
        // is a zero-size rectangle.
        startButtonRect.set(startButtonX, buttonY, startButtonLayout.width, startButtonLayout.height)

        spriteBatch.end()
    }

    override fun Resize(width: Int, height: Int) {
        spriteBatch.projectionMatrix.setToOrtho2D(0f, 0f, width.toFloat(), height.toFloat())

        // Regenerate fonts with the new size and reset layouts
        font.dispose()
        startButtonFont.dispose()

        val fontFile = Gdx.files.internal("fonts/arialbd.ttf")
        val fontGenerator = FreeTypeFontGenerator(fontFile)
        val fontParameter = FreeTypeFontGenerator.FreeTypeFontParameter()

        fontParameter.size = (height * 0.03f).toInt()
        fontParameter.color = Color.WHITE
        font = fontGenerator.generateFont(fontParameter)

        val buttonFontParameter = FreeTypeFontGenerator.FreeTypeFontParameter()
        buttonFontParameter.size = (height * 0.06f).toInt()
        buttonFontParameter.color = Color.GREEN
        startButtonFont = fontGenerator.generateFont(buttonFontParameter)

        fontGenerator.dispose()

        targetWidth = Gdx.graphics.width * 0.8f
        // Both layouts are rebuilt so they use the new fonts and width.
        instructionLayout.setText(font, "Swipe Up, Down, Left, or Right to control the snake", Color.WHITE, targetWidth, Align.center, true)
        startButtonLayout.setText(startButtonFont, "START")
    }

    override fun Destroy() {
        spriteBatch.dispose()
        font.dispose()
        startButtonFont.dispose()
    }

}

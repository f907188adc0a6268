package com.zalnomex.slithercrawl

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.zalnomex.game.BackgroundShapes
import com.zalnomex.game.Fruit
import com.zalnomex.game.Snake
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan
import kotlin.random.Random

/**
 * Top-down snake screen: a 3D board seen from straight above, with 2D score, level, sound and
 * game-over panels drawn on top. Initialize must run before Resize or Render, since both use the
 * camera, fonts and models it creates.
 */
class GameScreen : ScreenTemplate() {
    internal var screenh = 0f
    private var screenw = 0f

    private lateinit var cam: PerspectiveCamera
    private var camController: CameraInputController? = null
    private lateinit var batchModel: ModelBatch
    private lateinit var modelBuilder: ModelBuilder
    private lateinit var environment: Environment
    private var clock = 0f
    internal var playing = false
    internal var gameStarted = false
    private var inspectMode = false
    private lateinit var settings: Preferences
    private lateinit var opts: Map<String, Any>

    private lateinit var backgroundShapes: BackgroundShapes
    private var score: Int = 0
    private lateinit var scoreFont: BitmapFont
    private lateinit var smallFont: BitmapFont
    private lateinit var spriteBatch: SpriteBatch
    private lateinit var shapeRenderer: ShapeRenderer

    private var camFov: Float = 68.0f
    private var camDist: Float = 3.0f
    private var camHeight: Float = 2f
    private var playerStart: Vector3 = Vector3(0f, 0.0f, 0f)
    internal lateinit var snake: Snake
    internal lateinit var fruit: Fruit
    private var instances: MutableList<ModelInstance> = ArrayList()
    private val boundaryInstances = mutableListOf<ModelInstance>()

    private lateinit var scoreLayout: GlyphLayout
    private var highScore: Int = 0

    private var delta = 0f
    private var fruitsEaten: Int = 0
    private lateinit var volumeOnTexture: Texture
    private lateinit var volumeMuteTexture: Texture
    private lateinit var volumeOnSprite: Sprite
    private lateinit var volumeMuteSprite: Sprite
    internal lateinit var volumeIconRect: Rectangle
    private lateinit var restartButtonRect: Rectangle
    private lateinit var coinSound: Sound
    private lateinit var gameOverFont: BitmapFont
    private var gameWon: Boolean = false

    private var level = 1
    private var snakeSpeedMultiplier = 1.0f

    // Snake colors per level, cycled when the level count exceeds the list
    private val snakeColors = arrayOf(
        Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.ORANGE, Color.CYAN, Color.PINK,
        Color.PURPLE, Color.LIME, Color.BLUE, Color.WHITE, Color.FOREST, Color.GOLD, Color.SCARLET, Color.TEAL,
        Color.VIOLET, Color.SALMON, Color.SKY, Color.OLIVE, Color.CORAL, Color.WHITE
    )
    private val MAX_FRUIT_SPAWN_RETRIES = 100

    override fun Resize(width: Int, height: Int) {
        screenw = width.toFloat()
        screenh = height.toFloat()

        // Dispose existing fonts before regenerating
        if (::scoreFont.isInitialized) scoreFont.dispose()
        if (::smallFont.isInitialized) smallFont.dispose()
        if (::gameOverFont.isInitialized) gameOverFont.dispose()

        val generator = FreeTypeFontGenerator(Gdx.files.internal("fonts/arialbd.ttf"))

        // Score font (e.g., for the main score text)
        val scoreParameter = FreeTypeFontGenerator.FreeTypeFontParameter()
        // Font sizes follow the shorter screen side. On 1080x1920 this is 1080 * 0.08 = 86 px.
        scoreParameter.size = (Math.min(width, height) * 0.08f).toInt()
        scoreParameter.color = Color.LIGHT_GRAY
        scoreParameter.borderColor = Color.GRAY
        scoreParameter.borderWidth = 2.5f
        scoreParameter.shadowColor = Color(0f, 0f, 0f, 0.7f)
        scoreParameter.shadowOffsetX = 3
        scoreParameter.shadowOffsetY = 3
        scoreFont = generator.generateFont(scoreParameter)

        // Small font (e.g., for level text)
        val smallParameter = FreeTypeFontGenerator.FreeTypeFontParameter()
        smallParameter.size = (Math.min(width, height) * 0.05f).toInt()
        smallParameter.color = Color.LIGHT_GRAY
        smallParameter.borderColor = Color.GRAY
        smallParameter.borderWidth = 2.5f
        smallParameter.shadowColor = Color(0f, 0f, 0f, 0.7f)
        smallParameter.shadowOffsetX = 3
        smallParameter.shadowOffsetY = 3
        smallFont = generator.generateFont(smallParameter)

        // Game Over Font
        val gameOverGenerator = FreeTypeFontGenerator(Gdx.files.internal("fonts/timeburnerbold.ttf"))
        val gameOverParameter = FreeTypeFontGenerator.FreeTypeFontParameter()
        gameOverParameter.size = (Math.min(width, height) * 0.1f).toInt()
        gameOverParameter.color = Color.RED
        gameOverParameter.borderWidth = 2f
        gameOverParameter.borderColor = Color.BLACK
        gameOverFont = gameOverGenerator.generateFont(gameOverParameter)

        // Fonts are already generated, so the generators can be disposed here. The three fonts
        // disposed at the top are rebuilt on every resize.
        generator.dispose()
        gameOverGenerator.dispose()
        scoreLayout = GlyphLayout()

        // Calculate the effective drawing area with margins
        val marginPx = C.SCREEN_MARGIN_DP * Gdx.graphics.density
        val effectiveWidth = width - 2f * marginPx
        val effectiveHeight = height - 2f * marginPx

        // Set the OpenGL viewport to the effective drawing area
        Gdx.gl.glViewport(marginPx.toInt(), marginPx.toInt(), effectiveWidth.toInt(), effectiveHeight.toInt())

        // Update camera viewport dimensions
        cam.viewportWidth = effectiveWidth
        cam.viewportHeight = effectiveHeight

        // Calculate the actual area the player needs to see, including boundaries
        val targetPlayAreaWidth = C.PLAY_AREA_WIDTH + 2f * C.BOUNDARY_THICKNESS
        val targetPlayAreaDepth = C.PLAY_AREA_DEPTH + 2f * C.BOUNDARY_THICKNESS

        // Calculate the required camera distance to fit the target play area within the effective viewport
        val fovRad = cam.fieldOfView * MathUtils.degreesToRadians
        // Converts the vertical field of view to the horizontal one for this aspect ratio. With
        // 38.58° and a 16:9 area: tan(19.29°)=0.350, times 1.778 is 0.622, atan gives 31.9°, so
        // about 63.8° wide.
        val hFovRad = 2f * atan(tan(fovRad / 2.0) * (effectiveWidth / effectiveHeight)).toFloat() // Horizontal FOV

        // Distance required for width and depth
        val distForWidth = (targetPlayAreaWidth / 2.0f) / tan(hFovRad / 2.0).toFloat()
        val distForDepth = (targetPlayAreaDepth / 2.0f) / tan(fovRad / 2.0).toFloat()

        // Take the larger of the two distances to ensure the entire target area fits the effective viewport
        // Add a small offset (one block size) to ensure boundaries are not cut off
        val requiredCamY = max(distForWidth, distForDepth) + C.blockSize
        camHeight = requiredCamY

        cam.position.set(0f, requiredCamY, 0f)
        cam.lookAt(0f, 0f, 0f)
        // Looking straight down, the default up axis would be parallel to the view direction.
        // Setting up to -Z makes world -Z point up on screen, the same way the UP key moves the
        // snake.
        cam.up.set(0f, 0f, -1f)
        cam.update()

        // Re-initialize background shapes based on new screen and effective viewport dimensions
        backgroundShapes.reinitializePositions(cam)
    }

    override fun Initialize(x_settings: Preferences, x_opts: Map<String, Any>?) {
        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        this.settings = x_settings
        // A null map is replaced by an empty one, so Reset can pass opts back into Initialize.
        this.opts = x_opts ?: LinkedHashMap()

        highScore = settings.getInteger("highScore", 0)
        // Every later read of "soundEnabled" casts it to Boolean, so this put has to happen before
        // the first render or touch.
        C.global.put("soundEnabled", settings.getBoolean("soundEnabled", true))


        this.batchModel = ModelBatch()
        this.modelBuilder = ModelBuilder()
        backgroundShapes = BackgroundShapes()
        backgroundShapes.init()

        this.environment = Environment()
        this.environment.set(
            ColorAttribute(
                ColorAttribute.AmbientLight, 0.4f, 0.4f,
                0.4f, 1f
            )
        )
        this.environment.add(DirectionalLight().set(0.8f, 0.8f, 0.8f, 1f, -0.8f, -0.2f))
        this.environment.add(DirectionalLight().set(0.4f, 0.4f, 0.4f, -1f, -0.2f, -0.1f))

        // Resize sets the working camera height. This start position only applies until the Resize
        // call at the end of Initialize.
        this.cam = PerspectiveCamera(38.58f, screenw, screenh)
        this.cam.position.set(0f, C.PLAY_AREA_DEPTH * 1.5f, 0f)
        this.cam.lookAt(0f, 0f, 0f)
        this.cam.up.set(0f, 0f, -1f)
        this.cam.near = 0.1f
        this.cam.far = 300f
        this.cam.update()

        // Alpha 0.9 with blending lets the background shapes, drawn first in draw(), show faintly
        // through the floor.
        val groundMaterial = Material(
            ColorAttribute.createDiffuse(Color(0.2f, 0.2f, 0.2f, 0.9f)),
            BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        )
        val groundModel =
            modelBuilder.createBox(
                C.PLAY_AREA_WIDTH, C.FLOOR_THICKNESS, C.PLAY_AREA_DEPTH, groundMaterial,
                (VertexAttributes.Usage.Position or VertexAttributes.Usage.ColorUnpacked or VertexAttributes.Usage.Normal).toLong()
            )
        // The box is centred on its translation, so lowering it by half its thickness puts the top
        // face at y = 0.
        instances.add(ModelInstance(groundModel).apply { transform.setTranslation(0f, -C.FLOOR_THICKNESS / 2f, 0f) })

        // Clear and re-create boundary instances
        boundaryInstances.clear()
        val halfW = C.PLAY_AREA_WIDTH / 2f
        val halfD = C.PLAY_AREA_DEPTH / 2f
        val bh = C.BOUNDARY_HEIGHT
        val bt = C.BOUNDARY_THICKNESS

        // Set initial boundary color based on level 1 snake color
        val initialBoundaryColor = snakeColors[0].cpy().mul(0.7f)
        initialBoundaryColor.a = 1f // Ensure alpha is fully opaque

        // Each box gets its own Material and Model, so updateBoundaryColor can recolour it and
        // Destroy can dispose every model once.
        fun createBox(w: Float, h: Float, d: Float, tx: Float, ty: Float, tz: Float): ModelInstance {
            // Create new material for each box instance with the determined color
            val instanceMaterial = Material(ColorAttribute.createDiffuse(initialBoundaryColor.cpy()))
            val boxModel = modelBuilder.createBox(
                w, h, d, instanceMaterial,
                (VertexAttributes.Usage.Position or VertexAttributes.Usage.ColorUnpacked or VertexAttributes.Usage.Normal).toLong()
            )
            return ModelInstance(boxModel).apply { transform.setTranslation(tx, ty, tz) }
        }

        // Front and back walls are 2*bt wider than the floor so they cover the corners. Side walls
        // span only the depth so they don't overlap them. Offsetting by half the thickness puts
        // each inner face flush with the floor edge, and ty = bh/2 sets the base at y = 0.
        val frontBoundary =
            createBox(C.PLAY_AREA_WIDTH + 2 * bt, bh, bt, 0f, bh / 2f, -halfD - bt / 2)
        val backBoundary =
            createBox(C.PLAY_AREA_WIDTH + 2 * bt, bh, bt, 0f, bh / 2f, halfD + bt / 2)
        val leftBoundary =
            createBox(bt, bh, C.PLAY_AREA_DEPTH, -halfW - bt / 2, bh / 2f, 0f)
        val rightBoundary =
            createBox(bt, bh, C.PLAY_AREA_DEPTH, halfW + bt / 2, bh / 2f, 0f)

        boundaryInstances.addAll(listOf(frontBoundary, backBoundary, leftBoundary, rightBoundary))
        instances.addAll(boundaryInstances)

        // Initialize snake with the first level color
        this.snake = Snake(this.modelBuilder, snakeColors[0])

        // Set the boundary color based on the initial snake color
        updateBoundaryColor(snake.color)

        this.fruit = Fruit(this.modelBuilder)
        spawnFruit() // Call after snake is defined

        this.coinSound =
            Gdx.audio.newSound(Gdx.files.internal("sounds/coin.ogg"))
        volumeOnTexture = createColoredTexture("icons/volume-down.png", Color.LIGHT_GRAY)
        this.volumeOnSprite = Sprite(volumeOnTexture)
        volumeMuteTexture = createColoredTexture("icons/volume-mute.png", Color.LIGHT_GRAY)
        this.volumeMuteSprite = Sprite(volumeMuteTexture)

        volumeIconRect = Rectangle(0f, 0f, 0f, 0f)

        spriteBatch = SpriteBatch()
        shapeRenderer = ShapeRenderer()
        restartButtonRect = Rectangle()

        scoreLayout = GlyphLayout()


        // Touch steering goes through this processor. Inspect mode replaces it and restores a new
        // one when turned off.
        Gdx.input.inputProcessor = GameInputProcessor(snake, this)

        this.playing = false
        this.Resize(Gdx.graphics.width, Gdx.graphics.height) // Initial resize to set up camera and fonts
    }

    private fun spawnFruit() {
        // Keeps fruit one block in from every wall.
        val effectiveWidth = C.PLAY_AREA_WIDTH - C.blockSize * 2f
        val effectiveDepth = C.PLAY_AREA_DEPTH - C.blockSize * 2f

        var attempts = 0
        var validPositionFound = false

        // At most MAX_FRUIT_SPAWN_RETRIES random tries. If every try lands on the snake, the round
        // ends as a win.
        while (!validPositionFound && attempts < MAX_FRUIT_SPAWN_RETRIES) {
            // nextInt's upper bound is exclusive, hence the +1. With width 20 and blockSize 1:
            // effective 18, indices -9..9, x from -9 to 9.
            val x = Random.nextInt(-(effectiveWidth.toInt() / 2), (effectiveWidth.toInt() / 2) + 1) * C.blockSize
            val z = Random.nextInt(-(effectiveDepth.toInt() / 2), (effectiveDepth.toInt() / 2) + 1) * C.blockSize
            val potentialPos = Vector3(x, C.blockSize / 2f, z)

            var collision = false
            for (segment in snake.segments) {
                val segmentPos = segment.transform.getTranslation(Vector3())
                // A spot counts as taken if it is under 0.9 blocks from any segment.
                if (potentialPos.dst(segmentPos) < C.blockSize * 0.9f) { // Check against each segment
                    collision = true
                    break
                }
            }

            if (!collision) {
                fruit.setPosition(x, C.blockSize / 2f, z)
                validPositionFound = true
            }
            attempts++
        }

        // If no valid position was found after max retries, trigger game win
        if (!validPositionFound) {
            gameWin()
        }
    }

    private fun gameOver() {
        playing = false
        gameWon = false // Set gameWon to false for game over
        // gameWin records the high score through here too.
        if (score > highScore) {
            highScore = score
            settings.putInteger("highScore", highScore)
            settings.flush()
        }
    }

    private fun gameWin() {
        gameOver() // Stops playing and records the high score
        gameWon = true // Set gameWon to true for game win
    }

    fun handleUiTouch(x: Int, y: Int): Boolean {
        // volumeIconRect is in the 2D layer's coordinates, so the touch is mapped into them.
        if (volumeIconRect.contains(toUi(x.toFloat(), y.toFloat()))) {
            val soundEnabled = C.global.get("soundEnabled") as Boolean
            C.global.put("soundEnabled", !soundEnabled)
            settings.putBoolean("soundEnabled", C.global.get("soundEnabled") as Boolean)
            settings.flush()
            return true // Return true if the touch was handled
        }
        return false // Return false if the touch was not handled
    }

    /**
     * Maps a touch (y down, whole screen) to the bottom-up coordinates of the 2D layer, which the
     * viewport set in Resize draws scaled into the area inside the margin.
     */
    private fun toUi(x: Float, y: Float): Vector2 {
        val marginPx = C.SCREEN_MARGIN_DP * Gdx.graphics.density
        return Vector2(
            (x - marginPx) * screenw / (screenw - 2f * marginPx),
            (screenh - y - marginPx) * screenh / (screenh - 2f * marginPx)
        )
    }

    /**
     * Initialize rebuilds the camera, snake, fruit, boundaries and input processor. Counters are
     * cleared first so the new round starts at level 1.
     */
    fun Reset() {
        clock = 0f
        // Frees what Initialize builds again, as Destroy does; Resize frees the fonts itself.
        batchModel.dispose()
        for (instance in instances) {
            instance.model.dispose()
        }
        instances.clear()
        snake.dispose()
        fruit.dispose()
        coinSound.dispose()
        volumeOnTexture.dispose()
        volumeMuteTexture.dispose()
        spriteBatch.dispose()
        shapeRenderer.dispose()
        backgroundShapes.dispose()
        score = 0
        fruitsEaten = 0
        level = 1
        snakeSpeedMultiplier = 1.0f
        gameWon = false
        gameStarted = false
        Initialize(settings, opts)
        snake.color = snakeColors[0]
        updateBoundaryColor(snake.color)
        Resize(Gdx.graphics.width, Gdx.graphics.height)
    }

    fun gotoMenu() {
        Reset()
        this.setScreen?.invoke("menu", null)
    }

    /**
     * Keeps only each pixel's alpha and paints it in the given colour, so an icon of any colour
     * becomes a tinted silhouette.
     */
    private fun createColoredTexture(path: String, color: Color): Texture {
        val originalPixmap = Pixmap(Gdx.files.internal(path))
        val coloredPixmap = Pixmap(originalPixmap.width, originalPixmap.height, originalPixmap.format)

        for (y in 0 until originalPixmap.height) {
            for (x in 0 until originalPixmap.width) {
                val currentPixel = originalPixmap.getPixel(x, y)
                // getPixel returns RGBA8888, so the low byte is alpha.
                val alpha = currentPixel and 0x000000FF
                if (alpha > 0) {
                    coloredPixmap.setColor(color.r, color.g, color.b, alpha / 255f)
                    coloredPixmap.drawPixel(x, y)
                }
            }
        }
        val newTexture = Texture(coloredPixmap)
        originalPixmap.dispose()
        coloredPixmap.dispose()
        return newTexture
    }

    private fun updateBoundaryColor(baseColor: Color) {
        val darkerBoundaryColor = baseColor.cpy().mul(0.7f)
        darkerBoundaryColor.a = 1f // Ensure alpha is fully opaque

        for (instance in boundaryInstances) {
            // Assuming boundary instances have a single material with a single diffuse ColorAttribute
            val material = instance.materials.first()
            // The safe cast gives null rather than throwing when no diffuse attribute is present.
            val colorAttribute = material.get(ColorAttribute.Diffuse) as? ColorAttribute
            if (colorAttribute != null) {
                colorAttribute.color.set(darkerBoundaryColor)
            } else {
                // If for some reason the material doesn't have a diffuse color attribute, add it
                material.set(ColorAttribute.createDiffuse(darkerBoundaryColor.cpy()))
            }
        }
    }

    override fun Destroy() {
        this.batchModel.dispose()
        for (instance in instances) {
            instance.model.dispose()
        }

        instances.clear()
        snake.dispose()
        fruit.dispose()
        this.coinSound.dispose()
        this.volumeOnTexture.dispose()
        this.volumeMuteTexture.dispose()
        this.scoreFont.dispose()
        this.smallFont.dispose()
        this.gameOverFont.dispose()
        spriteBatch.dispose()
        shapeRenderer.dispose()
        backgroundShapes.dispose()
    }

    override fun Render() {
        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        // Caps the step at 1/30 s, so a long frame moves the snake no further than one 30 fps
        // frame would. At speed 3 that is 0.1 units.
        delta = min(1/30f, Gdx.graphics.deltaTime)
        clock += delta

        backgroundShapes.update(delta, this.cam)

        handleInput()
        // Logic runs only after the first input has set gameStarted, and it stops once gameOver or
        // gameWin clears playing.
        if (playing && gameStarted) logic()
        draw()
    }

    private fun handleInput() {
        // Toggle inspect mode with 'I' key
        if (Gdx.input.isKeyJustPressed(Input.Keys.I)) {
            inspectMode = !inspectMode
            if (inspectMode) {
                if (camController == null) {
                    camController = CameraInputController(cam)
                    Gdx.input.inputProcessor = camController
                }
            } else {
                if (camController != null) {
                    Gdx.input.inputProcessor = GameInputProcessor(snake, this)
                    camController = null
                    // Reset camera to the position and look-at that Resize fitted to the board
                    cam.position.set(0f, camHeight, 0f) // Reset position
                    cam.lookAt(0f, 0f, 0f)
                    cam.up.set(0f, 0f, -1f)
                    cam.update()
                }
            }
        }

        if (!playing) {
            // Restart with 'R' key
            if (Gdx.input.isKeyJustPressed(Input.Keys.R)) {
                Reset()
            }
            // Check for touch input on the game over screen
            else if (Gdx.input.justTouched()) {
                val touchX = Gdx.input.x.toFloat()
                val touchY = Gdx.input.y.toFloat()
                // Mapped as in handleUiTouch, to match restartButtonRect.
                if (restartButtonRect.contains(toUi(touchX, touchY))) {
                    Reset()
                }
            }
        }

        if (playing && !inspectMode) {
            if (Gdx.input.isKeyJustPressed(Input.Keys.LEFT)) {
                snake.changeDirection(Vector3(-1f, 0f, 0f))
            } else if (Gdx.input.isKeyJustPressed(Input.Keys.RIGHT)) {
                snake.changeDirection(Vector3(1f, 0f, 0f))
            } else if (Gdx.input.isKeyJustPressed(Input.Keys.UP)) {
                snake.changeDirection(Vector3(0f, 0f, -1f))
            } else if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) {
                snake.changeDirection(Vector3(0f, 0f, 1f))
            }
            // Touch input for snake movement is handled by GameInputProcessor
        }
    }

    internal fun logic() {
        val snakeHeadTransform = snake.segments.first().transform
        val snakeHeadPos = snakeHeadTransform.getTranslation(Vector3())
        // Distance covered this frame, used only to predict whether the head crosses a wall.
        val currentVelocity = snake.direction.cpy().scl(snake.speed * delta)
        val nextHeadPos = snakeHeadPos.cpy().add(currentVelocity)

        var collidedWithWall = false
        val halfWidth = C.PLAY_AREA_WIDTH / 2f
        val halfDepth = C.PLAY_AREA_DEPTH / 2f

        // x and z are clamped separately, so a corner hit clamps both and still counts as one
        // collision.
        if (nextHeadPos.x < -halfWidth) {
            nextHeadPos.x = -halfWidth
            collidedWithWall = true
        } else if (nextHeadPos.x > halfWidth) {
            nextHeadPos.x = halfWidth
            collidedWithWall = true
        }
        if (nextHeadPos.z < -halfDepth) {
            nextHeadPos.z = -halfDepth
            collidedWithWall = true
        } else if (nextHeadPos.z > halfDepth) {
            nextHeadPos.z = halfDepth
            collidedWithWall = true
        }

        if (collidedWithWall) {
            snake.setSpeed(0f) // Stop movement after collision
            gameOver()
        } else {
            // If no collision, let the snake update its position normally
            snake.update(delta)
        }

        val fruitPos = fruit.position
        // Compares the fruit with the head position read before snake.update this frame.
        if (snakeHeadPos.dst(fruitPos) < C.blockSize * 0.8f) {
            val soundEnabled = C.global.get("soundEnabled") as Boolean
            if (soundEnabled) {
                coinSound.play()
            }
            score += 10
            fruitsEaten++
            snake.grow()
            spawnFruit()

            // Every 10 fruits the level goes up and speed becomes 3 times the multiplier: 3.3 at
            // level 2 and 3.6 at level 3, roughly, since the 0.1 steps are float.
            if (fruitsEaten >= 10) {
                level++
                snakeSpeedMultiplier += 0.1f
                snake.setSpeed(snakeSpeedMultiplier * 3f)
                // Change snake color based on level, cycle through snakeColors
                val nextColor = snakeColors[(level - 1) % snakeColors.size]
                snake.color = nextColor
                updateBoundaryColor(snake.color) // Update boundary color here
                fruitsEaten = 0
            }
        }

        for (i in 3 until snake.segments.size) { // Start from 3 to skip the head and the segments right behind it
            val segmentPos = snake.segments[i].transform.getTranslation(Vector3())
            // Touching any segment from the fourth one on ends the game.
            if (snakeHeadPos.dst(segmentPos) < C.blockSize * 0.8f) { // Collision threshold
                gameOver()
                break // Only need to check for one collision
            }
        }
    }

    private fun draw() {
        // Clear the screen with a dark gray background color
        Gdx.gl.glClearColor(0.2f, 0.2f, 0.2f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)

        batchModel.begin(cam) // Begin drawing the 3D model layer
        backgroundShapes.render(batchModel, environment) // Draw background shapes
        batchModel.render(instances, environment) // Draw static game objects (ground, walls)
        batchModel.render(snake.segments, environment) // Draw the snake
        batchModel.render(fruit.modelInstance, environment) // Draw the fruit
        batchModel.end() // End drawing the 3D model layer

        // Calculate dimensions for backgrounds
        val screenMarginPx = C.SCREEN_MARGIN_DP * Gdx.graphics.density
        val internalPaddingPx = C.TEXT_INTERNAL_PADDING_DP * Gdx.graphics.density
        val textFromEdge = screenh * 0.05f
        val paddingX = 20f
        val paddingY = 20f

        scoreLayout.setText(scoreFont, score.toString())

        // Calculate dimensions based on the larger of the two texts
        val levelText = "Level $level"
        val levelLayout = GlyphLayout(smallFont, levelText)

        // Both panels share one size, taken from the wider and taller of the two texts, so they
        // match.
        val backgroundWidth = maxOf(scoreLayout.width, levelLayout.width) + 2 * paddingX
        val backgroundHeight = maxOf(scoreLayout.height, levelLayout.height) + 2 * paddingY

        // Calculate background positions
        val scoreBgX = screenMarginPx
        val scoreBgY = screenh - screenMarginPx - backgroundHeight // Top aligned
        val levelBgX = screenw - screenMarginPx - backgroundWidth // Top right
        val levelBgY = screenh - screenMarginPx - backgroundHeight // Top aligned

        // Calculate text positions, centered within their respective backgrounds
        val scoreTextX = scoreBgX + (backgroundWidth - scoreLayout.width) / 2f
        // BitmapFont draws from the top of the text. Adding half the box and half the text height
        // centres it: a 100 px box with 40 px text puts the top at 70 and the bottom at 30.
        val scoreTextY = scoreBgY + (backgroundHeight + scoreLayout.height) / 2f

        val levelTextX = levelBgX + (backgroundWidth - levelLayout.width) / 2f
        val levelTextY = levelBgY + (backgroundHeight + levelLayout.height) / 2f

        val iconSize = max(screenw, screenh) * 0.08f
        val iconIdealPadding = screenh * 0.02f
        val iconIdealX = iconIdealPadding
        val iconIdealY = iconIdealPadding

        // The circle is 20% larger than the icon, leaving a ring around it.
        val circleRadius = (iconSize / 2f) * 1.2f
        val circleCenterX = iconIdealX + iconSize / 2f
        val circleCenterY = iconIdealY + iconSize / 2f

        // Enable blending for transparency
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST) // Disable depth test for 2D drawing

        // Reuses the batch projection set by setToOrtho2D further down. On the first frame,
        // SpriteBatch's default screen projection applies.
        shapeRenderer.projectionMatrix = spriteBatch.projectionMatrix
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.setColor(0f, 0f, 0f, 0.1f) // Semi-transparent black for background circle
        shapeRenderer.circle(circleCenterX, circleCenterY, circleRadius)
        shapeRenderer.rect(scoreBgX, scoreBgY, backgroundWidth, backgroundHeight) // Semi-transparent black for score background
        shapeRenderer.rect(levelBgX, levelBgY, backgroundWidth, backgroundHeight) // Semi-transparent black for level background
        shapeRenderer.end()

        // Draw translucent borders
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line)
        val snakeColor = snake.color
        // mul(0.7) also scales alpha, so GREEN becomes (0, 0.7, 0, 0.7) and the borders come out
        // translucent.
        val borderColor = snakeColor.cpy().mul(0.7f)
        shapeRenderer.setColor(borderColor) // Dynamic border color based on snake color

        shapeRenderer.circle(circleCenterX, circleCenterY, circleRadius)
        shapeRenderer.rect(scoreBgX, scoreBgY, backgroundWidth, backgroundHeight) // Score background
        shapeRenderer.rect(levelBgX, levelBgY, backgroundWidth, backgroundHeight) // Level background
        shapeRenderer.end()

        // Disable blending and re-enable depth test after 2D drawing
        Gdx.gl.glDisable(GL20.GL_BLEND)
        // ModelBatch draws the next frame's 3D layer with depth testing on, so it is re-enabled
        // here.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST)

        // Reset sprite batch projection to match screen coordinates for UI drawing
        spriteBatch.projectionMatrix.setToOrtho2D(0f, 0f, screenw, screenh)
        spriteBatch.begin() // Begin drawing the 2D UI layer (text and icons)

        // Draw Score and Level
        scoreFont.draw(spriteBatch, score.toString(), scoreTextX, scoreTextY) // Score
        smallFont.draw(spriteBatch, levelText, levelTextX, levelTextY) // Level

        if (!playing) {
            val gameOverText = if (gameWon) "YOU WIN" else "GAME OVER"
            val tapToRestartText = "Tap to Restart"
            val highScoreDisplay = "High Score: $highScore"

            val gameOverGlyphs = GlyphLayout(gameOverFont, gameOverText)
            val tapToRestartGlyphs = GlyphLayout(smallFont, tapToRestartText)
            val highScoreGlyphs = GlyphLayout(smallFont, highScoreDisplay)

            // Define vertical spacing and padding
            val spacing = screenh * 0.04f // 4% of screen height for general spacing
            val restartButtonPadding = screenh * 0.06f // Specific padding for restart button

            // Calculate the center Y position for the game over text block
            val gameOverBlockCenterY = (screenh + gameOverGlyphs.height) / 2f // Adjusted for game over text height

            // Calculate Y positions using the block center and individual text heights
            val gameOverY = gameOverBlockCenterY
            // High score sits above the title and the restart prompt below it, each spaced from
            // the title's centre line.
            val highScoreY = gameOverBlockCenterY + gameOverGlyphs.height / 2f + spacing + highScoreGlyphs.height / 2f
            val tapToRestartY = gameOverBlockCenterY - gameOverGlyphs.height / 2f - restartButtonPadding - tapToRestartGlyphs.height / 2f


            // Draw High Score
            val highScoreX = (screenw - highScoreGlyphs.width) / 2f
            smallFont.draw(spriteBatch, highScoreDisplay, highScoreX, highScoreY)

            // Draw Game Over text
            val gameOverX = (screenw - gameOverGlyphs.width) / 2f
            if (gameWon) {
                gameOverFont.color = Color.GREEN
            } else {
                gameOverFont.color = Color.RED
            }
            gameOverFont.draw(spriteBatch, gameOverText, gameOverX, gameOverY)

            // Draw Tap to Restart
            val tapToRestartX = (screenw - tapToRestartGlyphs.width) / 2f
            smallFont.draw(
                spriteBatch,
                tapToRestartText,
                tapToRestartX,
                tapToRestartY
            )

            // Set the restart button rectangle for click detection
            restartButtonRect.set(
                tapToRestartX,
                tapToRestartY - tapToRestartGlyphs.height, // Extend the hit area below the text baseline
                tapToRestartGlyphs.width,
                tapToRestartGlyphs.height * 2
            )
        }

        val iconToDraw = if (C.global.get("soundEnabled") as Boolean) volumeOnSprite else volumeMuteSprite
        iconToDraw.setBounds(iconIdealX, iconIdealY, iconSize, iconSize)
        iconToDraw.draw(spriteBatch)
        // Stores the drawn icon bounds for handleUiTouch. The icon sits in the bottom-left corner.
        volumeIconRect.set(iconIdealX, iconIdealY, iconSize, iconSize)

        spriteBatch.end() // End drawing the 2D UI layer
    }
}

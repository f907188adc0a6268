package com.zalnomex.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.zalnomex.slithercrawl.C
import kotlin.math.tan
import kotlin.random.Random

/**
 * Owns the background shapes and one model per shape; dispose frees those models.
 */
class BackgroundShapes {

    private lateinit var modelBuilder: ModelBuilder
    private val shapes = mutableListOf<BackgroundShape>()
    private val models = mutableListOf<Model>() // Keep references to disposable models

    fun init() {
        modelBuilder = ModelBuilder()

        // Seeded from the clock, so each run gets a new layout; two calls in the same millisecond
        // repeat it.
        val random = Random(System.currentTimeMillis())

        // Calculate initial visible area based on initial camera setup
        val initialCamY = C.PLAY_AREA_DEPTH * 1.5f // Initial camera Y
        // Fixed here because no camera is passed in; reinitializePositions reads these values from
        // the real camera instead.
        val initialCamFov = 38.58f // Perspective camera FOV

        // Y-limits for background shapes
        val Y_UPPER_LIMIT = -C.FLOOR_THICKNESS - 0.5f // Spawn shapes just below this
        val Y_LOWER_LIMIT = -C.BACKGROUND_SHAPE_BOUNDS_Y / 2f // Maximum deep range in the board

        // Use the middle of the Y-band as an approximate distance for visibility calculation
        val approxShapeYDepth = (Y_UPPER_LIMIT + Y_LOWER_LIMIT) / 2f
        // The camera looks down Y, so this height gap is the view depth to the middle of the band.
        val initialDistanceToShapes = initialCamY - approxShapeYDepth

        val fovRad = initialCamFov * MathUtils.degreesToRadians
        // Frustum height at that depth: at 38.58° tan(fov/2) is about 0.35, so 20 units away gives
        // about 14 units.
        val initialVisibleHeight = 2f * tan(fovRad / 2f) * initialDistanceToShapes
        // Width follows the screen aspect, e.g. 14 high on a 1920x1080 screen gives about 24.9
        // wide.
        val initialVisibleWidth = initialVisibleHeight * (Gdx.graphics.width.toFloat() / Gdx.graphics.height)

        // Define 2D bounds for initial placement based on calculated visibility
        // Centered around World X=0, Z=0
        val initial_x_min = 0f - initialVisibleWidth / 2f
        val initial_x_max = 0f + initialVisibleWidth / 2f
        val initial_z_min = 0f - initialVisibleHeight / 2f // Use visible height for Z span
        val initial_z_max = 0f + initialVisibleHeight / 2f // Use visible height for Z span


        // Create a few colors and materials
        val materials = listOf(
            Material(createDiffuse(Color(0.15f, 0.15f, 0.15f, 1f))),
            Material(createDiffuse(Color(0.20f, 0.20f, 0.20f, 1f))),
            Material(createDiffuse(Color(0.25f, 0.25f, 0.25f, 1f)))
        )

        // Each shape gets its own model, so models grows by one per shape and all of them are
        // freed in dispose.
        repeat(C.NUM_BACKGROUND_SHAPES) {
            // Uniform in [MIN, MAX).
            val size = random.nextFloat() * (C.BACKGROUND_SHAPE_SIZE_MAX - C.BACKGROUND_SHAPE_SIZE_MIN) + C.BACKGROUND_SHAPE_SIZE_MIN
            val shapeType = random.nextInt(3)
            val material = materials[random.nextInt(materials.size)]

            // 0 is a cube, 1 a sphere, 2 a cone twice as tall as it is wide; the three materials
            // are shared between models. Each is built at unit size and scaled to size on its
            // transform, so getScale gives the bounds and collisions below the real size.
            var model: Model = when (shapeType) {
                0 -> modelBuilder.createBox(1f, 1f, 1f, material, (Usage.Position or Usage.Normal).toLong())
                1 -> modelBuilder.createSphere(1f, 1f, 1f, 16, 16, material, (Usage.Position or Usage.Normal).toLong())
                else -> modelBuilder.createCone(1f, 2f, 1f, 16, material, (Usage.Position or Usage.Normal).toLong())
            }
            models.add(model)

            // Use the calculated initial bounds for spawning
            val initialPosition = Vector3(
                random.nextFloat() * (initial_x_max - initial_x_min) + initial_x_min,
                random.nextFloat() * (Y_UPPER_LIMIT - Y_LOWER_LIMIT) + Y_LOWER_LIMIT,
                random.nextFloat() * (initial_z_max - initial_z_min) + initial_z_min
            )

            // Initial random rotation for the shape itself
            val initialRotation = Quaternion().setFromAxis(
                random.nextFloat(), random.nextFloat(), random.nextFloat(),
                random.nextFloat() * 360f
            )

            // Random linear velocity
            val initialVelocity = Vector3(
                random.nextFloat() * (C.BACKGROUND_SHAPE_SPEED_MAX - C.BACKGROUND_SHAPE_SPEED_MIN) + C.BACKGROUND_SHAPE_SPEED_MIN,
                random.nextFloat() * (C.BACKGROUND_SHAPE_SPEED_MAX - C.BACKGROUND_SHAPE_SPEED_MIN) + C.BACKGROUND_SHAPE_SPEED_MIN,
                random.nextFloat() * (C.BACKGROUND_SHAPE_SPEED_MAX - C.BACKGROUND_SHAPE_SPEED_MIN) + C.BACKGROUND_SHAPE_SPEED_MIN
            ).scl(if (random.nextBoolean()) 1f else -1f) // Random direction

            // Random angular velocity (rotation speed around each axis)
            val initialAngularVelocity = Vector3(
                random.nextFloat() * (C.BACKGROUND_SHAPE_ROT_SPEED_MAX - C.BACKGROUND_SHAPE_ROT_SPEED_MIN) + C.BACKGROUND_SHAPE_ROT_SPEED_MIN,
                random.nextFloat() * (C.BACKGROUND_SHAPE_ROT_SPEED_MAX - C.BACKGROUND_SHAPE_ROT_SPEED_MIN) + C.BACKGROUND_SHAPE_ROT_SPEED_MIN,
                random.nextFloat() * (C.BACKGROUND_SHAPE_ROT_SPEED_MAX - C.BACKGROUND_SHAPE_ROT_SPEED_MIN) + C.BACKGROUND_SHAPE_ROT_SPEED_MIN
            ).scl(if (random.nextBoolean()) 1f else -1f) // Random direction


            // Each velocity component lies in [MIN, MAX) before one shared random sign, so all
            // three axes move the same way.
            shapes.add(
                BackgroundShape(
                    model,
                    initialPosition,
                    initialRotation,
                    initialVelocity,
                    initialAngularVelocity
                ).apply { instance.transform.scale(size, size, size) }
            )
        }
    }

    /**
     * Re-scatters existing shapes around this camera's X and Z using its real height and field of
     * view; before init the list is empty and nothing happens.
     */
    fun reinitializePositions(cam: PerspectiveCamera) {
        val random = Random(System.currentTimeMillis())

        // Calculate currently visible area based on the specified camera
        val initialCamY = cam.position.y
        val initialCamFov = cam.fieldOfView

        // Y-limits for background shapes
        val Y_UPPER_LIMIT = -C.FLOOR_THICKNESS - 0.5f // Spawn shapes just below this
        val Y_LOWER_LIMIT = -C.BACKGROUND_SHAPE_BOUNDS_Y / 2f // Maximum deep range in the board

        // Use the middle of the Y-band as an approximate distance for visibility calculation
        val approxShapeYDepth = (Y_UPPER_LIMIT + Y_LOWER_LIMIT) / 2f
        val initialDistanceToShapes = initialCamY - approxShapeYDepth

        val fovRad = initialCamFov * MathUtils.degreesToRadians
        val initialVisibleHeight = 2f * tan(fovRad / 2f) * initialDistanceToShapes
        val initialVisibleWidth = initialVisibleHeight * (Gdx.graphics.width.toFloat() / Gdx.graphics.height)

        // Define 2D bounds for initial placement based on calculated visibility,
        // centered around the camera's current X and Z position
        val initial_x_min = cam.position.x - initialVisibleWidth / 2f
        val initial_x_max = cam.position.x + initialVisibleWidth / 2f
        val initial_z_min = cam.position.z - initialVisibleHeight / 2f
        val initial_z_max = cam.position.z + initialVisibleHeight / 2f

        shapes.forEach { shape ->
            // Reposition within the calculated band
            val newPosition = Vector3(
                random.nextFloat() * (initial_x_max - initial_x_min) + initial_x_min,
                random.nextFloat() * (Y_UPPER_LIMIT - Y_LOWER_LIMIT) + Y_LOWER_LIMIT,
                random.nextFloat() * (initial_z_max - initial_z_min) + initial_z_min
            )
            // Only translation changes, so each shape keeps its rotation and velocities.
            shape.instance.transform.setTranslation(newPosition)
            // Existing velocity and angular velocity are kept
        }
    }

    /**
     * Moves each shape, bounces it off the band and the visible area at its own depth, then pushes
     * overlapping pairs apart.
     */
    fun update(delta: Float, cam: PerspectiveCamera) { // Pass Game screen camera for bounds calculation
        shapes.forEach { shape ->
            shape.update(delta)

            // Apply boundary collisions based on camera view and specific Y limits
            val pos = shape.getPosition()
            val scl = shape.getScale()

            // Calculate visible area at the shape's Y depth
            val distanceToShape = cam.position.y - pos.y // Vertical distance from camera to shape
            val fovRad = cam.fieldOfView * MathUtils.degreesToRadians
            // Deeper shapes see a wider area, so their bounds grow with distance below the camera.
            val visibleHeight = 2f * tan(fovRad / 2f) * distanceToShape
            // Aspect here comes from the camera viewport, not from the screen size used when
            // spawning.
            val visibleWidth = visibleHeight * (cam.viewportWidth / cam.viewportHeight)

            // Define 2D bounds based on calculated visibility
            val x_min = cam.position.x - visibleWidth / 2f
            val x_max = cam.position.x + visibleWidth / 2f
            // X bounds follow the camera, while Z bounds stay centred on world Z=0.
            val z_min = -visibleHeight / 2f // Use visible height for Z span
            val z_max = visibleHeight / 2f // Use visible height for Z span

            // Define Y-limits for background shapes during runtime movement
            val Y_UPPER_LIMIT = -C.FLOOR_THICKNESS - 0.5f // Spawn shapes just below this
            val Y_LOWER_LIMIT = -C.BACKGROUND_SHAPE_BOUNDS_Y / 2f // Maximum deep range in the board


            // Check Y bounds first
            // Note: Y-coordinate limits use shape's scale
            if (pos.y + scl.y / 2f > Y_UPPER_LIMIT) { // Top bound
                // Half the scale on each axis keeps the shape's extent, not just its centre,
                // inside the limit; only one of the two sides can fire per frame.
                shape.velocity.y *= -1
                pos.y = Y_UPPER_LIMIT - scl.y / 2f // Adjust position to prevent sticking
            } else if (pos.y - scl.y / 2f < Y_LOWER_LIMIT) { // Bottom bound
                shape.velocity.y *= -1
                pos.y = Y_LOWER_LIMIT + scl.y / 2f // Adjust position
            }

            // Check X/Z bounds
            if (pos.x + scl.x / 2f > x_max) { // Right bound (based on dynamic wideness at that Y)
                shape.velocity.x *= -1
                pos.x = x_max - scl.x / 2f // Adjust position
            } else if (pos.x - scl.x / 2f < x_min) { // Left bound (based on dynamic wideness at that Y)
                shape.velocity.x *= -1
                pos.x = x_min + scl.x / 2f // Adjust position
            }
            if (pos.z + scl.z / 2f > z_max) { // Back bound (based on dynamic height at that Y)
                shape.velocity.z *= -1
                pos.z = z_max - scl.z / 2f // Adjust position
            } else if (pos.z - scl.z / 2f < z_min) { // Front bound (based on dynamic height at that Y)
                shape.velocity.z *= -1
                pos.z = z_min + scl.z / 2f // Adjust position
            }
            shape.instance.transform.setTranslation(pos)

            // Simple collision with other shapes: push overlapping shapes apart
            shapes.forEach { other ->
                if (shape != other) {
                    // Positions are read after this frame's move and bounce checks.
                    val dist = pos.dst(other.getPosition())
                    // Each shape counts as a sphere of radius half its scale length, e.g. unit
                    // scale gives about 0.866 each, so 1.73 apart.
                    val minDistance = shape.getScale().len() / 2f + other.getScale().len() / 2f // Approximate collision dist
                    if (dist < minDistance) {
                        // Points from the other shape toward this one; equal positions give a zero
                        // vector and no push.
                        val direction = pos.cpy().sub(other.getPosition()).nor()
                        val overlap = minDistance - dist
                        // The push scales with overlap: 2 units of overlap change each velocity by
                        // 0.2. Each pair is visited from both sides, so this runs twice per frame.
                        shape.velocity.add(direction.cpy().scl(overlap * 0.1f))
                        other.velocity.sub(direction.cpy().scl(overlap * 0.1f))
                    }
                }
            }
        }
    }

    fun render(batch: ModelBatch, environment: Environment) {
        shapes.forEach {
            batch.render(it.instance, environment)
        }
    }

    /**
     * Models are freed first, then the shapes that use them are cleared so render draws nothing;
     * init can rebuild afterwards.
     */
    fun dispose() {
        models.forEach { it.dispose() }
        models.clear()
        shapes.clear()
    }

    // Helper for ColorAttribute.createDiffuse
    private fun createDiffuse(color: Color): ColorAttribute {
        return ColorAttribute.createDiffuse(color)
    }
}

package com.zalnomex.game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import com.zalnomex.slithercrawl.C
import kotlin.math.acos

/**
 * Segment 0 is the head. Every other segment is placed at a point of a shared path of past head
 * positions, a fixed number of entries behind the newest one.
 */
class Snake(
    private val modelBuilder: ModelBuilder,
    initialColor: Color
) {
    internal val segments = ArrayList<ModelInstance>() // Snake segments
    internal var direction = Vector3(0f, 0f, -1f) // Default direction (moving along the negative Z-axis)
    internal var speed = 3f // Movement speed
    private val path = ArrayList<Vector3>() // Positional history for smooth segment following
    private val frameOffsetPerSegment = 10 // How far behind segments follow each other
    private var pendingDirection: Vector3? = null
    /**
     * Starts at minTurnDistance so the first changeDirection call applies immediately instead of
     * being queued.
     */
    private var distanceSinceDirectionChange = C.blockSize
    private val minTurnDistance = C.blockSize

    private var currentColor = initialColor

    private var growQueued = 0 // Number of segments still to be added

    private lateinit var segmentModel: Model

    init {
        // Create the model for all sphere instances
        segmentModel = modelBuilder.createSphere(
            C.blockSize, C.blockSize,
            C.blockSize, 32, 32,
            Material(ColorAttribute.createDiffuse(initialColor)),
            (Usage.Position or Usage.Normal).toLong()
        )

        // Create the head segment and add it to the snake
        val initialSegmentPosition = Vector3(0f, C.blockSize / 2f, 0f)
        addSegment(initialSegmentPosition)
        path.add(initialSegmentPosition.cpy()) // Add initial position to path
    }

    fun setSpeed(newSpeed: Float) {
        speed = newSpeed
    }

    fun setColor(newColor: Color) {
        currentColor = newColor
        // Update color for all spheres
        segments.forEach { segment ->
            segment.materials.first().set(ColorAttribute.createDiffuse(newColor))
        }

        // Also recolours the shared model that addSegment builds instances from, so segments added
        // later start with the new colour.
        segmentModel.materials.first().set(ColorAttribute.createDiffuse(newColor))
    }

    // Add a new segment at a specific position
    private fun addSegment(position: Vector3) {
        val sphereInstance = ModelInstance(segmentModel)
        sphereInstance.transform.setTranslation(position)
        segments.add(sphereInstance)
    }

    // Grow the snake by adding segments
    fun grow() {
        growQueued++
    }

    // Main update method for the snake
    fun update(delta: Float) {
        // Runs here and again at the end of update, so a turn queued between frames applies before
        // the head moves.
        applyPendingDirectionIfReady()

        // Update the head segment's position based on the direction and speed
        val head = segments.first()
        val headPosition = head.transform.getTranslation(Vector3())
        // Distance per frame is speed * delta; for example, speed 3 at delta 1/60 moves 0.05
        // units.
        val movement = direction.cpy().scl(speed * delta)
        val newHeadPosition = headPosition.cpy().add(movement)

        // Update head's position
        head.transform.setTranslation(newHeadPosition)

        // Add the new head position to the path
        if (newHeadPosition.dst(path.last()) > 0.001f) path.add(newHeadPosition.cpy())

        // Orient the head along the movement direction
        val up = Vector3.Y
        val rotationAxis = up.cpy().crs(direction).nor()
        // Tilts the head from Y-up toward the horizontal direction; for (0,0,-1) the axis is
        // (-1,0,0) and the angle is 90 degrees.
        val angle = Math.toDegrees(acos(up.dot(direction) / (up.len() * direction.len()).toDouble())).toFloat()
        val rotation = Quaternion()
        rotation.setFromAxis(rotationAxis, angle)

        head.transform.set(newHeadPosition, rotation)

        // Adjust the path to maintain spacing between segments
        val requiredPathLength = (segments.size - 1) * frameOffsetPerSegment + 5
        // Walks back from the newest point and drops the oldest point each time the summed length
        // passes the limit; for example, 3 segments give a limit of 2*10+5 = 25.
        var currentLength = 0f
        for (i in path.size - 1 downTo 1) {
            currentLength += path[i].dst(path[i - 1])
            if (currentLength > requiredPathLength) {
                // Remove the trailing position if the path exceeds the required length
                path.removeAt(0)
            }
        }

        // Update the positions of all other segments based on the path
        for (i in 1 until segments.size) {
            val segment = segments[i]
            val frameOffset = i * frameOffsetPerSegment
            // Segment i reads the entry i*10 before the last one; with 50 path points, segment 2
            // reads index 29.
            val targetIndex = path.size - 1 - frameOffset

            // Segments too far back for the current path, such as one just grown, are parked at
            // the oldest point.
            if (targetIndex >= 0 && targetIndex < path.size) {
                // Position the segment along the path
                val targetPosition = path[targetIndex]
                segment.transform.setTranslation(targetPosition)

                // Orient the segment along the path direction
                if (targetIndex + 1 < path.size) {
                    val nextPosition = path[targetIndex + 1]
                    // Faces the segment toward the next newer path point, which is the way it
                    // travelled.
                    val orientation = nextPosition.cpy().sub(targetPosition).nor()
                    val segmentRotation = Quaternion()
                    segmentRotation.setFromAxis(
                        up.cpy().crs(orientation).nor(),
                        Math.toDegrees(acos(up.dot(orientation).toDouble())).toFloat()
                    )
                    segment.transform.set(targetPosition, segmentRotation)
                } else {
                    // Default to forward orientation at the newest path point
                    val segmentRotation = Quaternion()
                    segmentRotation.setFromAxis(
                        up.cpy().crs(direction).nor(),
                        Math.toDegrees(acos(up.dot(direction).toDouble())).toFloat()
                    )
                    segment.transform.set(targetPosition, segmentRotation)
                }
            } else {
                // Default position and orientation for out-of-bounds segments
                segment.transform.setTranslation(path[0])
                val segmentRotation = Quaternion()
                segmentRotation.setFromAxis(
                    up.cpy().crs(direction).nor(),
                    Math.toDegrees(acos(up.dot(direction).toDouble())).toFloat()
                )
                segment.transform.set(path[0], segmentRotation)
            }
        }

        // Add segments if the snake has grown
        if (growQueued > 0) {
            // The new segment appears on the current tail and takes its own path slot on later
            // frames. Only one queued segment is added per update.
            val tailPosition = segments.last().transform.getTranslation(Vector3())
            addSegment(tailPosition.cpy())
            growQueued--
        }

        val movedDistance = movement.len()
        if (movedDistance > 0f) {
            distanceSinceDirectionChange += movedDistance
        }
        // Lets a queued turn take effect in the same frame that the travelled distance reaches
        // minTurnDistance.
        applyPendingDirectionIfReady()
    }

    // Get all model instances for rendering
    fun getSegments(): List<ModelInstance> = segments

    // Dispose resources
    fun dispose() {
        segmentModel.dispose()
    }

    fun changeDirection(newDirection: Vector3) {
        // Rejects a reversal by comparing only x and z; while moving (1,0,0), a request for
        // (-1,0,0) is ignored.
        if (newDirection.x == -direction.x && newDirection.z == -direction.z) return
        if (direction.epsilonEquals(newDirection, 0.001f)) return
        // Only one turn can wait at a time, and later requests are dropped until it applies.
        if (pendingDirection != null) return

        // Turns are at least one block of travel apart; an earlier request waits in
        // pendingDirection.
        if (distanceSinceDirectionChange >= minTurnDistance) {
            direction.set(newDirection)
            distanceSinceDirectionChange = 0f
        } else {
            // Copied so the caller can reuse its vector.
            pendingDirection = newDirection.cpy()
        }
    }

    fun getColor(): Color = currentColor

    internal var color: Color
        get() = getColor()
        set(value) = setColor(value)

    private fun applyPendingDirectionIfReady() {
        val queuedDirection = pendingDirection ?: return
        if (distanceSinceDirectionChange < minTurnDistance) return

        direction.set(queuedDirection)
        pendingDirection = null
        distanceSinceDirectionChange = 0f
    }
}

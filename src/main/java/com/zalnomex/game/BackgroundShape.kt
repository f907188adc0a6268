package com.zalnomex.game

import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3

/**
 * Velocity and angular velocity move this shape's transform each frame; the model passed in is not
 * freed here.
 */
class BackgroundShape(
    model: Model,
    initialPosition: Vector3,
    initialRotation: Quaternion, // Initial random rotation for the shape
    initialVelocity: Vector3,
    initialAngularVelocity: Vector3 // Rotation speed around each axis
) {
    val instance: ModelInstance = ModelInstance(model)

    /**
     * Stored by reference, not copied, so the bounce code's sign flips change the caller's vector
     * in place.
     */
    var velocity: Vector3 = initialVelocity
    var angularVelocity: Vector3 = initialAngularVelocity

    init {
        // Set initial transform with a random rotation
        instance.transform.set(initialPosition, initialRotation)
    }

    /**
     * Movement is in world space, while each rotate turns about the shape's own axis by degrees
     * times delta.
     */
    fun update(delta: Float) {
        // Apply velocity for movement
        instance.transform.trn(velocity.x * delta, velocity.y * delta, velocity.z * delta)

        // Apply angular velocity for rotation
        instance.transform.rotate(Vector3.X, angularVelocity.x * delta) // Pitch
        instance.transform.rotate(Vector3.Y, angularVelocity.y * delta) // Yaw
        instance.transform.rotate(Vector3.Z, angularVelocity.z * delta) // Roll
    }

    /**
     * Returns a fresh vector, so editing it does not move the shape.
     */
    fun getPosition(): Vector3 = instance.transform.getTranslation(Vector3())

    fun getScale(): Vector3 = instance.transform.getScale(Vector3())
}

/*
 * Pairs a renderable 3D model instance with its Bullet rigid body.
 */
package com.zalnomex.slithercrawl

import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody

class GameObject(
    val modelInstance: ModelInstance,
    val body: btRigidBody
)

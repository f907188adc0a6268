/*
 * Builds one red cube as its own model, then places it and reads its position back through the
 * same instance transform, and frees that model on dispose.
 */
package com.zalnomex.game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.Vector3
import com.zalnomex.slithercrawl.C

class Fruit(private val modelBuilder: ModelBuilder) {
    lateinit var modelInstance: ModelInstance
    private lateinit var fruitModel: Model

    init {
        // Each side is 0.8 of blockSize, so a blockSize of 1 gives a cube 0.8 wide.
        val boxX = C.blockSize * 0.8f
        val boxY = C.blockSize * 0.8f
        val boxZ = C.blockSize * 0.8f

        val material = Material(ColorAttribute.createDiffuse(Color.RED))
        fruitModel = modelBuilder.createBox(boxX, boxY, boxZ, material, (Usage.Position or Usage.Normal).toLong())

        modelInstance = ModelInstance(fruitModel)
    }

    fun setPosition(x: Float, y: Float, z: Float) {
        // Only the translation changes; any rotation or scale already in the transform stays.
        modelInstance.transform.setTranslation(x, y, z)
    }

    fun getPosition(): Vector3 {
        // A new Vector3 is returned on each call, so changing it does not move the fruit.
        return modelInstance.transform.getTranslation(Vector3())
    }

    internal val position: Vector3 get() = getPosition()

    fun dispose() {
        // This frees the meshes the instance draws from, so the instance must not be rendered
        // afterwards.
        fruitModel.dispose()
    }
}

package com.zalnomex.game

import com.badlogic.gdx.Preferences
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.Vector3
import com.zalnomex.slithercrawl.C
import com.zalnomex.slithercrawl.GameScreen

object GameUnitTests {

    /**
     * The main entry point for running tests. Every test is run, and the
     * result is true only if all of them passed.
     */
    fun runAllTests(): Boolean {
        // --- ALL AVAILABLE TESTS ---
        var allTestsPassed = true
        // The test call comes before the && so that every test still runs after an earlier one has
        // failed; with the operands swapped, a false result would skip all later tests.
        allTestsPassed = testExamplePasses() && allTestsPassed
        allTestsPassed = testExampleFails() && allTestsPassed
        allTestsPassed = testSnakeMovement() && allTestsPassed
        allTestsPassed = testFruitSpawningAndCollision() && allTestsPassed
        // ---------------------------

        return allTestsPassed
    }

    // --- HELPER TEST METHODS ---

    // A simple test that should pass.
    private fun testExamplePasses(): Boolean {
        return true
    }

    // A simple test that should fail.
    private fun testExampleFails(): Boolean {
        return false
    }

    /**
     * Tests the core movement logic of the Snake class.
     * It ensures the snake moves in the correct direction over a single update tick.
     */
    private fun testSnakeMovement(): Boolean {
        val modelBuilder = ModelBuilder()
        val snake = Snake(modelBuilder, Color.GREEN)
        val initialPos = Vector3()
        snake.segments.first().transform.getTranslation(initialPos)

        // Simulate one update. The snake should move one block down (-Z axis).
        snake.update(0.5f)

        val newPos = Vector3()
        snake.segments.first().transform.getTranslation(newPos)

        // Assumes the head starts at x = 0, z = 0 with its centre half a block up, and that one
        // tick moves it exactly one block along -Z. For example, a block size of 2 gives (0, 1,
        // -2).
        val expectedPos = Vector3(0f, C.blockSize / 2f, -C.blockSize)
        // Positions are floats, so they are compared within a tolerance rather than exactly.
        var movementCorrect = newPos.epsilonEquals(expectedPos, 0.001f)

        // Test direction change
        if (movementCorrect) {
            snake.changeDirection(Vector3(1f, 0f, 0f)) // Change to move right (+X)
            snake.update(0.5f) // Tick again
            val newPos2 = Vector3()
            snake.segments.first().transform.getTranslation(newPos2)
            // One block along +X from the first result, at the same height and Z.
            val expectedPos2 = Vector3(C.blockSize, C.blockSize / 2f, -C.blockSize)
            movementCorrect = newPos2.epsilonEquals(expectedPos2, 0.001f)
        }

        // Releases the snake's resources on both the pass and the fail path.
        snake.dispose()
        return movementCorrect
    }

    /**
     * Tests the fruit spawning and collision logic by running the game logic
     * with mocked preferences.
     */
    private fun testFruitSpawningAndCollision(): Boolean {
        val gameState = GameScreen()

        // Create a mock Preferences object to satisfy the Initialize method.
        val mockPreferences = object : Preferences {
            // Every getter ignores its default and returns false, zero or null, and every put is
            // discarded. Initialize therefore always sees zeroed settings.
            override fun getBoolean(key: String?): Boolean = false
            override fun getBoolean(key: String?, defValue: Boolean): Boolean = false
            override fun getInteger(key: String?): Int = 0
            override fun getInteger(key: String?, defValue: Int): Int = 0
            override fun getLong(key: String?): Long = 0L
            override fun getLong(key: String?, defValue: Long): Long = 0L
            override fun getFloat(key: String?): Float = 0f
            override fun getFloat(key: String?, defValue: Float): Float = 0f
            override fun getString(key: String?): String? = null
            override fun getString(key: String?, defValue: String?): String? = null
            override fun get(): MutableMap<String, *> = mutableMapOf<String, Any>()
            override fun contains(key: String?): Boolean = false
            override fun putBoolean(key: String?, `val`: Boolean): Preferences = this
            override fun putInteger(key: String?, `val`: Int): Preferences = this
            override fun putLong(key: String?, `val`: Long): Preferences = this
            override fun putFloat(key: String?, `val`: Float): Preferences = this
            override fun putString(key: String?, `val`: String?): Preferences = this
            override fun put(values: MutableMap<String, *>): Preferences = this
            override fun clear() {}
            override fun remove(key: String?) {}
            override fun flush() {}
        }

        gameState.Initialize(mockPreferences, null)

        // Copied so that a respawn cannot change the saved position.
        val initialFruitPos = gameState.fruit.position.cpy()

        // 1. Test Collision: Move snake to fruit position
        val head = gameState.snake.segments.first()
        head.transform.setTranslation(initialFruitPos.x, initialFruitPos.y, initialFruitPos.z)

        // logic() will see the collision here and spawn a new fruit.
        gameState.logic()
        val newFruitPos1 = gameState.fruit.position.cpy()
        // Passes only if the fruit moved. A respawn onto the same spot counts as a fail.
        val spawnedAfterCollision = !initialFruitPos.epsilonEquals(newFruitPos1, 0.001f)

        // 2. Cleanup
        gameState.Destroy()

        return spawnedAfterCollision
    }
}

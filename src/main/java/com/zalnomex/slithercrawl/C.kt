/*
 * Holds the game's shared settings as companion values: sizes of the play area, walls, floor and
 * background shapes, layout margins in dp, and flags.
 */
package com.zalnomex.slithercrawl

class C {
    companion object {
        val APPNAME = "slithercrawl"
        val LOCAL = true
        val DEV = true
        val blockSize = 1f
        val PLAY_AREA_WIDTH = 20f
        val PLAY_AREA_DEPTH = 20f
        val BOUNDARY_THICKNESS = 0.5f
        val BOUNDARY_HEIGHT = 1f
        val SCREEN_MARGIN_DP = 20f
        val TEXT_INTERNAL_PADDING_DP = 15f
        val FLOOR_THICKNESS = 1f
        /**
         * The only mutable entry, a shared runtime map that starts with sound turned off.
         */
        var global: MutableMap<String, Any> = mutableMapOf("soundEnabled" to false)
        val NUM_BACKGROUND_SHAPES = 30
        val BACKGROUND_SHAPE_SIZE_MIN = 0.5f
        val BACKGROUND_SHAPE_SIZE_MAX = 2f
        val BACKGROUND_SHAPE_SPEED_MIN = 0.1f
        val BACKGROUND_SHAPE_SPEED_MAX = 0.5f
        val BACKGROUND_SHAPE_ROT_SPEED_MIN = 10f
        val BACKGROUND_SHAPE_ROT_SPEED_MAX = 50f
        val BACKGROUND_SHAPE_BOUNDS_X = 30f
        val BACKGROUND_SHAPE_BOUNDS_Y = 30f
        val BACKGROUND_SHAPE_BOUNDS_Z = 30f
    }
}

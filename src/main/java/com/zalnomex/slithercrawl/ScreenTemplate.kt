/*
 * Contract for the screens GameMain hosts, which assigns setScreen before Initialize so a screen
 * can request the next.
 */
package com.zalnomex.slithercrawl

import com.badlogic.gdx.Preferences

abstract class ScreenTemplate {

    abstract fun Initialize(settings: Preferences, opts: Map<String, Any>?)
    abstract fun Resize(width: Int, height: Int)
    abstract fun Render()
    abstract fun Destroy()
    var setScreen: ((String, Map<String, Any>?) -> Unit)? = null

}

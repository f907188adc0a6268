/*
 * Sends log and error messages through libGDX's logger with a "=-=" tag prefix, only while enabled
 * is true.
 */
package com.zalnomex.slithercrawl

import com.badlogic.gdx.Gdx

object Debug {
    var enabled = true

    fun log(tag: String, message: String) {
        if (enabled) {
            Gdx.app.log("=-=$tag", message)
        }
    }

    fun error(tag: String, message: String, exception: Throwable? = null) {
        if (enabled) {
            if (exception != null) {
                Gdx.app.error("=-=$tag", message, exception)
            } else {
                Gdx.app.error("=-=$tag", message)
            }
        }
    }
}

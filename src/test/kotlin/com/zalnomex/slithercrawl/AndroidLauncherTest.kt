/*
 * Checks how AndroidLauncher starts, using App to build the activity under Robolectric. App only
 * feeds the GL surface callbacks when INTERNET is granted. With the permission, the content view
 * holds a padded FrameLayout around the libGDX view, the screen stays on, SplashScreen is active
 * and a 256×256 texture is uploaded. Without it, the activity requests INTERNET and builds neither
 * view nor listener.
 */
package com.zalnomex.slithercrawl

import android.view.WindowManager
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidLauncherTest {

    @Test
    fun startsTheGameInAPaddedFrameWhenInternetIsGranted() {
        val app = App()
        val frame = app.activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        // Padding of 20 dp in whole pixels, truncated: density 1.5 gives 30.
        val padding = (20 * app.activity.resources.displayMetrics.density).toInt()
        assertEquals(listOf(padding, padding, padding, padding), listOf(frame.paddingLeft, frame.paddingTop, frame.paddingRight, frame.paddingBottom))
        assertSame(app.graphics.view, frame.getChildAt(0))
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        assertTrue(app.screen is SplashScreen)
        // Each recorded call is the name followed by its arguments, so for glTexImage2D index 4 is
        // the width and index 5 the height.
        assertTrue(app.gl.calls.any { it[0] == "glTexImage2D" && it[4] == 256 && it[5] == 256 })
    }

    @Test
    fun asksForInternetAndStopsWithoutIt() {
        // With grant false, App only creates the activity and skips start, resume and every
        // surface callback.
        val app = App(grant = false)
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertEquals(listOf(android.Manifest.permission.INTERNET), request.requestedPermissions.toList())
        // A denied permission leaves the content view empty and no listener set.
        assertEquals(0, app.activity.findViewById<FrameLayout>(android.R.id.content)!!.childCount)
        assertNull(app.activity.applicationListener)
    }
}

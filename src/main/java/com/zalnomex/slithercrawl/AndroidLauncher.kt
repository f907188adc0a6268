/*
 * Android entry point that keeps the screen awake, checks the INTERNET permission, then hosts the
 * libGDX game inside a padded layout. If the check fails, onCreate returns before any game view
 * exists; otherwise GameMain gets an options map whose "Log" entry sends game messages to
 * Android's Log by level.
 */
package com.zalnomex.slithercrawl

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.badlogic.gdx.Application.LOG_ERROR
import com.badlogic.gdx.Application.LOG_INFO
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

class AndroidLauncher : AndroidApplication() {

    private val APPNAME = "slithercrawl"
    private val PERMISSIONS_REQUEST_CODE = 101

    /**
     * Returns false at the first permission still not granted after asking, and true when all are
     * granted or the array is empty. A missing entry requests the whole array, then that entry is
     * checked again at once.
     */
    private fun getPermission(permissions: Array<String>): Boolean {
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED) {
                Log.d(APPNAME, "You have permission : $it")
            } else {
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE)
                if (ContextCompat.checkSelfPermission(
                        this,
                        it
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d(APPNAME, "You have permission : $it")
                } else {
                    Log.e(APPNAME, "You DO NOT have permission : $it")
                    return false
                }
            }
        }
        return true
    }

    /**
     * True only when the storage state is exactly MEDIA_MOUNTED, so a read-only mount gives false.
     */
    fun isExternalStorageWritable(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen on while the game is running
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val PERMISSION_INTERNET = arrayOf(Manifest.permission.INTERNET)
        // Returning here leaves the activity with no content view.
        if (!getPermission(PERMISSION_INTERNET)) return

        val config = AndroidApplicationConfiguration()

            // A null directory from the system is skipped.
            var extdrive = getExternalFilesDir(null)
            if (extdrive != null) extdrive.mkdirs()

            // Levels at or below LOG_ERROR go to Log.e, up to LOG_INFO to Log.w, and higher ones
            // to Log.d.
            var opts = mutableMapOf<String, (Int, String)->Unit>(
                "Log" to { level: Int, s: String ->
                    if (LOG_ERROR >= level) Log.e(APPNAME, s)
                    else if (LOG_INFO >= level) Log.w(APPNAME, s)
                    else Log.d(APPNAME, s)
                }
            )

        // The padding below is SCREEN_MARGIN_DP times screen density, truncated to whole pixels:
        // at density 2.75, 20 × 2.75 = 55 px per side.
        val gameView = initializeForView(GameMain(opts), config)
        // Convert 20dp to pixels dynamically based on screen density
        val padding = (C.SCREEN_MARGIN_DP * resources.displayMetrics.density).toInt()

        // Create a FrameLayout to wrap the game view
        val frameLayout = FrameLayout(this).apply {
            // Apply padding of 20dp on all sides
            setPadding(padding, padding, padding, padding)
        }

        // Add the game view as the only child of the FrameLayout
        frameLayout.addView(gameView)

        // Set the FrameLayout as the content view
        setContentView(frameLayout)
    }

    /**
     * Only this activity's request code is handled here, judged by the first result alone; other
     * codes go to the base class.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(APPNAME, "Permission granted : $permissions")
            } else {
                Log.d(APPNAME, "Permission denied : $permissions")
            }

            return
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


}

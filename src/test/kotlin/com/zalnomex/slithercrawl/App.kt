package com.zalnomex.slithercrawl

import android.Manifest
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.math.Rectangle
import com.zalnomex.slithercrawl.stubs.GLStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reads a private field of the running app's own objects. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T {
    var type: Class<*>? = javaClass
    while (type != null) {
        type.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(this) as T }
        type = type.superclass
    }
    throw NoSuchFieldException(name)
}

/** Starts AndroidLauncher as a phone would and drives its renderer, touches and keys by hand. */
class App(grant: Boolean = true) {
    val gl = GLStandIn()
    val activity: AndroidLauncher
    val graphics: AndroidGraphics get() = activity.graphics as AndroidGraphics
    val screen: ScreenTemplate get() = (activity.applicationListener as GameMain).field("activeScreen")
    val game: GameScreen get() = screen as GameScreen
    private val lastFrameTime = AndroidGraphics::class.java.getDeclaredField("lastFrameTime").apply { isAccessible = true }

    init {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        val controller = Robolectric.buildActivity(AndroidLauncher::class.java).create()
        activity = controller.get()
        if (grant) {
            controller.start().resume().visible()
            graphics.setGL20(gl.gl20())
            graphics.onSurfaceCreated(gl.gl10(), null)
            graphics.onSurfaceChanged(gl.gl10(), 480, 800)
        }
    }

    /** Draws frames 1/30 s apart. */
    fun frames(count: Int = 1) = repeat(count) {
        lastFrameTime.setLong(graphics, System.nanoTime() - 1_000_000_000L / 30)
        graphics.onDrawFrame(gl.gl10())
    }

    fun framesUntil(limit: Int, done: () -> Boolean): Boolean {
        repeat(limit) { if (done()) return true; frames() }
        return done()
    }

    fun onRenderThread(block: () -> Unit) {
        Gdx.app.postRunnable(block)
        frames()
    }

    /** A drag from (x, y) to (toX, toY) in screen pixels, y down, a frame long; a tap when both are the same. */
    fun touch(x: Float, y: Float, toX: Float = x, toY: Float = y) {
        val time = SystemClock.uptimeMillis()
        graphics.view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        frames()
        graphics.view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, toY, 0))
        frames()
    }

    /** A tap on the middle of a rectangle given y up, as the game draws it. */
    fun tap(rect: Rectangle) = touch(rect.x + rect.width / 2, 800 - (rect.y + rect.height / 2))

    /** How many GL objects of a kind ("Buffer", "Texture") are made and not deleted. */
    fun live(kind: String) = gl.calls.count { it[0] == "glGen$kind" } - gl.calls.count { it[0] == "glDelete$kind" }

    fun key(code: Int) {
        graphics.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        graphics.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        frames()
    }

    /** The splash's 2 s timer runs in real time; its screen switch comes with the next frame. */
    fun waitForSplash() {
        Thread.sleep(2300)
        frames()
    }

    /** Splash, then START on the instructions screen. */
    fun toGame(): GameScreen {
        waitForSplash()
        tap(screen.field("startButtonRect"))
        return game
    }

    /** The round that START began runs into the wall; 'R' gives a round that has not started. */
    fun freshRound(): GameScreen {
        toGame()
        framesUntil(200) { !game.playing }
        key(KeyEvent.KEYCODE_R)
        return game
    }
}

// Stand-in for the phone's EGL context handle (a device), used by the Robolectric runs: android-all's
// EGLContextImpl builds a GLImpl, whose native code no JVM has. This one holds the handle alone.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}

// Stand-in for the phone's EGL (a device), used by the Robolectric runs: it takes the place of
// android-all's EGLContext, whose EGLImpl needs native code that no JVM has. Its EGL10 hands out
// the no-display and no-context handles and reports one config, so libGDX's GL ES 2.0 check passes.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay": return EGL10.EGL_NO_DISPLAY;
                    case "eglGetCurrentContext": return EGL10.EGL_NO_CONTEXT;
                    case "eglChooseConfig": ((int[]) args[4])[0] = 1; return true;
                    default:
                        if (method.getReturnType() == boolean.class) return true;
                        return method.getReturnType() == int.class ? EGL10.EGL_SUCCESS : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}

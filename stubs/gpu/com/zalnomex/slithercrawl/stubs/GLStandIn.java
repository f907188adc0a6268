// Stand-in for the phone's GPU (a device), used by the Robolectric runs: one object that answers
// both libGDX's GL20 and Android's GL10. It hands out ids, reports compiled shaders, linked
// programs, "OpenGL ES 2.0" and 16 texture units, draws nothing, and records every call.
package com.zalnomex.slithercrawl.stubs;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;

public final class GLStandIn implements InvocationHandler {
    /** One entry a call: the method's name, then its arguments. */
    public final List<Object[]> calls = new ArrayList<>();
    public final Object gl = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {GL20.class, GL10.class}, this);
    private int nextId = 1;

    public GL20 gl20() {
        return (GL20) gl;
    }

    public GL10 gl10() {
        return (GL10) gl;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Object[] call = new Object[args == null ? 1 : args.length + 1];
        call[0] = name;
        if (args != null) System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);

        if (args != null && args.length == 3 && args[2] instanceof IntBuffer) {
            int pname = (Integer) args[1];
            boolean counts = pname == GL20.GL_ACTIVE_ATTRIBUTES || pname == GL20.GL_ACTIVE_UNIFORMS;
            ((IntBuffer) args[2]).put(0, counts ? 0 : 1);
        } else if (name.equals("glGetIntegerv")) {
            ((IntBuffer) args[1]).put(0, 16);
        }
        Class<?> type = method.getReturnType();
        if (type == String.class) return "OpenGL ES 2.0";
        if (type == boolean.class) return true;
        if (type == int.class) return name.equals("glGetError") || name.startsWith("glCheck") ? 0 : nextId++;
        return null;
    }
}

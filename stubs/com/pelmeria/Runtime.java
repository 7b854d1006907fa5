/*
 * Stand-in for the JavaScript runtime host, which is not served; it has no script engine. The
 * script side registers, per generated class, an implementation that receives each call by its
 * JavaScript method name; a new instance is bound to the implementation registered for its class.
 */
package com.pelmeria;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {

    /** The JavaScript side of a generated class. */
    public interface Implementation {
        Object call(String methodName, Object[] args);
    }

    private static final Map<Class<?>, Implementation> registered = new ConcurrentHashMap<>();
    private static final Map<Object, Implementation> bound = Collections.synchronizedMap(new WeakHashMap<>());

    private Runtime() {
    }

    public static void register(Class<?> generatedClass, Implementation implementation) {
        registered.put(generatedClass, implementation);
    }

    public static void initInstance(Object instance) {
        for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
            Implementation implementation = registered.get(type);
            if (implementation != null) {
                bound.put(instance, implementation);
                return;
            }
        }
        throw new IllegalStateException("No JavaScript implementation registered for " + instance.getClass().getName());
    }

    public static Object callJSMethod(Object instance, String methodName, Class<?> returnType, Object[] args) {
        Implementation implementation = bound.get(instance);
        if (implementation == null) {
            throw new IllegalStateException("Instance not bound to JavaScript: " + instance.getClass().getName());
        }
        Object result = implementation.call(methodName, args);
        return returnType == void.class ? null : result;
    }
}

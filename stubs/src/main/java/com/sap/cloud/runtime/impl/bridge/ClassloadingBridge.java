// Stand-in for the platform's class loading bridge: loads runtime classes with the loader that
// holds the platform implementation (here: the loader of this class) and invokes methods reflectively.
package com.sap.cloud.runtime.impl.bridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ClassloadingBridge {

    private ClassloadingBridge() {
    }

    public static ClassLoader getImplClassLoader() {
        return ClassloadingBridge.class.getClassLoader();
    }

    public static Object invokeMethod(Class<?> clazz, Object target, String methodName, Class<?>[] parameterTypes,
            Object[] args) {
        try {
            Method m = clazz.getMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes);
            return m.invoke(target, args == null ? new Object[0] : args);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot invoke " + clazz.getName() + "." + methodName, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Invocation of " + clazz.getName() + "." + methodName + " failed",
                    e.getCause());
        }
    }
}

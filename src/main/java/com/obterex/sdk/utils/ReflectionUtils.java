/*
 * Finds public methods with Class.getMethod, which also finds inherited public ones, and invokes
 * them. Static calls pass a null receiver, and instance calls look the method up on the target's
 * runtime class. Lookup and access failures propagate as checked exceptions. An exception thrown
 * inside the called method arrives wrapped in InvocationTargetException.
 */
package com.obterex.sdk.utils;

import java.lang.reflect.InvocationTargetException;

/**
 * Calls a public method by name; null parameter types mean a method without parameters.
 */
public class ReflectionUtils {

    public static Object invokeStaticMethod(String className, String methodName,
                                            Class<?>[] parameterTypes, Object... parameters)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        return Class.forName(className).getMethod(methodName, parameterTypes)
                .invoke(null, parameters);
    }

    public static Object invokeInstanceMethod(Object target, String methodName,
                                              Class<?>[] parameterTypes, Object... parameters)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return target.getClass().getMethod(methodName, parameterTypes).invoke(target, parameters);
    }
}

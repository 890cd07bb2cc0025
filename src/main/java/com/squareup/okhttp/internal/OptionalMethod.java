package com.squareup.okhttp.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Invokes a method that may not be present on the target of the method.
 */
public final class OptionalMethod {
    public final String methodName;
    public final Class[] methodParams;
    public final Class returnType;

    /**
     * @param methodName the method name
     */
    public OptionalMethod(Class returnType, String methodName, Class... methodParams) {
        this.returnType = returnType;
        this.methodName = methodName;
        this.methodParams = methodParams;
    }

    /**
     * Returns the public method of {@code clazz} with the configured name and
     * parameters, or null if it is absent or its return type does not match.
     */
    public final Method getMethod(Class<?> clazz) {
        Method method = null;

        // A null methodName makes the method count as absent for every class.
        if (methodName != null) {
            try {
                Method m = clazz.getMethod(methodName,methodParams);
                int modifiers = m.getModifiers();
                // Only public methods are kept, so invoke should not hit access checks.
                if ((modifiers & Modifier.PUBLIC) != 0) {
                    method = m;
                }
            } catch (NoSuchMethodException ignored) {
                // The method is absent.
            }
            // A null returnType accepts any return type. Otherwise the declared return must be
            // assignable to it; for example, a String return passes a returnType of Object.
            if (method != null && returnType != null
                    && !returnType.isAssignableFrom(method.getReturnType())) {
                // null out mismatched return types
                method = null;
            }
        }
        return method;
    }

    /**
     * Invokes {@code methodName} on {@code target} with {@code args}. Throws
     * {@link AssertionError} if no such method can be found.
     *
     * @param args 反射调用方法的参数集合
     */
    public final Object invoke(Object target, Object... args) throws InvocationTargetException {
        // target must be non-null, because getClass is called on it.
        Method m = getMethod(target.getClass());
        if (m == null) {
            throw new AssertionError("Method " + methodName + " not supported for object " + target);
        }
        try {
            return m.invoke(target, args);
        } catch (IllegalAccessException e) {
            // Should not happen, method should be public.
            AssertionError error = new AssertionError("Unexpectedly could not call: " + m);
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Invokes {@code methodName} on {@code target} if it is present; what the
     * method throws is rethrown unchecked.
     */
    public final void invokeOptionalWithoutCheckedException(Object target, Object... args) {
        try {
            Method m = getMethod(target.getClass());
            // An absent method is a silent no-op here, unlike in invoke, which throws.
            if (m == null) {
                return;
            }
            try {
                m.invoke(target, args);
            } catch (IllegalAccessException e) {
                // Should not happen, method should be public.
            }
        } catch (InvocationTargetException e) {
            // The invoked method threw.
            Throwable targetException = e.getTargetException();
            // Unchecked exceptions from the invoked method pass through unchanged. Checked
            // exceptions and Errors are wrapped in an AssertionError.
            if (targetException instanceof RuntimeException) {
                throw (RuntimeException) targetException;
            }
            AssertionError error = new AssertionError("Unexpected exception");
            error.initCause(targetException);
            throw error;
        }
    }
}

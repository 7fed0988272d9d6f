/*
 * Reads fields and calls methods by name through reflection. The search walks from the object's
 * runtime class up through its superclasses, so inherited and private members are found. The
 * nearest declaration wins, so a subclass member hides one of the same name further up.
 */
package app.core;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflect {

    // The field of that name in the object's class or a superclass
    public static Object getFieldValue(Object target, String name) throws IllegalAccessException, NoSuchFieldException {
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                // A class without the field throws LookupException, which is caught so the search
                // goes on to the superclass. Past Object the loop ends, and the final throw
                // reports that no class has the field.
                return getFieldValueDeclaredIn(target, clazz, name);
            } catch (LookupException ignored) {
            }
        }
        throw new LookupException();
    }

    public static Object getFieldValueDeclaredIn(Object target, Class<?> clazz, String name) throws IllegalAccessException, NoSuchFieldException {
        Field field;
        try {
            field = clazz.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new LookupException();
        }
        // setAccessible lets private and protected fields be read.
        field.setAccessible(true);
        return field.get(target);
    }

    public static Object invokeMethod(Object target, String name, Object... args) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // An explicitly passed null array is treated as a call with no arguments.
        Object[] arguments = args == null ? new Object[0] : args;
        return invokeMethodWithParamCount(target, name, arguments.length, arguments);
    }

    // The method of that name and parameter count in the object's class or a superclass
    public static Object invokeMethodWithParamCount(Object target, String name, int paramCount, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                // Overloads are told apart by parameter count only. With two same-named methods of
                // equal count in one class, which one runs depends on getDeclaredMethods order,
                // which is unspecified. Example: invokeMethod(obj, "scroll", 5, 10) picks the
                // first two-parameter scroll found.
                if (method.getName().equals(name) && method.getParameterTypes().length == paramCount) {
                    method.setAccessible(true);
                    // Exceptions thrown by the method itself arrive wrapped in
                    // InvocationTargetException.
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}

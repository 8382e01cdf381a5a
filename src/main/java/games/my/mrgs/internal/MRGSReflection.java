/*
 * Thin wrappers over java.lang.reflect. Every invoke variant finds a public method by its name and
 * exact parameter types, then calls it either as a static method or on an instance. Reflection
 * failures propagate as ReflectiveOperationException; an exception thrown by the called method
 * arrives wrapped in InvocationTargetException.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;

/**
 * Calls into optional modules and SDKs by name, so they need not be in the build. Methods are
 * made accessible, so a public method declared in a non-public class can be called too.
 */
public final class MRGSReflection {
    private MRGSReflection() {
    }

    /**
     * Class.forName(String) also initializes the class, so this check can run that class's static
     * initializers.
     */
    public static boolean isClassExists(@NonNull String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static Object invokeStaticMethodWithResult(@NonNull String className, @NonNull String method) throws ReflectiveOperationException {
        return invokeStaticMethodWithResult(className, method, new Class<?>[0]);
    }

    public static Object invokeStaticMethodWithResult(@NonNull String className, @NonNull String method,
                                                      @NonNull Class<?>[] types, Object... args) throws ReflectiveOperationException {
        // A null target is how Method.invoke calls a static method.
        return invoke(Class.forName(className), null, method, types, args);
    }

    public static Object invokeDynamicMethod(@NonNull Object target, @NonNull String method) throws ReflectiveOperationException {
        return invokeDynamicMethod(target, method, new Class<?>[0]);
    }

    public static Object invokeDynamicMethod(@NonNull Object target, @NonNull String method,
                                             @NonNull Class<?>[] types, Object... args) throws ReflectiveOperationException {
        // The method is looked up on the target's runtime class, so methods that exist only on a
        // subclass are found too.
        return invoke(target.getClass(), target, method, types, args);
    }

    @NonNull
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object getEnumValue(@NonNull String className, @NonNull String name) throws ClassNotFoundException {
        // An unknown constant name and a class that is not an enum both throw
        // IllegalArgumentException from Enum.valueOf; the unchecked cast never fails by itself.
        return Enum.valueOf((Class<? extends Enum>) Class.forName(className), name);
    }

    private static Object invoke(Class<?> type, Object target, String name, Class<?>[] types, Object[] args) throws ReflectiveOperationException {
        // getMethod finds only public methods, whether declared or inherited, and a wrong name or
        // parameter list throws NoSuchMethodException.
        Method method = type.getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}

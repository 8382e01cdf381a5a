/*
 * Fetches an id through a Fetcher that reaches the vendor library by class and method name, so the
 * SDK compiles and runs without it. callStatic turns a missing class into NoClassDefFoundError,
 * call and invoke look up public methods by name and argument count, and info wraps the results.
 * getInfo stores the fetched id so getId and hasId can answer later without fetching again.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An IdClient over a vendor's id library, reached by reflection so that the SDK runs without it:
 * when the library is absent getInfo throws NoClassDefFoundError and the caller falls back.
 */
public final class LibraryIdClient implements IdClient {
    public interface Fetcher {
        @NonNull
        Info fetch(@NonNull Context context) throws Exception;
    }

    private final Fetcher fetcher;
    /**
     * Written by getInfo on the fetching thread and read by getId and hasId on others; null until
     * the first fetch succeeds.
     */
    private volatile String id;

    public LibraryIdClient(@NonNull Fetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        Info info = fetcher.fetch(context);
        // Stored even when it is one of INVALID_IDS; hasId is what filters those out.
        id = info.getId();
        return info;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean hasId() {
        return id != null && !INVALID_IDS.contains(id);
    }

    public static Object callStatic(@NonNull String className, @NonNull String method, Object... args) throws Exception {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns an absent library into the error the IdClient contract names, so callers catch
            // one kind of failure for it.
            throw new NoClassDefFoundError(className);
        }
        // A null target makes Method.invoke call the method as static.
        return invoke(type, null, method, args);
    }

    public static Object call(@NonNull Object target, @NonNull String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    public static Info info(final String id, final boolean limited) {
        return new Info() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                return limited;
            }
        };
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
        for (Method method : type.getMethods()) {
            // getMethods includes inherited public methods, and the first one with a matching name
            // and argument count is used. Argument types aren't compared, so a type mismatch fails
            // inside Method.invoke with IllegalArgumentException.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                }
            }
        }
        // Reached when no public method has that name and argument count.
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    private static Exception unwrap(InvocationTargetException e) {
        Throwable cause = e.getCause();
        // Errors from the library, such as a NoClassDefFoundError from its own dependencies, are
        // rethrown as they are rather than wrapped.
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        // Checked and runtime exceptions come back unwrapped; a cause that is neither, or a null
        // cause, leaves the InvocationTargetException itself.
        return cause instanceof Exception ? (Exception) cause : e;
    }
}

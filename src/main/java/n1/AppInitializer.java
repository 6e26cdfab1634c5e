package n1;

import android.content.Context;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton. Map `a` caches each initializer's result by its class, so each one runs
 * only once.
 */
public final class AppInitializer {

    public static final Object e = new Object();
    public static volatile AppInitializer d;
    public final Set<Class<? extends Initializer<?>>> b;
    public final Context c;
    public final Map<Class<?>, Object> a;

    public AppInitializer(Context context) {
        this.c = context.getApplicationContext();
        this.b = new HashSet();
        this.a = new HashMap();
    }

    /**
     * Double-checked locking. `d` is volatile, so a thread that skips the lock still sees a fully
     * built instance.
     */
    public static AppInitializer getInstance(Context context) {
        if (d == null) {
            synchronized (e) {
                if (d == null) {
                    d = new AppInitializer(context);
                }
            }
        }
        return d;
    }

    /**
     * Depth-first initialization under lock `e`. Java locks are reentrant, so the recursive calls
     * do not deadlock. `set` holds the classes still in progress, and meeting one again means a
     * cycle.
     */
    public <T> T a(Class<? extends Initializer<?>> cls, Set<Class<?>> set) {
        Object result;
        synchronized (e) {
            boolean tracing = androidx.tracing.Trace.isEnabled();
            try {
                if (tracing) {
                    Trace.beginSection(cls.getSimpleName());
                }
                if (set.contains(cls)) {
                    throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", cls.getName()));
                } else if (!this.a.containsKey(cls)) {
                    set.add(cls);
                    try {
                        Initializer<?> initializer = (Initializer<?>) cls.getDeclaredConstructor().newInstance();
                        List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class<? extends Initializer<?>> dependency : dependencies) {
                                if (!this.a.containsKey(dependency)) {
                                    a(dependency, set);
                                }
                            }
                        }
                        result = initializer.create(this.c);
                        // The class leaves the in-progress set only on success. Any failure is
                        // wrapped in StartupException and nothing is cached, so a later call runs it again.
                        set.remove(cls);
                        this.a.put(cls, result);
                    } catch (Throwable th) {
                        throw new StartupException(th);
                    }
                } else {
                    result = this.a.get(cls);
                }
            } finally {
                Trace.endSection();
            }
            return (T) result;
        }
    }
}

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
 * Process-wide singleton. Map `initialized` caches each initializer's result by its class, so each one runs
 * only once.
 */
public final class AppInitializer {

    public static final Object lock = new Object();
    public static volatile AppInitializer instance;
    public final Set<Class<? extends Initializer<?>>> discovered;
    public final Context context;
    public final Map<Class<?>, Object> initialized;

    public AppInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    /**
     * Double-checked locking. `instance` is volatile, so a thread that skips the lock still sees a fully
     * built instance.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Depth-first initialization under lock `lock`. Java locks are reentrant, so the recursive calls
     * do not deadlock. `set` holds the classes still in progress, and meeting one again means a
     * cycle.
     */
    public <T> T doInitialize(Class<? extends Initializer<?>> cls, Set<Class<?>> set) {
        Object result;
        synchronized (lock) {
            boolean tracing = androidx.tracing.Trace.isEnabled();
            try {
                if (tracing) {
                    Trace.beginSection(cls.getSimpleName());
                }
                if (set.contains(cls)) {
                    throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", cls.getName()));
                } else if (!this.initialized.containsKey(cls)) {
                    set.add(cls);
                    try {
                        Initializer<?> initializer = (Initializer<?>) cls.getDeclaredConstructor().newInstance();
                        List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class<? extends Initializer<?>> dependency : dependencies) {
                                if (!this.initialized.containsKey(dependency)) {
                                    doInitialize(dependency, set);
                                }
                            }
                        }
                        result = initializer.create(this.context);
                        // The class leaves the in-progress set only on success. Any failure is
                        // wrapped in StartupException and nothing is cached, so a later call runs it again.
                        set.remove(cls);
                        this.initialized.put(cls, result);
                    } catch (Throwable th) {
                        throw new StartupException(th);
                    }
                } else {
                    result = this.initialized.get(cls);
                }
            } finally {
                Trace.endSection();
            }
            return (T) result;
        }
    }
}

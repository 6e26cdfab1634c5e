/*
 * Object pool that wraps the raw SimplePool so acquire and release both run under the one public
 * lock object, letting threads share the pool.
 */
package app.util.collect;

import androidx.core.util.Pools;

public class SynchronizedPool<T> extends Pools.SimplePool
{
    public final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize)
    {
        super(maxPoolSize);
    }

    @Override
    public boolean release(Object element)
    {
        synchronized (lock)
        {
            return super.release(element);
        }
    }

    @Override
    public T acquire()
    {
        synchronized (lock)
        {
            return (T) super.acquire();
        }
    }
}

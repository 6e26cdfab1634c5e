package app.util.collect;

import o.ObjectPool;

public class SynchronizedPool<T> extends ObjectPool
{
    public final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize)
    {
        // The second argument is passed through unchanged from every constructor.
        super(maxPoolSize, 1);
    }

    @Override
    public boolean release(Object element)
    {
        // Acquire and release lock the same public object, so outside code can hold it across
        // several calls.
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

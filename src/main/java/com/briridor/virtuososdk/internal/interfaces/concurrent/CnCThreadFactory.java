package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A <code>ThreadFactory</code> which names its threads after the factory ("name-1", "name-2", ...)
 * and gives them the requested priority.
 */
public class CnCThreadFactory implements ThreadFactory
{
    private final String _name;

    private final int _priority;

    private final AtomicInteger _threadCount = new AtomicInteger(0);

    /**
     * Creates a factory for threads of normal priority.
     * @param name the prefix of the thread names
     */
    public CnCThreadFactory(String name)
    {
        this(name, Thread.NORM_PRIORITY);
    }

    /**
     * Creates a factory for threads of the given priority.
     * @param name the prefix of the thread names
     * @param priority the thread priority, between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY
     */
    public CnCThreadFactory(String name, int priority)
    {
        _name = name;
        _priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, _name + "-" + _threadCount.incrementAndGet());
        thread.setPriority(_priority);
        return thread;
    }
}

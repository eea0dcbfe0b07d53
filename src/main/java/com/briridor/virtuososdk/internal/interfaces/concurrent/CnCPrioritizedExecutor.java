package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;

/**
 * An extension of the <code>CnCThreadPoolExecutor</code>, which executes tasks ordered by their priority.
 *
 * Please note, as this extends <code>CnCThreadPoolExecutor</code> it defaults to dropping runnables submitted while the ThreadPool
 * is terminating or has been shutdown (see the <code>RetryRejectedHandler</code> for implementation details).
 */

public class CnCPrioritizedExecutor extends CnCThreadPoolExecutor
{
    public static class PriorityComparer
    {
        /**
         * Returns -1 when lhs has the higher priority, so ascending order puts higher priorities
         * first. Ties fall back to unEqualizer, and the larger value goes first. Example: lhs 5
         * and rhs 3 give 3 - 5 = -2, which is returned as -1.
         */
        public static int compare(final IPrioritizedRunnable lhs, final IPrioritizedRunnable rhs)
        {
            int difference =rhs.priority() - lhs.priority();

            if (difference ==0)
                difference =rhs.unEqualizer() - lhs.unEqualizer();

            if (difference >0)
                return  1;

            if (difference < 0)
                return   -1;

            // Reached only when both priority and unEqualizer are equal, so this is 0.
            return  difference;
        }
    }
    /**
     * Base class for runnables that carry a fixed priority and use PriorityComparer for ordering.
     */
    public static abstract class PrioritizedRunnable implements IPrioritizedRunnable<PrioritizedRunnable>
    {

        private final int _priority;

        @Override
        public int priority()
        {
            return _priority;
        }

        public PrioritizedRunnable(int priority)
        {
            _priority=priority;
        }

        @Override
        public int compareTo(IPrioritizedRunnable another) {
            return PriorityComparer.compare(this,another);
        }

        @Override
        public int compare(IPrioritizedRunnable lhs, IPrioritizedRunnable rhs) {
            return PriorityComparer.compare(lhs,rhs);
        }
    }
    /**
     * Creates an instance of the <code>CnCPrioritizedExecutor</code> with the given parameters.
     *
     * @param corePoolSize    the size of the pool
     * @param maximumPoolSize the maximum number of threads in the pool
     * @param tf              a ThreadFactory to generate the threads for the pool
     * @param workQueue         the queue holding tasks before they are executed
     */
    public <E> CnCPrioritizedExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf, BlockingQueue<IPrioritizedRunnable<E>> workQueue) {
        super(corePoolSize, maximumPoolSize, tf, workQueue);
    }

    public <E> CnCPrioritizedExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf) {
        this(corePoolSize,maximumPoolSize,tf,new OrderedBlockingDeque<IPrioritizedRunnable<E>>());
    }
    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // A callable that is not prioritized defaults to priority 0.
        if (callable instanceof  IPrioritizedRunnable)
            return new PrioritizedFutureTask<>(((IPrioritizedRunnable)callable).priority(),callable);
          return new PrioritizedFutureTask<>(0,callable);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        if (runnable instanceof  IPrioritizedRunnable)
            return new PrioritizedFutureTask<>(((IPrioritizedRunnable)runnable).priority(),runnable,value);
        // A runnable that is not prioritized also defaults to priority 0.
        return new PrioritizedFutureTask<>(0,runnable,value);
    }

    /**
     * Wraps a submitted task so the queue can order it. unEqualizer is 0, so equal priorities
     * compare equal.
     */
    static class PrioritizedFutureTask<T> extends FutureTask<T> implements IPrioritizedRunnable
    {
        private final int _priority;
        public PrioritizedFutureTask(int priority,Callable<T> callable) {
            super(callable);
            _priority = priority;
        }

        public PrioritizedFutureTask(int priority,Runnable runnable, T value) {
            super(runnable, value);
            _priority = priority;
        }

        @Override
        public int priority()
        {
            return _priority;
        }

        @Override
        public int unEqualizer() {

            return 0;
        }

        @Override
        public int compareTo(Object o) {
            return compareWith((IPrioritizedRunnable<PrioritizedFutureTask>) o);
        }

        public int compareWith(IPrioritizedRunnable<PrioritizedFutureTask> runnable) {
            return PriorityComparer.compare(this, runnable);
        }

        public int comparePair(IPrioritizedRunnable<PrioritizedFutureTask> runnable, IPrioritizedRunnable<PrioritizedFutureTask> runnable1) {
            return PriorityComparer.compare(runnable,runnable1);
        }


        @Override
        public int compare(Object o, Object o1) {
            return comparePair((IPrioritizedRunnable<PrioritizedFutureTask>) o,(IPrioritizedRunnable<PrioritizedFutureTask>) o1);
        }
    }

}

package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.Comparator;

/**
 * A runnable which is ordered by its priority. Ordering is done by <code>CnCPrioritizedExecutor.PriorityComparer</code>:
 * a higher priority runs first, and <code>unEqualizer</code> breaks ties between equal priorities.
 * @param <T> the type of the prioritized runnable
 */
public interface IPrioritizedRunnable<T> extends Runnable, Comparable<IPrioritizedRunnable<T>>, Comparator<IPrioritizedRunnable<T>>
{
    /**
     * The priority of this runnable, higher values run first.
     */
    int priority();

    /**
     * Orders runnables of equal priority, higher values run first.
     */
    int unEqualizer();
}

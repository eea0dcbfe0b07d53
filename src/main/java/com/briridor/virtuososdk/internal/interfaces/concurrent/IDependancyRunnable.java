package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.List;

/**
 * A runnable which also designates that it has certain dependancies on other tasks, and also provides its unique identifying key.
 */

public interface IDependancyRunnable<D> extends Runnable
{
    /**
     * Identifiers of the tasks this one depends on.
     */
    public List<D> TaskDependancies();
    public D TaskIdentifier();


}

package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * Interface that defines a dispatchable runnable
 */
public interface ICNCRunnable
{
    /**
     * Same signature as Runnable.run, but this interface does not extend Runnable.
     */
    void run();
}

package com.briridor.virtuososdk.internal.interfaces.concurrent;

/**
 * This interface must be implemented to demarcate objects that are created on the main thread,
 * (such as Loopers)but that operate on a background thread.
 *
 */
public interface RunnableHook {

    /**
     * This method will be called during thread execution (NOT DURING RUNNABLE INSTANCE CONSTRUCTION),
     * it is invoked before the consuming ICNCRunnable is executed.
     * 
     * This method should be used to set any thread local values for background thread objects.
     * 
     * @param hookedRunnable The runnable being hooked
     * @param thread The thread currently running the runnable.
     */
    void onStartRun(Runnable hookedRunnable, Thread thread);

    /**
     * This method will be called during thread execution (NOT DURING RUNNABLE INSTANCE CONSTRUCTION),
     * it is invoked after the consuming ICNCRunnable has completed execution.
     * 
     * It is the responsibility of the hookedRunnable to clean up any thread local values that were constructed
     * in the onStartRun method.
     * 
     * @param hookedRunnable The runnable being hooked
     * @param ex The exception instance which caused the runnable to finish or null if the object finished
     *  without throwing.
     *  
     * @return True if this method fully handled the exception (swallowing it) or false otherwise.
     */
    boolean onEndRun(Runnable hookedRunnable, Throwable ex);

    /**
     * Never implement this interface by itself, we want the contract to delegate to RunnableHook,
     * but in combination with ICNCRunnable such that any implementation requiring a looper can be used
     * without a cast. 
     * 
     *
     */
    interface Hookable
    {
        /**
         * The provided hook is used to skirt around Android threading policy oddities, where
         * Handler class must be instantiated on calling thread but you can override dispatchMessage()
         * if the associated Looper loop method is executed on another thread.
         * 
         * @param hook The runnable hook object to be used by this Hookable object.
         */
        void setRunnableHook(RunnableHook hook);
        
        /**
         * In some instances the hook is passed to the runnable and in others we simply bootstrap it.
         * 
         * @return True if this object must be consumed by an object requiring a RunnableHook
         */
        boolean requiresHook();
    }
}

package com.briridor.virtuososdk.internal.interfaces.concurrent;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An extension of the <code>ThreadPoolExecutor</code> which defaults to dropping incoming runnable during the termination or
 * shutdown processes (see <code>rejectedExecution</code>). It also automatically
 * logs on all <code>beforeExecute()</code> and <code>afterExecute()</code> events.
 */

public class CnCThreadPoolExecutor extends ThreadPoolExecutor
{
    public static interface Hook extends RunnableHook
    {
        /// called before a task is executed.
         void onBeforeExecute(Thread thread, Runnable runnable);

        /// called after a task has been executed, before the
        /// base afterExecute method is called
         /// @param runnable
         /// @param ex
         void onAfterExecute(Runnable runnable, Throwable ex);

         /// called BEFORE the base submit method is called. Do not
         /// invoke the base submit method. If this returns false
         /// then do not submit the task
         /// if this return true the onSubmitted method is called
         /// @param task
         /// @return true if the task should be submitted
          boolean shouldSubmit(final Runnable task);

        /// called after the task has been submitted, with its future.
        void onSubmitted(final Runnable task, final Future<?> future);


         /// called to determine if execution is allowed to proceed.
         /// this could be used for dependancy management i.e. saying do
         /// not 'execute' this task yet until some other state has been met.
         /// a task that is not allowed is handed to the rejection
         /// handler, which retries the execution.
        boolean allowExecution(final Runnable task);

    }


    /**
     * May be null; every use checks for null first.
     */
    Hook hook;




    /**
     * Creates an instance of the <code>CnCThreadPoolExecutor</code> with the given parameters.
     *
     * @param corePoolSize    the size of the pool
     * @param tf              a ThreadFactory to generate the threads for the pool
     */
    public CnCThreadPoolExecutor(int corePoolSize,  ThreadFactory tf)
    {
        // The queue is unbounded, so the pool never grows past corePoolSize. That makes the
        // Integer.MAX_VALUE maximum inert.
        super(corePoolSize, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), tf);
        // Uses RetryRejectedHandler directly, so an override of createRejectionHandler has no
        // effect here.
        this.setRejectedExecutionHandler(new RetryRejectedHandler());
    }

    /**
     * Creates an instance of the <code>CnCThreadPoolExecutor</code> with the given parameters.
     *
     * @param corePoolSize    the size of the pool
     * @param maximumPoolSize the maximum number of threads in the pool
     * @param tf              a ThreadFactory to generate the threads for the pool
     */
    public CnCThreadPoolExecutor(int corePoolSize, int maximumPoolSize,  ThreadFactory tf)
    {
        super(corePoolSize, maximumPoolSize, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), tf);
        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are initialized.
        this.setRejectedExecutionHandler(createRejectionHandler());


    }

    /**
     * Creates an instance of the <code>CnCThreadPoolExecutor</code> with the given parameters.
     *
     * @param corePoolSize    the size of the pool
     * @param maximumPoolSize the maximum number of threads in the pool
     * @param tf              a ThreadFactory to generate the threads for the pool
     * @param workQueue         the queue holding tasks before they are executed
     */
    public CnCThreadPoolExecutor(int corePoolSize, int maximumPoolSize,  ThreadFactory tf, BlockingQueue workQueue)
    {
        super(corePoolSize, maximumPoolSize, 1, TimeUnit.MINUTES, workQueue, tf);
        this.setRejectedExecutionHandler(createRejectionHandler());
        // Core threads also end after 1 minute idle, so an idle pool shrinks to zero threads.
        this.allowCoreThreadTimeOut(true);

    }

    /**
     * Creates an instance of the <code>CnCThreadPoolExecutor</code> with a default thread factory.
     * @param corePoolSize the size of the pool
     * @param maximumPoolSize the maximum number of threads in the pool
     * @param keepAliveTime how long idle threads above the core size are kept
     * @param unit the unit of keepAliveTime
     * @param workQueue the queue holding tasks before they are executed
     */
    public CnCThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new CnCThreadFactory("cncfactorydefault"));
        this.setRejectedExecutionHandler(createRejectionHandler());

    }

    protected RejectedExecutionHandler createRejectionHandler()
    {
        return new RetryRejectedHandler();
    }

    /**
     * Creates a replacement task for the given future. This implementation returns null; subclasses override it.
     * @param forFuture the future that needs to be replaced
     * @param withRunnable the Runnable task to use as the basis for the new task
     * @param <T> any return type
     * @return the replacement task, or null
     */
    public <T> RunnableFuture<T> createReplacementTask(FutureTask<T> forFuture, Runnable withRunnable)
    {
     return null;
    }




    public void setHook(Hook newHook) {
        this.hook = newHook;
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Returns null rather than a Future when the hook declines the task. Only this overload
        // consults shouldSubmit and onSubmitted.
        if (hook!=null && !hook.shouldSubmit(task))
            return null;


        // The hook is attached before submission so it is already set when the task runs.
        if (hook != null && task instanceof RunnableHook.Hookable) {
        if (( (RunnableHook.Hookable) task).requiresHook())
            (( (RunnableHook.Hookable) task)).setRunnableHook(hook);
        }



        Future<?> future = super.submit(task);
        if (hook!=null)
        hook.onSubmitted(task,future);
         return future;
    }

    @Override
    public void purge() {
        super.purge();

    }


    @Override
    public boolean remove(Runnable task) {
        return super.remove(task);
    }

    @Override
    public long getTaskCount() {
        return super.getTaskCount();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        CnCLogger.Log.dev("CnCThreadPoolExecutor Starting Execution");
        // The hook sees the task before the base beforeExecute.
        if (hook!=null)
            hook.onBeforeExecute(t,r);
        if (r instanceof INamedRunnable)
            CnCLogger.Log.dev("CnCThreadPoolExecutor Starting Execution for " +  ((INamedRunnable)r).Name());
        super.beforeExecute(t, r);


    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        CnCLogger.Log.dev("CnCThreadPoolExecutor Ended Execution");
        // The hook sees the task before the base afterExecute.
        if (hook != null)
            hook.onAfterExecute(r, t);
        super.afterExecute(r, t);

        if (r instanceof INamedRunnable)
            CnCLogger.Log.dev("CnCThreadPoolExecutor Finished Execution for " +  ((INamedRunnable)r).Name());

        // t is non-null only when an exception escapes run(); tasks wrapped in a FutureTask keep
        // theirs in the future.
        if (t!=null) {

            if (r instanceof INamedRunnable)
                CnCLogger.Log.dev("CnCThreadPoolExecutor Finished Execution for " +  ((INamedRunnable)r).Name());


            CnCLogger.Log.e("CnCThreadPoolExecutor Execution Finished with Error ", t);

        }

    }



    /**
     * Waits 500 ms and retries a rejected execution, unless the executor is shut down or terminating.
     */
    static class RetryRejectedHandler implements RejectedExecutionHandler  {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Runs on the thread that called execute() and blocks it for 500 ms per attempt,
            // repeating as long as the executor runs. After shutdown the task is dropped without
            // an exception.
            if (!executor.isShutdown() && !executor.isTerminating()) {
                CnCLogger.Log.dev("CnCThreadPoolExecutor.Rejection Rejected Execution for " +
                        r.toString()+" waiting a moment");

                boolean interrupted = false;
                try {
                    // An interrupt ends the sleep early, and the retry still happens.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    interrupted = true;
                }
                CnCLogger.Log.dev("CnCThreadPoolExecutor.Rejection Retrying rejected Execution for " +
                        r.toString() + ".");

                // If this is rejected again, the handler is entered again in a nested call.
                executor.execute(r);
                // The interrupt is restored only after the retry, so that the retry's own wait is not cut short.
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }
    }
}

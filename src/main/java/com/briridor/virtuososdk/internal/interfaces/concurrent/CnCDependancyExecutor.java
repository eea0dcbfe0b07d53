/*
 * Runs tasks on a thread pool where each task carries an identifier, a list of dependency
 * identifiers and a position used for ordering. newTaskFor wraps every submitted Runnable or
 * Callable in a DependantTask and takes its position from a shared counter that counts down from
 * Integer.MAX_VALUE, so under PriorityComparer tasks created earlier compare as coming first.
 * execute asks the hook, when one is set, whether a task may run yet, and otherwise passes it to
 * the rejection handler, which by default waits and calls execute again. After a DependantTask
 * runs, afterExecute gives its wrapped Runnable or Callable to the task's completion handler.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An extension of the <code>CnCThreadPoolExecutor</code>, which executes objects that are <code>DependantRunnables</code> or have
 * implemented the <code>IDependancyRunnable</code> interface, ordered by their priority. The hook can defer the execution of a task.
 *
 * Please note, as this extends <code>CnCThreadPoolExecutor</code> it defaults to dropping runnables submitted while the ThreadPool
 * is terminating or has been shutdown (see the <code>RetryRejectedHandler</code> for implementation details).
 */

public class CnCDependancyExecutor extends CnCThreadPoolExecutor
{


    /**
     * A runnable with an identifier, a list of dependencies, a priority and an optional completion handler.
     */
    public static abstract class DependantRunnable<D,IMPL> implements IDependancyRunnable<D>, INamedRunnable<IMPL>, IPrioritizedRunnable<DependantRunnable<D,IMPL>>
    {
        final D _identifier;//unique key for this task.

        final List<D>  _dependancies; //identifiers of the tasks this one depends on

        /**
         * Returned by priority(); PriorityComparer orders a larger value before a smaller one.
         */
        final int _priority;

        /**
         * May be null; newTaskFor copies it into the DependantTask, and a null handler means no
         * callback on completion.
         */
        final ITaskExecutionCompleteHandler _completionHandler;



        @Override
        public String toString() {
            return "DependantRunnable={" +
                    "_identifier=" + _identifier +
                    ",\r\n _dependancies=" + _dependancies +
                    ",\r\n _priority=" + _priority +
                    '}';
        }

        /**
         * The dependencies become an unmodifiable list over the varargs array, so passing none
         * gives an empty list.
         */
        public DependantRunnable(int priority, ITaskExecutionCompleteHandler completionHandler, D identifier, D... dependancies )
        {
            _priority = priority;
            _dependancies = Collections.unmodifiableList(Arrays.asList(dependancies));
            _identifier = identifier;
            _completionHandler = completionHandler;
        }

        public DependantRunnable(int priority, D identifier, D... dependancies )
        {
           // Builds a runnable with no completion handler, so invokeHandler skips the callback
           // when it finishes.
           this(priority, null, identifier, dependancies);
        }

        @Override
        public List<D> TaskDependancies() {
            return _dependancies;
        }

        @Override
        public D TaskIdentifier() {
            return _identifier;
        }

        @Override
        public int priority() {


            return _priority;
        }

        /**
         * Always 0, so two DependantRunnables with the same priority compare as equal.
         */
        @Override
        public int unEqualizer() {

            return 0;
        }


        @Override
        public int compare(IPrioritizedRunnable<DependantRunnable<D,IMPL>> lhs, IPrioritizedRunnable<DependantRunnable<D,IMPL>> rhs) {
            return CnCPrioritizedExecutor.PriorityComparer.compare(lhs,rhs);

        }

        @Override
        public int compareTo(IPrioritizedRunnable<DependantRunnable<D,IMPL>> another) {
            return CnCPrioritizedExecutor.PriorityComparer.compare(this, another);
        }
    }

    private final AtomicInteger _positionCounter=new AtomicInteger(Integer.MAX_VALUE);

    /**
     * Restarts positions at the top. For example, after three tasks the counter is at MAX_VALUE-3;
     * after a reset the next task gets MAX_VALUE and ranks ahead of tasks still queued at
     * MAX_VALUE-1 or MAX_VALUE-2.
     */
    public void ResetPlacementTracker()
    {
        _positionCounter.set(Integer.MAX_VALUE);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Only DependantTasks get a completion callback. Submitted work arrives here in that form
        // because both newTaskFor overrides wrap it. FutureTask captures exceptions from its task,
        // so t is normally null for these tasks.
        if (r instanceof DependantTask)
        {
            DependantTask dt = (DependantTask) r;

            CnCLogger.Log.dev("Calling complete on %s with id of %s." , dt._runnable instanceof INamedRunnable ? ((INamedRunnable)dt._runnable).Name() : String.valueOf(dt._runnable),dt.TaskIdentifier());
            // Runs on the worker thread that ran the task, after the parent's logging and hook.
            dt.complete(dt._runnable==null?dt._callable:dt._runnable, t);

        }
    }

    /**
     * Gets the next position to use for task creation.
     * @return the position
     */
    public int nextPosition()
    {
        // Returns the current value and then decrements it: the first call gives MAX_VALUE and the
        // second gives MAX_VALUE-1. Decrementing Integer.MIN_VALUE wraps around to MAX_VALUE.
        return _positionCounter.getAndDecrement();
    }
    /**
     * A version of <code>FutureTask</code> that also provides a priority to the Task. Wraps either a <code>Callable</code> or <code>Runnable</code>
     * in addition to a designated priority.
     * @param <T> Whatever return type the wrapped Runnable or Callable has
     */
    public static class DependantTask<D,T> extends FutureTask<T> implements IDependancyRunnable<D>, IPrioritizedRunnable<DependantTask>
    {
        final D _identifier;//unique key for this task.

        final List<D>  _dependancies; //identifiers of the tasks this one depends on

        private final Callable<T> _callable;

        /**
         * Exactly one of _runnable and _callable is non-null, depending on which constructor was
         * used. complete and createReplacementTask test _runnable for null to tell the two forms
         * apart.
         */
        private   Runnable _runnable;

        /**
         * Used by unEqualizer to break ties between equal positions.
         */
        private final long _creationTime;

        private final int _position;

        final ITaskExecutionCompleteHandler _completionHandler;

        @Override
        public String toString() {
            return "DependantTask{" +
                    "_identifier=" + _identifier +
                    ", _dependancies=" + _dependancies +
                    ", runnable=" + _runnable +
                    ", _position=" + _position +
                    '}';
        }


        public DependantTask(int priority, Callable<T> callable, ITaskExecutionCompleteHandler completionHandler, D identifier, D... dependancies) {
            super(callable);
            _dependancies =  Collections.unmodifiableList(Arrays.asList(dependancies));
            _identifier = identifier;
            _runnable = null;
            _callable = callable;
            _creationTime= System.currentTimeMillis();
            // The priority argument is the position, normally taken from nextPosition.
            _position = priority;
            _completionHandler = completionHandler;
        }

        public DependantTask(int priority, Runnable runnable, ITaskExecutionCompleteHandler completionHandler, T result, D identifier, D... dependancies) {
            super(runnable, result);
            _dependancies =  Collections.unmodifiableList(Arrays.asList(dependancies));
            _identifier = identifier;
            _runnable = runnable;
            _callable=null;
            _creationTime= System.currentTimeMillis();
            _position = priority;
            _completionHandler = completionHandler;

        }

        public DependantTask(int priority, Runnable runnable, ITaskExecutionCompleteHandler completionHandler, T result, D identifier, List<D> dependancies) {
            super(runnable, result);
            // The caller's list is wrapped, not copied, so later changes to it show through this
            // view.
            _dependancies =  Collections.unmodifiableList(dependancies);
            _identifier = identifier;
            _runnable = runnable;
            _callable=null;
            _creationTime= System.currentTimeMillis();
            _position = priority;
            _completionHandler = completionHandler;
        }

        public Runnable Runnable()
        {
            return _runnable;
        }

        public Callable<T> Callable()
        {
            return _callable;
        }



        @Override
        public int priority() {
            return _position;
        }

        @Override
        public int unEqualizer() {
            // Milliseconds since creation, measured again at every comparison, so a task's value
            // keeps rising. On a tie, PriorityComparer puts the older task first. Each call also
            // writes a log line.
            int unequalizer= (int)(System.currentTimeMillis()-_creationTime);

            CnCLogger.Log.dev("CnCThreadPoolExecutor.DependantTask unEqualizer of " + (_runnable instanceof INamedRunnable ? ((INamedRunnable)_runnable).Name() : String.valueOf(_runnable != null ? _runnable : _callable)) + " = " + unequalizer);

            return unequalizer;
        }

        @Override
        public int compareTo(IPrioritizedRunnable<DependantTask> another) {
            return CnCPrioritizedExecutor.PriorityComparer.compare(this, another);
        }

        @Override
        public int compare(IPrioritizedRunnable<DependantTask> lhs, IPrioritizedRunnable<DependantTask> rhs) {
            return CnCPrioritizedExecutor.PriorityComparer.compare(lhs,rhs);
        }

        protected <E,R> void complete(R result,E error)    {
            CnCLogger.Log.dev("+complete");
            // The result argument is not used. The handler receives the wrapped Runnable, or the
            // Callable when there is none, together with the error.
            invokeHandler(_completionHandler,_runnable!=null?_runnable:_callable,error);

        }

        <C extends ITaskExecutionCompleteHandler,R,E> void invokeHandler(C obj, R result,E error)
        {
            CnCLogger.Log.dev("+do callback T,R");
            // A null handler skips the callback; the handler may be null for callables and plain
            // runnables.
            if (obj!=null)
                obj.onCompleted(result, error);
        }

        @Override
        public List<D> TaskDependancies() {
            return _dependancies;
        }

        @Override
        public D TaskIdentifier() {
            return  _identifier;
        }

    }

    /**
     * The task argument is the wrapped Runnable or Callable, not the DependantTask.
     */
    public static interface ITaskExecutionCompleteHandler
    {
        <T,E> void onCompleted(T task,E taskError);
    }

    /**
     * The parent constructor also sets a one-minute keep-alive and lets core threads time out.
     */
    public <D,IMPL> CnCDependancyExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf, BlockingQueue<? extends DependantRunnable<D,IMPL>> workQueue) {
        super(corePoolSize, maximumPoolSize, tf, workQueue);
    }

    public <D,IMPL> CnCDependancyExecutor(int corePoolSize, int maximumPoolSize, ThreadFactory tf) {
        // Supplies an OrderedBlockingDeque as the work queue.
        this(corePoolSize,maximumPoolSize,tf,new  OrderedBlockingDeque<DependantRunnable<D,IMPL>>());
    }


    @Override
    public void execute(Runnable command) {
        // When the hook refuses a task, the parent's default RetryRejectedHandler sleeps 500 ms on
        // the calling thread and calls execute again. The hook is therefore asked again, until it
        // allows the task or the pool shuts down, at which point the task is dropped.
        if (hook != null && !hook.allowExecution(command)) {
            CnCLogger.Log.dev("CnCThreadPoolExecutor" +
                    ".Dependancy Execution rejected for  " + command.toString());
            this.getRejectedExecutionHandler().rejectedExecution(command, this);
        }
        else
            super.execute(command);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        // A Callable that also implements IDependancyRunnable keeps its identifier and
        // dependencies. Any other Callable gets identifier -1 and no dependencies. No completion
        // handler is attached in either case.
        if (callable instanceof IDependancyRunnable)
          return new DependantTask<>(nextPosition(),callable,null,((IDependancyRunnable)callable).TaskIdentifier(), ((IDependancyRunnable)callable).TaskDependancies().toArray());
        else
        return new DependantTask<>(nextPosition(),callable,null,-1, new Integer[0]);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // Only a DependantRunnable passes on its completion handler. Any other Runnable gets
        // identifier -1, no dependencies and no handler.
        if (runnable instanceof DependantRunnable)
            return new DependantTask<>(nextPosition(),runnable, ((DependantRunnable)runnable)._completionHandler, value, ((IDependancyRunnable)runnable).TaskIdentifier(), ((IDependancyRunnable)runnable).TaskDependancies());
        else
            return new DependantTask<>(nextPosition(),runnable,null,value,-1, new Integer[0]);
    }

    @Override
    public <T> RunnableFuture<T> createReplacementTask(FutureTask<T> forFuture, Runnable withRunnable) {

        // A replacement keeps the original position, identifier and dependencies, but drops the
        // completion handler and result, and gets a fresh creation time; withRunnable is ignored
        // in this case.
        if (forFuture instanceof DependantTask)
        {
            DependantTask fut = (DependantTask) forFuture;
            // A task built from a Callable is rebuilt from that same Callable.
            if (fut._runnable == null)
                return new DependantTask(fut._position, fut._callable, null, fut._identifier, fut._dependancies.toArray());
            return new DependantTask(
                                fut._position,//keep the same place in line
                                fut._runnable,
                                null, //no completion handler
                                null, //no result
                                fut._identifier,
                                fut._dependancies
                                );

        }
        // For any other future, withRunnable is wrapped as a new task with a fresh position from
        // nextPosition.
        return newTaskFor(withRunnable, null);
    }
}

package com.briridor.virtuososdk.internal.interfaces.concurrent;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An implementation of ReentrantLock which provides a means of creating <code>AwaitableCondition</code>s which allow you to attach
 * a <code>Predicate</code> which you can use to manage waiting behavior.
 */
public class CnCReentrantLock extends ReentrantLock
{



    /**
     * A filter on objects signalled to wake up a condition.
     * @param <T> the type of the object checked
     */
    public static interface Predicate<T>
    {
        boolean complete(T model);
    }

    /**
     * A Condition whose waiting can be bounded by a <code>Predicate</code>.
     * @param <T> the type of the object passed to the predicate
     */
    public static interface AwaitableCondition<T> extends AwaitableConditionSignaller, PredicateCompletionFactory, Condition
    {
        /**
         * Makes the calling thread wait on this Condition, and continues to wait until a <code>Signal</code> is received
         * and the attached <code>Predicate</code> returns true.
         *
         */
        void awaitUntil(T obj) throws InterruptedException;

        void awaitUntil(Predicate predicate,T obj) throws InterruptedException;

        void signalAwaitableConditon();
        void signal(PredicateFinalizer finalizer);
    }

    public static interface AwaitableConditionSignaller
    {
        void signalAwaitableConditon();

    }
    /**
     * Supplies no finalizer, so conditions made by newCondition(predicate) signal without
     * finalizing anything.
     */
    private static final PredicateCompletionFactory defaultFactory = new PredicateCompletionFactory() {
        @Override
        public PredicateFinalizer predicateFinalizer() {
            return null;
        }
    };

    public static interface PredicateCompletionFactory
    {

        PredicateFinalizer predicateFinalizer();

    }

    public static interface PredicateFinalizer
    {
        void finalizePredicate();
    }

    /**
     * Wraps a real Condition of this lock. As with any Condition, the lock must be held to await
     * or signal.
     */
    private class PredicateAwaitableCondition<T>  implements AwaitableCondition<T>
    {
        private final Condition condition;
        private final Predicate<T> predicate;
        private final PredicateFinalizer finalizer;


        PredicateAwaitableCondition(Condition condition, Predicate predicate, PredicateFinalizer finalizer) {
            this.condition = condition;
            this.predicate = predicate;
            this.finalizer=finalizer;
        }

        @Override
        public void awaitUntil(T obj) throws InterruptedException {
            awaitUntil(predicate,obj);
        }

        @Override
        public void awaitUntil(Predicate predicate,T obj) throws InterruptedException {
            while (predicate != null && !predicate.complete(obj))
            {
                CnCLogger.Log.dev("Awaiting on predicate");
                condition.await();
            }
            if (predicate==null) {
                CnCLogger.Log.dev("Awaiting on unknown predicate");
                condition.await();
            }
            else
            {
                CnCLogger.Log.dev("predicate released");
            }
        }


        @Override
        public void await() throws InterruptedException {
            // Uses the stored predicate, checked against a null model.
            awaitUntil(predicate,null);

        }

        /**
         * The timed and uninterruptible variants pass straight through and never consult the
         * predicate.
         */
        @Override
        public void awaitUninterruptibly() {
            condition.awaitUninterruptibly();
        }

        @Override
        public long awaitNanos(long nanosTimeout) throws InterruptedException {
            return condition.awaitNanos(nanosTimeout);
        }

        @Override
        public boolean await(long time, TimeUnit unit) throws InterruptedException {
            return condition.await(time, unit);
        }

        @Override
        public boolean awaitUntil(Date deadline) throws InterruptedException {
            return condition.awaitUntil(deadline);

        }

        @Override
        public void signalAwaitableConditon() {
          // Runs the finalizer given at creation before waking a waiter, so the waiter re-checks
          // its predicate after that change.
          signal(finalizer);
        }

        @Override
        public void signal(PredicateFinalizer finalizer)
        {
            if (finalizer!=null) {
                CnCLogger.Log.dev("finalizing predicate");
                finalizer.finalizePredicate();
            }
            else
            {
                CnCLogger.Log.dev("no predicate to finalize");
            }
            // Wakes only one waiter; use signalAll() to wake them all.
            this.signal();
        }

        @Override
        public void signal() {
            condition.signal();
        }

        @Override
        public void signalAll() {
            condition.signalAll();
        }

        /**
         * The condition supplies no finalizer of its own; the one it uses is held in finalizer.
         */
        @Override
        public PredicateFinalizer predicateFinalizer() {
            return null;
        }
    }

    /**
     * Creates an AwaitableCondition with the given predicate
     * @param predicate the predicate which ends the waiting
     * @param finalizer called when the condition is signalled
     * @return the new AwaitableCondition
     */
    public AwaitableCondition newCondition(Predicate predicate,PredicateFinalizer finalizer)
    {
        return new PredicateAwaitableCondition(super.newCondition(), predicate,finalizer);
    }

    public AwaitableCondition newCondition(Predicate predicate,PredicateCompletionFactory factoryMethod)
    {
        // The factory is asked once, at creation time.
        return newCondition(predicate,factoryMethod.predicateFinalizer());
    }


    public AwaitableCondition newCondition(Predicate predicate)
    {
        return newCondition(predicate,defaultFactory);
    }

    /**
     * Creates an <code>AwaitableCondition</code> without a <code>Predicate</code>.
     *
     * @return an AwaitableCondition.
     */
    public AwaitableCondition newAwaitableCondition()
    {
        return  newCondition(null);
    }

    @Override
    public Condition newCondition() {
        // Plain conditions are also PredicateAwaitableCondition. Without a predicate, await()
        // returns after one wakeup.
        return  newCondition(null);
    }

    public CnCReentrantLock() {
    }

    public CnCReentrantLock(boolean fair) {
        super(fair);
    }

}

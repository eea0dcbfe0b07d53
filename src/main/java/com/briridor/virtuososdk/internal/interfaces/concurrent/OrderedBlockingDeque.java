package com.briridor.virtuososdk.internal.interfaces.concurrent;

import android.util.Pair;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * Implements a linked-list backed priority-based queue that orders elements
 * by using each inserted element as the comparator for its own insertion.
 * <p>This class implements the <tt>BlockingDeque</tt> interface. A <tt>Deque</tt>
 * is a linear collection of elements that supports element insertion and
 * removal at both ends.
 * <p>Optionally bounded.
 * <p>Multiple threads can operate concurrently on this collection.
 * <p>Null objects are not allowed as elements.
 *
 * @param <T> The type of objects this list holds.
 */
public class OrderedBlockingDeque<T extends Comparator<? super T> & Comparable<? super T> & Runnable>
    extends AbstractQueue<T>
    implements Serializable, BlockingDeque<T>, BlockingQueue<T> {

    /**
     * The version id of this object. This is used as the serialVersionUID when one of these objects
     * is written to a stream. Making this a final static enables compatibility between serialized instances.
     */
    private static final long serialVersionUID = -327911658671998398L;

    /*
     * There are no atomic ordering method on LinkedList.
     * These operations must be performed with locks!
     */
    private final LinkedList<T> items;
    /**
     * Fixed maximum number of queued elements. Integer.MAX_VALUE means effectively unbounded.
     */
    final int capacity;
    private final CnCReentrantLock lock = new CnCReentrantLock();

    /** Used for blocking on remove. */
    private final Condition notEmpty = this.lock.newCondition();

    /** Used to block on put when at capacity. */
    private final Condition notFull = this.lock.newCondition();

    public OrderedBlockingDeque() {
        // Integer.MAX_VALUE stands for an unbounded queue.
        this(Integer.MAX_VALUE);
    }

    public OrderedBlockingDeque(int capacity) {
        // Zero or negative capacity is rejected because nothing could ever be inserted.
        if (capacity <=0 )
            throw new IllegalArgumentException();
        this.capacity = capacity;
        items = new LinkedList<T>();
    }

    public OrderedBlockingDeque(Collection<? extends T> c) {
        this(Integer.MAX_VALUE);
        // Elements are inserted one at a time in sorted order, so the source order does not
        // matter. A null element throws NullPointerException partway through.
        for (T item : c)
            add(item);
    }

    private boolean insertSorted(T _new) {
        // Returns false when full instead of waiting. Callers decide whether to fail, block or
        // time out.
        if (items.size() >= capacity)
            return false;
        // find index to insert:
        int index = Collections.binarySearch(items, _new, _new);
        // A miss returns -(insertionPoint) - 1, so -3 becomes slot 2. On a hit the new element
        // goes before the matching one, but with several equal elements, which of them is matched
        // is not fixed.
        index = index < 0 ? -(index + 1) : index;
        items.add(index, _new);
        // A single signal is enough because each insert adds exactly one element, which can
        // satisfy only one waiting taker.
        notEmpty.signal();
        // if verbose log the queue:
        if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.VERBOSE)) {
            printQueue();
        }
        return true;
    }

    private T pollFirstLocked() {
        final T e = items.pollFirst();
        if (e != null) {
            // An element was removed, so one blocked putter can go ahead.
            notFull.signal();
            CnCLogger.Log.dev("CnCThreadPoolExecutor.QUEUE took first from queue: " + e.toString());
        }
        return e;
    }

    private T pollLastLocked() {
        // Returns null on an empty queue without waiting, and frees a slot only if something was
        // removed.
        final T e = items.pollLast();
        if (e != null)
            notFull.signal();
        return e;
    }

    /**
     * Replaces the first queued element for which the filter returns a non-null replacement.
     *
     * @param _new              Must be non-null.
     * @param replace           The filter that returns the replacement for a queued value, or null to leave it.
     * @return                  true if an object was replaced, otherwise false.
     */
    @SuppressWarnings("SameParameterValue")
    public boolean replace(final T _new,
                           final Filter<Runnable /*OUT*/, Runnable/*IN*/> replace) {
        if (_new == null)
            throw new NullPointerException();
        lock.lock();
        try {
            // loop over queue and sync with the first appropriate predicate:
            final ListIterator<T> iter = items.listIterator();
            while (iter.hasNext()) {
                // The filter runs while the lock is held, so it must not block or call back into
                // this queue from another thread.
                Runnable exec = replace.apply(iter.next());
                if (exec != null) {
                    // The replacement takes over the slot of the element it replaces, and the list
                    // is not re-sorted. It must belong to T or later reads will fail with a
                    // ClassCastException.
                    iter.set((T)exec);
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides a thread safe atomic option to remove elements after finding an element
     * permitted as replacement.
     * <p>
     * This method will first iterate over the set looking for the first element permitted as
     * replacement, and if found, continue removing the following elements approved for removal.
     *
     * @param _new                  Must be non-null.
     * @param replacementPermitted  A function taking a queued runnable and returning true if permitted as replacement, otherwise false.
     * @param removalCondition      A function taking a proposed runnable for removal, and the replacement. Returns true if removal approved.
     * @return                      The first queued runnable permitted as replacement, or null if none.
     */
    public Runnable replaceThenRemove(T _new,
                                         Filter<Boolean, Runnable> replacementPermitted,
                                         Filter<Boolean /* OUT */, Pair<Runnable /*IN*/, Runnable/*IN*/>> removalCondition) {
        if (_new == null)
            throw new NullPointerException();
        T replaced = null;
        boolean notify = false;
        lock.lock();
        try {
            // loop over queue and sync with the first appropriate predicate:
            final ListIterator<T> iter = items.listIterator();
            int index = 0;
            while (iter.hasNext()) {
                // Elements before the first permitted one are never removed. The permitted element
                // stays queued and is returned. Only elements after it can be removed, and each is
                // checked against it.
                T exec = iter.next();
                if (replaced != null) {
                    if (removalCondition.apply(new Pair<Runnable, Runnable>(exec, replaced))) {
                        notify = true;
                        iter.remove();
                    }
                }
                else {
                    if (replacementPermitted.apply(exec)) {
                        replaced = exec;
                    }
                }
                ++index;
            }
            if (CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.VERBOSE)) {
                printQueue();
            }
        } finally {
            // signalAll, because several slots may have been freed at once. This runs before
            // unlock so waiters wake while the condition's lock is still held.
            if (notify)
                notFull.signalAll();
            lock.unlock();
        }
        return replaced;
    }

    private void printQueue() {
        CnCLogger.Log.dev("CnCThreadPoolExecutor.QUEUE Start print.");
        int ctr = 0;
        Iterator<T> iter= items.listIterator();
        while(iter.hasNext()){
            T e = iter.next();
            CnCLogger.Log.dev("CnCThreadPoolExecutor.QUEUE ThreadId(" + Thread.currentThread().getId() + ") Item at index [" + ctr + "] : " + e.toString());
            ctr++;
        }
        CnCLogger.Log.dev("CnCThreadPoolExecutor.QUEUE End print.");
    }

    @Override
    public void addFirst(T _new) {
        if (!offerFirst(_new))
            throw new IllegalStateException("Deque full");
    }

    @Override
    public void addLast(T _new) {
        if (!offerLast(_new))
            throw new IllegalStateException("Deque full");
    }

    @Override
    public boolean offerFirst(T _new) {
        if (_new == null) throw new NullPointerException();
        lock.lock();
        try {
            return insertSorted(_new);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offerLast(T _new) {
        if (_new == null) throw new NullPointerException();
        lock.lock();
        try {
            return insertSorted(_new);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void putFirst(T _new) throws InterruptedException {
        if (_new == null) throw new NullPointerException();
        lock.lock();
        try {
            while (!insertSorted(_new)) {
                notFull.await();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void putLast(T _new) throws InterruptedException {
        if (_new == null) throw new NullPointerException();
        lock.lock();
        try {
            while (!insertSorted(_new)) {
                notFull.await();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offerFirst(T _new, long timeout, TimeUnit unit) throws InterruptedException {
        if (_new == null) throw new NullPointerException();
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (!insertSorted(_new)) {
                // The insert is tried before the time check, so a zero or negative timeout still
                // makes one attempt. awaitNanos returns the time left, and the loop rechecks after
                // early or spurious wakeups.
                if (nanos <= 0)
                    return false;
                nanos = notFull.awaitNanos(nanos);
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offerLast(T _new, long timeout, TimeUnit unit) throws InterruptedException {
        if (_new == null) throw new NullPointerException();
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (!insertSorted(_new)) {
                // Same timing rules as offerFirst with a timeout.
                if (nanos <= 0)
                    return false;
                nanos = notFull.awaitNanos(nanos);
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T removeFirst() {
        final T x = pollFirst();
        if (x == null)
            throw new NoSuchElementException();
        return x;
    }

    @Override
    public T removeLast() {
        final T x = pollLast();
        if (x == null)
            throw new NoSuchElementException();
        return x;

    }

    @Override
    public T pollFirst() {
        lock.lock();
        try {
           return pollFirstLocked();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T pollLast() {
        lock.lock();
        try {
            return pollLastLocked();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T takeFirst() throws InterruptedException {
        // Taking the lock does not respond to interrupts, but the wait does and throws
        // InterruptedException.
        lock.lock();
        try {
            T x;
            // Loops because waking up does not guarantee an element: another taker may have got it
            // first.
            while ((x = pollFirstLocked()) == null)
                notEmpty.await();
            return x;
        }
        finally {
            lock.unlock();
        }

    }

    @Override
    public T takeLast() throws InterruptedException {
        lock.lock();
        try {
            T x;
            while ( (x = pollLastLocked()) == null)
                notEmpty.await();
            return x;
        } finally {
            lock.unlock();
        }

    }

    @Override
    public T pollFirst(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            for (;;) {
                T e = pollFirstLocked();
                if (e != null)
                    return e;
                // The queue is polled before the time check, so a zero timeout acts like a plain
                // pollFirst.
                if (nanos <= 0)
                    return null;
                nanos = notEmpty.awaitNanos(nanos);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T pollLast(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            for (;;) {
                T e = pollLastLocked();
                if (e != null)
                    return e;
                if (nanos <= 0)
                    return null;
                nanos = notEmpty.awaitNanos(nanos);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T getFirst() {
        final T x = peekFirst();
        if (x == null)
            throw new NoSuchElementException();
        return x;
    }

    @Override
    public T getLast() {
        final T x = peekLast();
        if (x == null)
            throw new NoSuchElementException();
        return x;
    }

    @Override
    public T peekFirst() {
        lock.lock();
        try {
            // An empty queue gives null, which getFirst turns into NoSuchElementException.
            return items.size() == 0 ? null : items.peekFirst();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T peekLast() {
        lock.lock();
        try {
            return items.size() == 0 ? null : items.peekLast();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean removeFirstOccurrence(Object o) {
        // Null is never stored, so a null argument cannot match. Matching uses equals, not the
        // ordering.
        if (o == null) return false;
        lock.lock();
        try {
            Iterator<T> iter= items.iterator();
            while(iter.hasNext()){
                if (o.equals(iter.next())) {
                    iter.remove();
                    notFull.signal();
                    return true;
                }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    @Override
    public boolean removeLastOccurrence(Object o) {
        if (o == null) return false;
        lock.lock();
        try {
            Iterator<T> iter= items.descendingIterator();
            while(iter.hasNext()){
                if (o.equals(iter.next())) {
                    iter.remove();
                    notFull.signal();
                    return true;
                }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Applies the function to the set of items in the queue and return the result. This is invoked
     * within the lock of the queue's mutex for atomicity. Consequently, try not to do any
     * time-costly operations within the function.
     *
     * @param fn    The function to apply. If null, null is returned.
     * @param <TResult> The return type of the function to apply.
     * @return      Returns the result of the function apply.
     */
    public <TResult> TResult search(Filter<TResult, Iterator<T>> fn) {
        if (fn == null)
            return null;
        lock.lock();
        try {
            // The iterator is live over the backing list and is valid only while fn runs. Keeping
            // it after this returns means using it without the lock.
            return fn.apply(items.iterator());
        }
        finally {
            lock.unlock();
        }
    }

    // BlockingQueue/Deque methods as they have common method signatures.

    @Override
    public boolean add(T _new) {
        // Throws IllegalStateException when full instead of returning false.
        addLast(_new);
        return true;
    }

    @Override
    public boolean offer(T _new) {
        return offerLast(_new);
    }

    @Override
    public void put(T _new) throws InterruptedException {
        putLast(_new);
    }

    @Override
    public boolean offer(T _new, long timeout, TimeUnit unit) throws InterruptedException {
        return offerLast(_new, timeout, unit);
    }

    @Override
    public T remove() {
        return removeFirst();
    }

    @Override
    public T poll() {
        return pollFirst();
    }

    @Override
    public T take() throws InterruptedException {
        return takeFirst();
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        return pollFirst(timeout, unit);
    }

    @Override
    public T element() {
        return getFirst();
    }

    @Override
    public T peek() {
        return peekFirst();
    }

    @Override
    public int remainingCapacity() {
        lock.lock();
        try {
            // With the default capacity this is close to Integer.MAX_VALUE minus the current size.
            return capacity - items.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int drainTo(Collection<? super T> c) {
        return drainToConditonally(c, null);
    }

    public int drainToConditonally(Collection<? super T> c, Filter<Boolean,T> fn) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        lock.lock();
        try {
            int n = 0;
            final Iterator<T> iter= items.iterator();
            while( iter.hasNext()) {
                T e = iter.next();
                // A null filter drains everything. Drained elements are added to c in queue order.
                if (fn == null || fn.apply(e)) {
                    c.add(e);
                    iter.remove();
                    n++;
                }
            }
            // Wakes all blocked putters, even when nothing was drained.
            notFull.signalAll();
            return n;
        } finally {
            lock.unlock();
        }
    }
    @Override
    public int drainTo(Collection<? super T> c, int maxElements) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        lock.lock();
        try {
            int n = 0;
            final Iterator<T> iter= items.iterator();
            // A maxElements of zero or less drains nothing.
            while( n < maxElements && iter.hasNext()) {
                c.add(iter.next());
                iter.remove();
                n++;
            }
            notFull.signalAll();
            return n;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void push(T e) {
        addFirst(e);
    }

    @Override
    public T pop() {
        return removeFirst();
    }

    @Override
    public boolean remove(Object o) {
        return removeFirstOccurrence(o);
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return items.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean contains(Object o) {
        if (o == null) return false;
        lock.lock();
        try {
            return items.contains(o);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Object[] toArray() {
        lock.lock();
        try {
            return items.toArray();
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("SuspiciousToArrayCall")
    @Override
    public <T> T[] toArray(T[] a) {
        lock.lock();
        try {
            return items.toArray(a);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        lock.lock();
        try {
            // AbstractCollection.toString iterates the list. Holding the lock keeps the list from
            // changing mid-print.
            return super.toString();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            items.clear();
            // Every slot is free now, so all blocked putters are woken.
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Iterator<T> iterator() {
        return snapshotIterator(false);
    }

    @Override
    public Iterator<T> descendingIterator() {
        return snapshotIterator(true);
    }

    private Iterator<T> snapshotIterator(boolean descending) {
        final Iterator<T> it;
        lock.lock();
        try {
            final LinkedList<T> copy = new LinkedList<T>(items);
            it = descending ? copy.descendingIterator() : copy.iterator();
        } finally {
            lock.unlock();
        }
        return new Iterator<T>() {
            private T last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                last = it.next();
                return last;
            }

            @Override
            public void remove() {
                if (last == null)
                    throw new IllegalStateException();
                removeFirstOccurrence(last);
                last = null;
            }
        };
    }
}

package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * <p>
 * PriorityDeque
 * </p>
 * This is implementation uses a min-max heap tree.  A min-max tree is a priority based tree structure whereby each
 * even depth level contains a smaller element and greater depth elements such that the root item contains the minimum 
 * value item.  Each odd level of the tree contains elements that are higher value than the grandchildren and greatgrandchildren. 
 * At an odd level but not the root level there may be elements that are both greater or less than parent and grandparent, 
 * etc.
 * <p>
 * There is necessary overhead in comparable object(s) to be compared which do not necessarily need position information. 
 * This implementation will access items added to a priority deque by their position in the heap.
 * This search will be O(n).  For that reason, items inserted to the deque must implement an additional hashCode() and equals method for object comparison.    
 * <p>
 * @param <E>  PriorityDeque type
 * 
 */
public class PriorityDeque<E> extends AbstractQueue<E> implements Serializable, Deque<E> {

	/**
	 * Serial version id
	 */
	private static final long serialVersionUID = -5410497035045299533L;

	/**
	 * Largest array size the deque will try to allocate
	 */
	private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

	/**
	 * Level patterns for min-max tree. MIN -> even numbered level with a min value root of the level
	 * MAX -> odd numbered level with a max value root of the level
	 */
	private enum HeapLevel {
		MIN, MAX
	}

	/**
	 * The current size of the deque
	 */
	private int size = 0;

	/**
	 * This is a flag to reflect modifications. This is used for iterators.
	 */
	private transient int modCount = 0;

	/**
	 * Array of items
	 */
	private transient Object[] elements = new Object[11];

	/**
	 * Optional comparator
	 */
	private final Comparator<? super E> comparator;


	public PriorityDeque() {
		this(11, null);
	}

	public PriorityDeque(int initialCapacity) {

		this(initialCapacity, null);

	}

	public PriorityDeque(int initialCapacity, final Comparator<? super E> comparator) {
		// A capacity of zero or less falls back to the default of 11.
		this.elements = new Object[initialCapacity <= 0 ? 11 : initialCapacity];
		this.comparator = comparator;
	}

	@SuppressWarnings("unchecked")
	public PriorityDeque(final Collection<? extends E> c) {
		// The SortedSet check comes first, so a sorted set's comparator is adopted before its
		// elements are inserted in its order.
		if (c instanceof SortedSet) {
			SortedSet<? extends E> sC = (SortedSet<? extends E>) c;
			this.comparator = (Comparator<? super E>) sC.comparator();
			this.addAll(sC);
		} else if (c instanceof PriorityDeque<?>) {
			PriorityDeque<? extends E> mmH = (PriorityDeque<? extends E>) c;
			this.comparator = (Comparator<? super E>) mmH.comparator();

			initFrom(mmH);
		} else {
			this.comparator = null;
			this.addAll(c);
		}
	}
	
	/**
	 * Build PriorityDeque from another one if generic types are the same.
	 * Use from constructor only.
	 */
	private void initFrom(final PriorityDeque<? extends E> c) {
		// The backing array is copied as-is only for this exact class, whose heap layout is known
		// to match. Subclasses are re-inserted one by one through addAll.
		if (c.getClass() == PriorityDeque.class) {
			this.elements = c.toArray();
			this.size = c.size();
		} else {
			this.addAll(c);
		}
	}

	@SuppressWarnings("unchecked")
	public PriorityDeque(final PriorityDeque<? extends E> c) {
		this.comparator = (Comparator<? super E>) c.comparator();
		initFrom(c);
	}

	@SuppressWarnings("unchecked")
	public PriorityDeque(final SortedSet<? extends E> c) {
		this.comparator = (Comparator<? super E>) c.comparator();
		this.addAll(c);
	}

	// *****************************************
	// * Required Deque methods
	// *****************************************

	/* (non-Javadoc)
	 * @see java.util.Deque#addFirst(java.lang.Object)
	 */
	@Override
	public void addFirst(E e) {
		// Placement depends only on priority, so adding at either end is the same as add.
		this.add(e);
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#addLast(java.lang.Object)
	 */
	@Override
	public void addLast(E e) {
		this.add(e);
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#offerFirst(java.lang.Object)
	 */
	@Override
	public boolean offerFirst(E e) {
		return this.offer(e);
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#offerLast(java.lang.Object)
	 */
	@Override
	public boolean offerLast(E e) {
		return this.offer(e);
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#remove()
	 */
	@Override
	public E remove() {
		E element = this.poll();
		if (element != null) {
			return element;
		} else {
			throw new NoSuchElementException();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#removeFirst()
	 */
	@Override
	public E removeFirst() {
		E element = this.pollFirst();

		if (element != null) {
			return element;
		} else {
			throw new NoSuchElementException();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#removeLast()
	 */
	@Override
	public E removeLast() {
		E element = this.pollLast();

		if (element != null) {
			return element;
		} else {
			throw new NoSuchElementException();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#pollFirst()
	 */
	@Override
	public E pollFirst() {
		if (size == 0) {
			return null;
		}
		modCount++;
		return removeAt(0);
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#pollLast()
	 */
	@Override
	public E pollLast() {
		if (size == 0) {
			return null;
		}
		modCount++;
		// The largest element sits on one of the root's children, because depth 1 is a MAX level.
		// With a single element the root has no children and maxChildIndex returns -1, so the root
		// itself is taken as both first and last.
		int position = maxChildIndex(elements, size, 0, comparator);
		position = position > 0 ? position : 0;
		return removeAt(position);
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#getFirst()
	 */
	@Override
	public E getFirst() {
		E element = this.peekFirst();

		if (element != null) {
			return element;
		} else {
			throw new NoSuchElementException();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#getLast()
	 */
	@Override
	public E getLast() {
		E element = this.peekLast();

		if (element != null) {
			return element;
		} else {
			throw new NoSuchElementException();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#peekFirst()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E peekFirst() {
		if (size > 0) {
			return (E) elements[0];
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#peekLast()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public E peekLast() {
		E res = null;
		if (size > 0) {
			// Same rule as pollLast: the maximum is the larger child of the root, or the root
			// itself when size is 1.
			int position = maxChildIndex(elements, size, 0, comparator);
			position = position > 0 ? position : 0;
			res = (E) elements[position];
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#removeFirstOccurrence(java.lang.Object)
	 */
	@Override
	public boolean removeFirstOccurrence(Object o) {
		int position = -1;
		for (int i = 0; i < size; i++) {
			// "First" means the lowest array index, not the smallest priority. Matching uses the
			// stored element's equals, with a linear scan.
			if (elements[i].equals(o)) {
				position = i;
				break;
			}
		}
		if (position >= 0) {
			modCount++;
			removeAt(position);
			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#removeLastOccurrence(java.lang.Object)
	 */
	@Override
	public boolean removeLastOccurrence(Object o) {
		int position = -1;
		// Scans from the highest array index down. Which element is found depends on heap layout,
		// not priority order.
		for (int i = size - 1; i >= 0; i--) {
			if (elements[i].equals(o)) {
				position = i;
				break;
			}
		}
		if (position >= 0) {
			modCount++;
			removeAt(position);
			return true;
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#offer(java.lang.Object)
	 */
	@Override
	public boolean offer(E e) {
		// Nulls are rejected because a null slot is how the heap marks a missing child.
		modCount++;
		if (e == null) {
			throw new NullPointerException();
		} else {
			int i = size;
			if (i >= elements.length)
				grow(i + 1);
			size = i + 1;
			// The first element becomes the root and needs no ordering.
			if (i == 0) {
				elements[0] = e;
			} else {
				elements[i] = e;
				if (comparator == null) {
					fixNode(elements, size, i);
				} else {
					fixNode(elements, size, i, comparator);
				}
			}
			return true;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#poll()
	 */
	@Override
	public E poll() {
		return this.pollFirst();
	}

	/* (non-Javadoc)
	 * @see java.util.Deque#peek()
	 */
	@Override
	public E peek() {
		return this.peekFirst();
	}

	/**
	 * Not supported
	 */
	@Override
	public void push(E e) {
		// Stack operations are refused because elements come out by priority, not by insertion
		// order.
		throw new UnsupportedOperationException("Cannot use a priority deque as a stack");
	}

	/**
	 * Not supported
	 */
	@Override
	public E pop() {
		throw new UnsupportedOperationException("Cannot use a priority deque as a stack");
	}

	/**
	 * Linear scan over the first i slots by equals. A null o never matches.
	 */
	private static int indexOf(Object o, Object[] objs, int i) {
		if (o != null) {
			for (int j = 0; j < i; j++) {
				if (o.equals(objs[j])) {
					return j;
				}
			}
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object o) {
		int position = indexOf(o, elements, size);

		if (position == -1) {
			return false;
		}

		modCount++;
		removeAt(position);

		return true;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object o) {
		return indexOf(o, elements, size) != -1;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#toArray()
	 */
	@Override
	public Object[] toArray() {
		return Arrays.copyOf(elements, size);
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#toArray(java.lang.Object[])
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] a) {
		if (a.length < size) {
			return (T[]) Arrays.copyOf(this.elements, size, a.getClass());
		} else {
			// When the caller's array is larger, a null is written right after the last element,
			// following the Collection contract.
			System.arraycopy(this.elements, 0, a, 0, size);
			if (a.length > size)
				a[size] = null;
			return a;
		}
	}

	/**
	 * Does an array removal but if the element replacing has the same reference as the removed object,
	 * a true is returned if this is to allow iterator cursors to adjust properly.
	 */
	private boolean removeAtForIterator(int index, boolean isReverse) {
		if (!isReverse) {
			// Only the ascending branch bumps modCount here. When the former last element is moved
			// into the removed slot, true is returned so the iterator steps its cursor back and
			// still visits that element.
			if (index < size - 1) {
				Object s = elements[size - 1];
				modCount++;
				removeAt(index);
				// this is not as fast for removing stuff but does speed up iterator traversal
				if (s == elements[index]) {
					// if what was at the last postion is at this position, we want the 'last'
					// cursor to adjust to be pointing at the same element because we have replaced
					// the item.
					return true;
				}
			} else {
				modCount++;
				removeAt(index);
			}
		} else {
			if (index >= 0) {
				removeAt(index);
			}
		}
		return false;
	}

	// *****************************************
	// * Iterators
	// *****************************************
	
	@Override
	public Iterator<E> descendingIterator() {
		return new DequeIterator(true);
	}

	@Override
	public Iterator<E> iterator() {
		return new DequeIterator(false);
	}

	/**
	 * Internal iterator for the dequeue
	 */
	private final class DequeIterator implements Iterator<E> {

		private boolean descending = false;
		private int cursor = 0;
		private int lastReturned = -1;
		private int expectedModCount = modCount;

		/**
		 * Constructor
		 * 
		 * @param descending flag for ascending or descending iteration
		 */
		private DequeIterator(boolean descending) {
			this.descending = descending;
			if (descending) {
				// Descending iteration starts at the last used array slot.
				cursor = size - 1;
			}
		}

		@Override
		public boolean hasNext() {
			return (!descending && (cursor < size)) || (descending && (cursor >= 0));
		}

		@Override
		@SuppressWarnings("unchecked")
		public E next() {
			if (expectedModCount != modCount) {
				throw new ConcurrentModificationException();
			}

			// Iteration walks the backing array in heap layout, not in priority order. Descending
			// only reverses the array walk.
			if (!descending) {
				return nextAscending();
			} else if (descending) {
				return nextDescending();
			} 
			throw new NoSuchElementException();
			
		}

		@Override
		public void remove() {
			if (expectedModCount != modCount) {
				throw new ConcurrentModificationException();
			}
			if (lastReturned != -1) {
				// expectedModCount is resynced after the removal, so the iterator's own removal
				// does not cause a ConcurrentModificationException on the next call.
				boolean adjustCursor = removeAtForIterator(lastReturned, descending);

				lastReturned = -1;
				if (adjustCursor)
					cursor--;

				expectedModCount = modCount;
			} else {
				throw new IllegalStateException();
			}
			
		}
		
		/**
		 * Bring the iterator to the next ascending cursor position
		 * @return
		 */
		@SuppressWarnings("unchecked")
		private E nextAscending() {
			if (cursor < size) {
				E e = (E) elements[cursor];
				lastReturned = cursor;
				cursor = cursor + 1;
				return e;
			}
			throw new NoSuchElementException();
		}
		
		/**
		 * Bring the iterator to the next descending cursor position
		 * @return
		 */
		@SuppressWarnings("unchecked")
		private E nextDescending() {
			if (cursor >= 0) {
				E e = (E) elements[cursor];
				lastReturned = cursor;
				cursor = cursor - 1;
				return e;
			}
			throw new NoSuchElementException();
		}
	}

	// *****************************************
	// * Internal methods
	// *****************************************

	/**
	 * The size of the deque
	 * @return int
	 */
	@Override
	public int size() {
		return size;
	}
	
	/**
	 * Increase the capacity of this deque
	 * @param minCapacity minimum capacity to expand
	 */
	private void grow(int minCapacity) {
		int oldCapacity = elements.length;
		// Double size if small; else grow by 50%
		int newCapacity = oldCapacity
				+ ((oldCapacity < 64) ? (oldCapacity + 2) : (oldCapacity >> 1));
		// overflow-conscious code
		if (newCapacity - MAX_ARRAY_SIZE > 0)
			newCapacity = hugeCapacity(minCapacity);
		elements = Arrays.copyOf(elements, newCapacity);
	}
	
	/**
	 * A helper method to determine the maximum possible size of the array.
	 * @param minCapacity
	 * @return int maximum capacity
	 */
	private static int hugeCapacity(int minCapacity) {
		// A negative minCapacity means size + 1 has wrapped past Integer.MAX_VALUE.
		if (minCapacity < 0) // overflow
			throw new OutOfMemoryError();
		return (minCapacity > MAX_ARRAY_SIZE) ? Integer.MAX_VALUE : MAX_ARRAY_SIZE;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractQueue#clear()
	 */
	@Override
	public void clear() {
		modCount++;
		// Slots are nulled to release references, and the capacity is kept.
		for (int i = 0; i < size; i++) {
			elements[i] = null;
		}
		size = 0;
	}

	/**
	 * The comparator used by this priority deque.
	 * @return may be null
	 */
	public Comparator<? super E> comparator() {
		return this.comparator;
	}

	// *****************************************
	// * Serialization
	// *****************************************
	
	/**
	 * Serializable (writeObject)
	 * @param s
	 * @throws java.io.IOException
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();

		// A capacity hint of at least 2 is written before the elements. readObject reads it and
		// ignores it.
		s.writeInt(Math.max(2, size + 1));

		for (int i = 0; i < size; i++)
			s.writeObject(elements[i]);

	}

	/**
	 * Serializable (readObject)
	 * @param s
	 * @throws java.io.IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		s.defaultReadObject();

		s.readInt();

		// size is restored by defaultReadObject, so the array is allocated at exactly size. The
		// elements are read back in the heap order they were written, so no reordering is needed.
		elements = new Object[size];

		for (int i = 0; i < size; i++)
			elements[i] = s.readObject();
	}

	// *****************************************
	// * MinMax Heap algorithms
	// *****************************************

	/**
	 * Removes an element at the supplied position
	 * 
	 * @param position position to remove at
	 * @return E element that was removed or null
	 */
	@SuppressWarnings("unchecked")
	private E removeAt(int position) {
		if (position < 0 || position >= size) {
			throw new IllegalArgumentException();
		}
		if (size > 0) {
			E e = (E) elements[position];

			// The size is reduced first, so the last element is moved into the hole and
			// trickleDown only sees the shortened heap. The emptied last slot is nulled, because
			// hasLeft and hasRight treat a null slot as no child.
			size--;
			if (size > 0) {
				elements[position] = elements[size];
				elements[size] = null;
				if (position < size) {
					// the moved element may belong above the hole, so it is bubbled up first
					if (comparator == null) {
						fixNode(elements, size, position);
					} else {
						fixNode(elements, size, position, comparator);
					}
				}
				trickleDown(elements, size, position, comparator);
			} else {
				elements[position] = null;
			}

			return e;
		}

		return null;
	}

	/*
	 * Optimized methods below don't use a comparator. This is said to be 'natural order'
	 */

	/**
	 * Similar to push up but compares ensuring a properly ordered min-max tree
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i node to compare and push up
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> void fixNode(Object[] elements, int size, int i) {
		int p = parent(i);
		// A new leaf is first compared with its parent, which lies on the opposite kind of level.
		// If it belongs on the parent's side, the two are swapped and the value climbs that side's
		// grandparent chain. Otherwise it climbs its own level's chain.
		if (HeapLevel.MIN.equals(levelOf(size, i))) {
			// compareTo(...) < 1 elsewhere in this class means "less than or equal". Ties
			// therefore move toward the min side, while > 0 here requires strictly greater.
			if (i > 0 && ((Comparable) elements[i]).compareTo(elements[p]) > 0) {
				swap(elements, size, i, p);
				pushDownMax(elements, size, p);
			} else {
				pushDownMin(elements, size, i);
			}
		} else {
			if (i > 0 && ((Comparable) elements[i]).compareTo(elements[p]) < 1) {
				swap(elements, size, i, p);
				pushDownMin(elements, size, p);
			} else {
				pushDownMax(elements, size, i);
			}
		}
	}

	/**
	 * Moves a node up through its grandparents while it is greater (max levels)
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i node to compare and move up
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> void pushDownMax(Object[] elements, int size, int i) {

		// parent(0) is -1 and parent(-1) is -1, so nodes at depth 0 or 1 get gp = -1 and the loop
		// does not run. For i = 5 the chain is 2 then 0. The node moves toward the root two levels
		// at a time, staying on levels of the same kind.
		int gp = parent(parent(i));

		while (gp >= 0 && ((Comparable) elements[i]).compareTo(elements[gp]) > 0) {
			swap(elements, size, i, gp);
			i = gp;
			gp = parent(parent(gp));
		}
	}

	/**
	 * Moves a node up through its grandparents while it is not greater (min levels)
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i node to compare and move up
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> void pushDownMin(Object[] elements, int size, int i) {

		int gp = parent(parent(i));

		while (gp >= 0 && ((Comparable) elements[i]).compareTo(elements[gp]) < 1) {
			swap(elements, size, i, gp);
			i = gp;
			gp = parent(parent(gp));
		}
	}

	/*
	 * Variants of the methods above that order by a comparator
	 */

	/**
	 * Places a newly added node using the supplied comparator
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i node to compare and push up
	 * @param comparator a comparator for ordering
	 */
	@SuppressWarnings("unchecked")
	private static <T> void fixNode(Object[] elements, int size, int i, final Comparator<? super T> comparator) {
		int p = parent(i);
		if (HeapLevel.MIN.equals(levelOf(size, i))) {
			if (i > 0 && comparator.compare((T) elements[i], (T) elements[p]) > 0) {
				swap(elements, size, i, p);
				pushDownMax(elements, size, p, comparator);
			} else {
				pushDownMin(elements, size, i, comparator);
			}
		} else {
			if (i > 0 && comparator.compare((T) elements[i], (T) elements[p]) < 1) {
				swap(elements, size, i, p);
				pushDownMin(elements, size, p, comparator);
			} else {
				pushDownMax(elements, size, i, comparator);
			}
		}
	}

	/**
	 * Moves a node up through its grandparents while it is greater, using a comparator
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i node to compare and move up
	 * @param comparator a comparator for ordering
	 */
	@SuppressWarnings("unchecked")
	private static <T> void pushDownMax(Object[] elements, int size, int i, final Comparator<? super T> comparator) {

		int gp = parent(parent(i));

		while (gp >= 0 && comparator.compare((T) elements[i], (T) elements[gp]) > 0) {
			swap(elements, size, i, gp);
			i = gp;
			gp = parent(parent(gp));
		}
	}

	/**
	 * Moves a node up through its grandparents while it is not greater, using a comparator
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i node to compare and move up
	 * @param comparator a comparator for ordering
	 */
	@SuppressWarnings("unchecked")
	private static <T> void pushDownMin(Object[] elements, int size, int i, final Comparator<? super T> comparator) {

		int gp = parent(parent(i));

		while (gp >= 0 && comparator.compare((T) elements[i], (T) elements[gp]) < 1) {
			swap(elements, size, i, gp);
			i = gp;
			gp = parent(parent(gp));
		}
	}

	/**
	 * Method that follows a trickle down strategy to place items in order based on their position
	 * and sort value
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i node to compare and push down
	 * @param comparator a comparator for ordering
	 */
	private static <T> void trickleDown(Object[] elements, int size, int i, final Comparator<? super T> comparator) {
		if (HeapLevel.MIN.equals(levelOf(size, i))) {
			if (comparator == null) {
				trickleDownMin(elements, size, i);
			} else {
				trickleDownMinBy(elements, size, i, comparator);
			}
		} else {
			if (comparator == null) {
				trickleDownMax(elements, size, i);
			} else {
				trickleDownMaxBy(elements, size, i, comparator);
			}
		}
	}

	/*
	 * Optimized trickleDown methods
	 */

	/**
	 * Trickle down for min values
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i position of node to compare and trickle down
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> void trickleDownMin(Object[] elements, int size, int i) {

		while (i >= 0 && (hasLeft(elements, size, i) || hasRight(elements, size, i))) {
			// Each pass moves the node at i below its smallest grandchild. If the value that lands
			// at m is larger than m's parent (a MAX node), it is swapped again to keep that parent
			// the largest. m is -1 when there are no grandchildren, and i = m then ends the loop.
			// m > 0 also rules out position 0, which is never a grandchild.
			int m = minGrandchildIndex(elements, size, i, null);
			int child = minChildIndex(elements, size, i, null);

			if (m > 0 && ((Comparable) elements[m]).compareTo(elements[i]) < 1) {
				swap(elements, size, i, m);
				int p = parent(m);
				if (((Comparable) elements[m]).compareTo(elements[p]) > 0) {
					swap(elements, size, m, p);
				}
			}
			if (child > 0 && ((Comparable) elements[child]).compareTo(elements[i]) < 1) {
				swap(elements, size, i, child);
			}
			i = m;
		}

	}

	/**
	 * helper method for ordering
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i current position to compare
	 * @param comparator a comparator for ordering
	 */
	private static <T> void trickleDownMinBy(Object[] elements, int size, int i, final Comparator<? super T> comparator) {

		while (i >= 0 && (hasLeft(elements, size, i) || hasRight(elements, size, i))) {
			int m = minGrandchildIndex(elements, size, i, comparator);
			int child = minChildIndex(elements, size, i, comparator);

			if (m > 0 && comparator.compare((T) elements[m], (T) elements[i]) < 1) {
				swap(elements, size, i, m);
				int p = parent(m);
				if (comparator.compare((T) elements[m], (T) elements[p]) > 0) {
					swap(elements, size, m, p);
				}
			}
			if (child > 0 && comparator.compare((T) elements[child], (T) elements[i]) < 1) {
				swap(elements, size, i, child);
			}
			i = m;
		}

	}

	/**
	 * helper method for ordering
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i current position to compare
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> void trickleDownMax(Object[] elements, int size, int i) {

		while (i >= 0 && (hasLeft(elements, size, i) || hasRight(elements, size, i))) {
			// Mirror of trickleDownMin: the node drops below its largest grandchild, and a value
			// smaller than its new MIN-level parent is swapped up into it.
			int m = maxGrandchildIndex(elements, size, i, null);
			int child = maxChildIndex(elements, size, i, null);

			if (m > 0 && ((Comparable) elements[m]).compareTo(elements[i]) > 0) {
				swap(elements, size, i, m);
				int p = parent(m);
				if (((Comparable) elements[m]).compareTo(elements[p]) < 1) {
					swap(elements, size, m, p);
				}
			}
			if (child > 0 && ((Comparable) elements[child]).compareTo(elements[i]) > 0) {
				swap(elements, size, i, child);
			}
			i = m;
		}

	}

	/**
	 * helper method in the trickle down
	 * 
	 * @param elements array of objects
	 * @param size size of the array
	 * @param i position of the node to trickle down
	 * @param comparator a comparator for ordering
	 */
	private static <T> void trickleDownMaxBy(Object[] elements, int size, int i,
			final Comparator<? super T> comparator) {
		while (i >= 0 && (hasLeft(elements, size, i) || hasRight(elements, size, i))) {
			int m = maxGrandchildIndex(elements, size, i, comparator);
			int child = maxChildIndex(elements, size, i, comparator);

			if (m > 0 && comparator.compare((T) elements[m], (T) elements[i]) > 0) {
				swap(elements, size, i, m);
				int p = parent(m);
				if (comparator.compare((T) elements[m], (T) elements[p]) < 1) {
					swap(elements, size, m, p);
				}
			}
			if (child > 0 && comparator.compare((T) elements[child], (T) elements[i]) > 0) {
				swap(elements, size, i, child);
			}
			i = m;
		}
	}

	/**
	 * Heap level discovery for min-max tree. Given how complete min-max trees behave, we can probe the level
	 * by squashing positions together to determine the level to which this index belongs.
	 * 
	 * @param size size of the tree
	 * @param p position in question
	 * @return heap level based on depth
	 */
	private static HeapLevel levelOf(int size, int p) {

		// Finds the depth of position p by adding 1, 2, 4, ... nodes per level until the running
		// total passes p. Even depths are MIN levels and odd depths are MAX levels. For p = 3 the
		// totals are 1 and 3, which puts it at depth 2 (MIN). For p = 1 or 2 it is depth 1 (MAX),
		// and for p = 0 it is depth 0 (MIN).
		int level = 0;
		int sum = 0;
		for (int i = level; i < size; i++) {
			sum += Math.pow(2, level);
			int rem = p - sum;
			if (rem < 0) {
				break;
			} else {
				level++;
			}
		}

		return level % 2 == 0 ? HeapLevel.MIN : HeapLevel.MAX;
	}

	private static boolean hasLeft(Object[] elements, int size, int i) {
		int l = leftChild(i);
		// A null slot counts as absent. This depends on offer rejecting null, so no stored element
		// is ever null.
		return l < size && elements[l] != null;
	}

	private static boolean hasRight(Object[] elements, int size, int i) {
		int r = rightChild(i);
		return r < size && elements[r] != null;
	}

	private static int parent(int i) {
		// The root has no parent and returns -1. Callers rely on that to end their upward loops.
		return i > 0 ? (i - 1) / 2 : -1;
	}

	private static int leftChild(int i) {
		return (2 * i) + 1;
	}

	private static int rightChild(int i) {
		return (2 * i) + 2;
	}

	/**
	 * Row 0 holds the left and right child values and row 1 their positions as boxed Integers. A
	 * null value in row 0 marks a missing child.
	 */
	private static Object[][] childEntries(Object[] heap, int size, int p) {
		Object[][] entries = new Object[2][2];
		final int lC = leftChild(p);
		final int rC = rightChild(p);
		if (hasLeft(heap, size, p)) {
			entries[0][0] = heap[lC];
			entries[1][0] = lC;
		}
		if (hasRight(heap, size, p)) {
			entries[0][1] = heap[rC];
			entries[1][1] = rC;
		}
		return entries;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> int minChildIndex(Object[] elements, int size, int p, final Comparator<? super T> comparator) {
		Object[][] entries = childEntries(elements, size, p);

		if (entries[0][0] == null && entries[0][1] == null) {
			return -1;
		} else if (entries[0][0] == null) {
			return (Integer) entries[1][1];
		} else if (entries[0][1] == null) {
			return (Integer) entries[1][0];
		} else {
			if (comparator == null) {
				// On equal children the left position is returned. maxChildIndex below returns the
				// right one on ties.
				if (((Comparable) entries[0][0]).compareTo(entries[0][1]) < 1) {
					return (Integer) entries[1][0];
				} else {
					return (Integer) entries[1][1];
				}
			} else {
				if (comparator.compare((T) entries[0][0], (T) entries[0][1]) < 1) {
					return (Integer) entries[1][0];
				} else {
					return (Integer) entries[1][1];
				}
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> int maxChildIndex(Object[] elements, int size, int p, final Comparator<? super T> comparator) {
		Object[][] entries = childEntries(elements, size, p);
		
		if (entries[0][0] == null && entries[0][1] == null) {
			return -1;
		} else if (entries[0][0] == null) {
			return (Integer) entries[1][1];
		} else if (entries[0][1] == null) {
			return (Integer) entries[1][0];
		} else {
			if (comparator == null) {
				if (((Comparable) entries[0][0]).compareTo(entries[0][1]) > 0) {
					return (Integer) entries[1][0];
				} else {
					return (Integer) entries[1][1];
				}
			} else {
				if (comparator.compare((T) entries[0][0], (T) entries[0][1]) > 0) {
					return (Integer) entries[1][0];
				} else {
					return (Integer) entries[1][1];
				}
			}
		}
	}

	/*
	 * Row 0 holds the up to four grandchildren, row 1 their positions
	 */
	private static Object[][] grandchildEntries(Object[] heap, int size, int p) {
		Object[][] entries = new Object[2][4];
		final int lC = leftChild(p);
		final int rC = rightChild(p);
		final int lclC = leftChild(lC);
		final int rclC = rightChild(lC);
		final int lcrC = leftChild(rC);
		final int rcrC = rightChild(rC);

		if (hasLeft(heap, size, p)) {
			if (hasLeft(heap, size, lC)) {
				entries[0][0] = heap[lclC];
				entries[1][0] = lclC;
			}
			if (hasRight(heap, size, lC)) {
				entries[0][1] = heap[rclC];
				entries[1][1] = rclC;
			}
		}

		if (hasRight(heap, size, p)) {
			if (hasLeft(heap, size, rC)) {
				entries[0][2] = heap[lcrC];
				entries[1][2] = lcrC;
			}
			if (hasRight(heap, size, rC)) {
				entries[0][3] = heap[rcrC];
				entries[1][3] = rcrC;
			}
		}

		return entries;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> int minGrandchildIndex(Object[] elements, int size, int p, final Comparator<? super T> comparator) {

		Object[][] entries = grandchildEntries(elements, size, p);

		// Empty grandchild slots may come before filled ones, so the first non-null entry becomes
		// the starting candidate.
		Object min = entries[0][0];
		Object index = entries[1][0];
		for (int i = 1; i < entries[0].length; i++) {
			if (min == null) {
				min = entries[0][i];
				index = entries[1][i];
			} else {
				if (entries[0][i] == null) {
					continue;
				}
				if (comparator == null) {
					if (((Comparable) min).compareTo(entries[0][i]) > 0) {
						min = entries[0][i];
						index = entries[1][i];
					}
				} else if (comparator.compare((T) min, (T) entries[0][i]) > 0) {
					min = entries[0][i];
					index = entries[1][i];
				}
			}
		}
		// -1 means the node has no grandchildren.
		return index != null ? (Integer) index : -1;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> int maxGrandchildIndex(Object[] elements, int size, int p, final Comparator<? super T> comparator) {

		Object[][] entries = grandchildEntries(elements, size, p);

		Object max = entries[0][0];
		Object index = entries[1][0];
		for (int i = 1; i < entries[0].length; i++) {
			if (max == null) {
				max = entries[0][i];
				index = entries[1][i];
			} else {
				if (entries[0][i] == null) {
					continue;
				}
				if (comparator == null) {
					if (((Comparable) max).compareTo(entries[0][i]) < 0) {
						max = entries[0][i];
						index = entries[1][i];
					}
				} else if (comparator.compare((T) max, (T) entries[0][i]) < 0) {
					max = entries[0][i];
					index = entries[1][i];
				}
			}
		}

		return index != null ? (Integer) index : -1;
	}

	private static void swap(Object[] elements, int size, int p1, int p2) {
		// Any out-of-range position raises IllegalArgumentException rather than an array index
		// error.
		if (p1 < 0 || p1 >= size || p2 < 0 || p2 >= size) {
			throw new IllegalArgumentException();
		}

		Object o1 = elements[p1];
		elements[p1] = elements[p2];
		elements[p2] = o1;
		o1 = null;
	}

}

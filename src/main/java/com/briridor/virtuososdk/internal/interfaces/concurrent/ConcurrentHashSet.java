/*
 * A Set backed by the keys of a ConcurrentHashMap, where each element maps to one shared marker
 * value. add and remove report a change by comparing the map's previous value with that marker.
 * Iteration walks the map's key set.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Set implemented as a wrapper around a ConcurrentHashMap.
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> implements Set<E>
{
    private transient ConcurrentHashMap<E,Object> map;

    // Dummy value to associate with an Object in the backing Map
    private static final Object PRESENT = new Object();

    public ConcurrentHashSet() {
        map = new ConcurrentHashMap<E,Object>();
    }

    public ConcurrentHashSet(Collection<? extends E> c) {
        // Sizes the map to hold the collection at a load of 0.75, with a minimum of 16; for
        // example, 30 elements give 30/0.75+1 = 41.
        map = new ConcurrentHashMap<E,Object>(Math.max((int) (c.size()/.75f) + 1, 16));
        addAll(c);
    }

    public ConcurrentHashSet(int initialCapacity, float loadFactor) {
        map = new ConcurrentHashMap<E,Object>(initialCapacity, loadFactor);
    }

    public ConcurrentHashSet(int initialCapacity) {
        map = new ConcurrentHashMap<E,Object>(initialCapacity);
    }

    @Override
    public Iterator<E> iterator() {
        // The key-set iterator is weakly consistent, so concurrent changes never cause a
        // ConcurrentModificationException.
        return ((AbstractMap<E,Object>) map).keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean add(E o) {
        // put returns null only when the key was absent, so add is true only for a new element.
        // ConcurrentHashMap rejects null keys.
        return map.put(o,PRESENT)==null;
    }

    @Override
    public boolean remove(Object o) {
        // True only when the element was present.
        return map.remove(o)==PRESENT;
    }

    @Override
    public void clear() {
        map.clear();
    }
}

/*
 * Adapts an Iterator to the Enumeration interface by forwarding hasMoreElements to hasNext and
 * nextElement to next, so this enumeration and the iterator share one position.
 */
package se.zenmelia.phantom.common;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An enumerator which uses an iterator internally.
 */

public class EnumeratorFromIterator<T> implements Enumeration<T> {
    private final Iterator<T> iterator;

    /**
     * The raw-type construction lets an iterator of any element type be wrapped, and the unchecked
     * warning this causes is suppressed.
     */
    @SuppressWarnings("unchecked")
    public static Enumeration<?> createEnumerator(Iterator<?> iterator) {
        return new EnumeratorFromIterator(iterator);
    }
    
    public EnumeratorFromIterator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

	public boolean hasMoreElements() {
        return iterator.hasNext();
    }

	public T nextElement() {
        return iterator.next();
    }
}

/*
 * Wraps the list's own list iterator so callers can move in both directions and read indices, but
 * cannot change the list through it: the three change methods throw UnsupportedOperationException.
 */
package com.dravivo.connectionbus.data;

import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from the given index; every change through the iterator is refused.
 */
public class ReadOnlyListIterator<E> implements ListIterator<E> {

    private final ListIterator<E> iterator;

    public ReadOnlyListIterator(List<E> list, int index) {
        // The start index goes straight to listIterator, so 0 starts at the front, size() starts
        // at the end for walking backwards, and an index outside 0..size() throws
        // IndexOutOfBoundsException.
        this.iterator = list.listIterator(index);
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public E next() {
        return iterator.next();
    }

    @Override
    public boolean hasPrevious() {
        return iterator.hasPrevious();
    }

    @Override
    public E previous() {
        return iterator.previous();
    }

    @Override
    public int nextIndex() {
        return iterator.nextIndex();
    }

    @Override
    public int previousIndex() {
        return iterator.previousIndex();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(E e) {
        throw new UnsupportedOperationException();
    }
}

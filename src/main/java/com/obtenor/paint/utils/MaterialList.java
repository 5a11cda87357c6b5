/*
 * An ArrayList that reports additions and removals to one optional listener. Each overridden
 * mutator runs the ArrayList operation first and notifies only afterwards, through a private
 * handler that does nothing while no listener is set. Only the methods overridden here send
 * notifications.
 */
package com.obtenor.paint.utils;

import java.util.ArrayList;
import java.util.Collection;

public class MaterialList<E> extends ArrayList<E> {
    public interface OnElementChangedListener<E> {
        public void onElementAdded(E element);
        public void onElementsAdded(Collection<? extends E> collection);
        public void onElementRemoved(E element);
        public void onElementsRemoved(Collection<? extends E> collection);
    }

    /**
     * Raw-typed, holds at most one listener; the setter replaces any earlier one, and null turns
     * notifications off.
     */
    private OnElementChangedListener mOnElementChangedListener = null;

    public void setOnElementChangedListener(OnElementChangedListener onElementChangedListener) {
        mOnElementChangedListener = onElementChangedListener;
    }

    public MaterialList() {
        super();
    }

    public MaterialList(Collection<? extends E> es) {
        super(es);
    }

    public MaterialList(int cap) {
        super(cap);
    }

    /**
     * Every notification goes through these null-guarded handlers, so the mutators never check the
     * listener themselves.
     */
    private void handleElementAdded(E e) {
        if (mOnElementChangedListener != null)
            mOnElementChangedListener.onElementAdded(e);
    }

    private void handleElementsAdded(Collection<? extends E> collection) {
        if (mOnElementChangedListener != null)
            mOnElementChangedListener.onElementsAdded(collection);
    }

    private void handleElementRemoved(E e) {
        if (mOnElementChangedListener != null)
            mOnElementChangedListener.onElementRemoved(e);
    }

    private void handleElementsRemoved(Collection<? extends E> collection) {
        if (mOnElementChangedListener != null)
            mOnElementChangedListener.onElementsRemoved(collection);
    }

    @Override
    public boolean add(E e) {
        boolean r = super.add(e);
        // The listener hears of the element only when the list reports that it was stored.
        if (r)
            handleElementAdded(e);

        return r;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        // There is no result to test here; an out-of-range index throws inside super.add, so no
        // notification is sent for it.
        handleElementAdded(element);
    }

    @Override
    public boolean remove(Object o) {
        boolean r = super.remove(o);
        // The listener receives the argument o, not the stored element that equalled it, through
        // an unchecked cast.
        if (r)
            handleElementRemoved((E) o);

        return r;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean r = super.addAll(c);
        // An empty argument leaves the list unchanged and returns false, so no callback is sent;
        // otherwise the listener receives the caller's whole collection.
        if (r)
            handleElementsAdded(c);

        return r;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> elements) {
        boolean r = super.addAll(index, elements);
        if (r)
            handleElementsAdded(elements);

        return r;
    }

    @Override
    public void clear() {
        // The elements are copied before clearing, because the list is empty afterwards; clearing
        // an empty list still sends an empty snapshot.
        ArrayList<E> elements = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            elements.add(get(i));
        }
        super.clear();
        handleElementsRemoved(elements);
    }

    @Override
    public E remove(int index) {
        E e = super.remove(index);
        handleElementRemoved(e);

        return e;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean r = super.removeAll(c);
        // The listener receives the argument collection as given, which may hold elements the list
        // never contained.
        if (r)
            handleElementsRemoved((Collection<? extends E>) c);

        return r;
    }

}

/*
 * Wraps a copy-on-write list that any thread can read, while every mutation and listener change
 * must run on the main thread, checked by ThreadGuard. Each mutating method changes the data first
 * and then calls every registered listener once, so listeners see the finished state; duplicate
 * registrations are ignored.
 */
package com.zalbemex.crystal.models.app;

import com.zalbemex.crystal.ThreadGuard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataList<T> implements Iterable<T> {

    // Can be read on or off UI thread
    private final List<T> data = new CopyOnWriteArrayList<>();

    // Only modified on UI thread
    public List<ListMutationListener> mutationListeners = new ArrayList<>();

    private void onListUpdated() {
        // The listener list is a plain ArrayList, so a listener that registers or unregisters
        // during this loop causes a ConcurrentModificationException.
        for (ListMutationListener listener : mutationListeners) {
            listener.onListUpdated();
        }
    }

    public void add(T item) {
        ThreadGuard.assertMainThread();
        data.add(item);
        onListUpdated();
    }

    public void add(int i, T item) {
        ThreadGuard.assertMainThread();
        data.add(i, item);
        onListUpdated();
    }

    public void addAll(List<T> items) {
        ThreadGuard.assertMainThread();
        data.addAll(items);
        onListUpdated();
    }

    public void addMutationListener(ListMutationListener mutationListener) {
        ThreadGuard.assertMainThread();
        if (!mutationListeners.contains(mutationListener)) {
            mutationListeners.add(mutationListener);
        }
    }

    public void clear() {
        ThreadGuard.assertMainThread();
        data.clear();
        onListUpdated();
    }

    public boolean contains(T object) {
        return data.contains(object);
    }

    public T get(int index) {
        return data.get(index);
    }

    public int indexOf(T o) {
        return data.indexOf(o);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        // Returns a snapshot iterator: it never sees later changes and does not support remove.
        return data.iterator();
    }

    public void remove(int i) {
        ThreadGuard.assertMainThread();
        data.remove(i);
        onListUpdated();
    }

    public void removeItems(List<T> items) {
        ThreadGuard.assertMainThread();
        // Each item removes only its first match; listeners are notified once for the whole batch,
        // even when nothing matched.
        for (T item : items) {
            data.remove(item);
        }
        onListUpdated();
    }

    public void removeMutationListener(ListMutationListener mutationListener) {
        ThreadGuard.assertMainThread();
        mutationListeners.remove(mutationListener);
    }

    public void replace(List<T> items) {
        ThreadGuard.assertMainThread();
        // Clear and addAll are two separate writes, so a reader on another thread may briefly see
        // an empty list; listeners are told once.
        data.clear();
        data.addAll(items);
        onListUpdated();
    }

    public int size() {
        return data.size();
    }
}

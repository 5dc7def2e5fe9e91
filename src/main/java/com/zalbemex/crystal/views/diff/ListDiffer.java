package com.zalbemex.crystal.views.diff;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares the last snapshot of a list (a DataList or a List) with its current items, for DiffUtil.
 */
public class ListDiffer<T> extends DiffUtil.Callback {
    private List<T> oldItems;
    private List<T> newItems;

    public ListDiffer(Iterable<T> items) {
        newItems = snapshot(items);
        oldItems = newItems;
    }

    private static <T> List<T> snapshot(Iterable<T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }

    public void setItems(Iterable<T> items) {
        oldItems = newItems;
        newItems = snapshot(items);
    }

    // A diff only when the items changed; otherwise the caller rebinds them all
    public boolean canDiff() {
        return !oldItems.equals(newItems);
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition) == newItems.get(newItemPosition);
    }
}

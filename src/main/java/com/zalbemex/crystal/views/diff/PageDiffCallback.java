/*
 * Gives DiffUtil one flat list: header ids in the first positions, then the pages. The constructor
 * starts with old and new as the same snapshot. Each update moves the current snapshot to old and
 * copies the new pages and ids, so the lists DiffUtil compares do not change if the caller's lists
 * change later.
 */
package com.zalbemex.crystal.views.diff;

import androidx.recyclerview.widget.DiffUtil;

import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.models.app.DataList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Diffs the pages list: the notification panel's rows (by id) first, then the pages.
 */
public class PageDiffCallback extends DiffUtil.Callback {

    private List<Page> oldPages;
    private List<Long> oldHeaderIds;
    private List<Page> newPages;
    private List<Long> newHeaderIds;

    public PageDiffCallback(DataList<Page> pages, List<Long> headerIds) {
        newPages = copy(pages);
        newHeaderIds = new ArrayList<>(headerIds);
        oldPages = newPages;
        oldHeaderIds = newHeaderIds;
    }

    private static List<Page> copy(DataList<Page> pages) {
        List<Page> list = new ArrayList<>();
        for (Page page : pages) {
            list.add(page);
        }
        return list;
    }

    public void update(DataList<Page> pages, List<Long> headerIds) {
        oldPages = newPages;
        oldHeaderIds = newHeaderIds;
        newPages = copy(pages);
        newHeaderIds = new ArrayList<>(headerIds);
    }

    @Override
    public int getOldListSize() {
        return oldHeaderIds.size() + oldPages.size();
    }

    @Override
    public int getNewListSize() {
        return newHeaderIds.size() + newPages.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Example: with 2 header ids, position 1 is a header and position 3 is page index 1. A
        // header and a page never match.
        boolean oldHeader = oldItemPosition < oldHeaderIds.size();
        boolean newHeader = newItemPosition < newHeaderIds.size();
        if (oldHeader != newHeader) {
            return false;
        }
        if (oldHeader) {
            return Objects.equals(oldHeaderIds.get(oldItemPosition), newHeaderIds.get(newItemPosition));
        }
        // Pages match by id, so a page whose fields changed keeps its identity and is rebound
        // rather than removed and inserted.
        return Objects.equals(oldPages.get(oldItemPosition - oldHeaderIds.size()).id,
                newPages.get(newItemPosition - newHeaderIds.size()).id);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Checking only the old position is enough, because areItemsTheSame pairs headers only
        // with headers.
        if (oldItemPosition < oldHeaderIds.size()) {
            // the panel's rows are rebound on every refresh
            return false;
        }
        return Objects.equals(oldPages.get(oldItemPosition - oldHeaderIds.size()),
                newPages.get(newItemPosition - newHeaderIds.size()));
    }
}

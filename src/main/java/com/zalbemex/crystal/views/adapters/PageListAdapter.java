/*
 * Feeds one RecyclerView with header rows taken from a NotificationPanel, followed by one row per
 * page, and each page row holds a horizontal list of its artboards. View type 1 marks page rows;
 * every other type, along with its ids, holders and binding, is delegated to the panel. In search
 * mode the headers are hidden and the pages come from filteredPages, a filtered copy of pages.
 * Changes are shown by handing the current pages and header ids to PageDiffCallback and
 * dispatching the DiffUtil result to this adapter.
 */
package com.zalbemex.crystal.views.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbemex.crystal.R;
import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.NotificationPanel;
import com.zalbemex.crystal.analytics.ArtboardNavigator;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.models.app.DataList;
import com.zalbemex.crystal.views.SpacingItemDecoration;
import com.zalbemex.crystal.views.diff.PageDiffCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final PageDiffCallback differ;
    private final Activity activity;
    /**
     * While searching, holds cloned pages that carry only their matching artboards.
     */
    private final DataList<Page> filteredPages;
    private final DataList<Page> pages;
    private final NotificationPanel source;
    /**
     * Holds one ArtboardAdapter per page id, reused across binds, so a rebound page updates its
     * existing adapter instead of getting a new one.
     */
    private final Map<String, ArtboardAdapter> artboardAdapters = new HashMap<>();
    private ArtboardClickListener artboardClickListener;
    private boolean searchActive;

    public PageListAdapter(Activity activity, NotificationPanel source, DataList<Page> pages) {
        this.activity = activity;
        this.source = source;
        this.pages = pages;
        this.filteredPages = new DataList<>();

        differ = new PageDiffCallback(this.pages, headerIds());
        // With stable ids on, getItemId must give each row a fixed id: headers use the panel's
        // ids, and pages use a hash of their id.
        this.setHasStableIds(true);
    }

    private DataList<Page> currentPages() {
        if (searchActive) {
            return filteredPages;
        } else {
            return pages;
        }
    }

    private int headerCount() {
        // Headers are left out during search, so page rows start at position 0.
        if (searchActive) {
            return 0;
        } else {
            return source.getItemCount();
        }
    }

    private List<Long> headerIds() {
        if (searchActive) {
            return new ArrayList<>();
        } else {
            return source.getItemIds();
        }
    }

    private void deleteArtboardImages(String id) {
        Artboard artboard = ArtboardNavigator.getInstance().findArtboard(id);

        if (artboard != null) {
            ImageHelper.deleteArtboardImages(activity, artboard, ServerManager.getInstance().getConnectionCallback());
        }
    }

    private void onArtboardClick(Page page, Artboard artboard, View view) {
        if (artboardClickListener != null) {
            artboardClickListener.onArtboardSelected(page, artboard);
        }
    }

    /**
     * position is already an index into the current pages; onBindViewHolder has subtracted the
     * headers.
     */
    private void bindPage(PageViewHolder holder, int position) {
        Page page = currentPages().get(position);

        holder.titleView.setText(page.name);

        ArtboardAdapter adapter = artboardAdapters.get(page.id);
        if (adapter != null) {
            // update existing adapter
            adapter.updateArtboards(page.artboards);
        } else {
            // create new adapter
            adapter = new ArtboardAdapter(activity, page.artboards);
            artboardAdapters.put(page.id, adapter);
        }

        // When the holder already shows this page, its nested list keeps its adapter, decoration
        // and layout manager, and only the artboard data above is refreshed.
        if (!Objects.equals(holder.pageId, page.id)) {
            holder.pageId = page.id;
            holder.artboardRecycler.setAdapter(adapter);

            // The lambda captures this page, so clicks report the page the adapter was last wired
            // for.
            adapter.setClickListener((artboard, view) -> onArtboardClick(page, artboard, view));

            SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(10, activity);
            // a recycled row keeps the spacing of the page it showed before
            if (holder.artboardRecycler.getItemDecorationCount() > 0) holder.artboardRecycler.removeItemDecorationAt(0);
            holder.artboardRecycler.addItemDecoration(spacingItemDecoration);

            LinearLayoutManager linearLayoutManager =
                    new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            holder.artboardRecycler.setLayoutManager(linearLayoutManager);
        }
    }

    private void filterPages(String text) {
        filteredPages.clear();
        String query = text.toLowerCase();

        // Example: the query "but" keeps an artboard named "Buttons" through the contains test
        // even if its fuzzy ratio is 75 or lower; a page with no kept artboard is left out.
        for (Page p : pages) {
            // TODO tweak filtering settings
            Page clonedPage = p.clone();

            // The loop below still reads p.artboards, so this relies on the clone having its own
            // artboards list.
            clonedPage.artboards.clear();

            for (Artboard a : p.artboards) {
                String name = a.name.toLowerCase();
                // TODO tweak filtering settings
                int ratio = me.xdrop.fuzzywuzzy.FuzzySearch.ratio(name, query);
                // String.contains("") is true for any string, so without the empty check an empty
                // query would keep every artboard through this test alone.
                boolean containsCaseInsensitive = (!text.isEmpty()) && name.contains(query);

                if (ratio > 75 || containsCaseInsensitive) {
                    clonedPage.artboards.add(a);
                }
            }

            if (!clonedPage.artboards.isEmpty()) {
                filteredPages.add(clonedPage);
            }
        }
    }

    /**
     * Nothing happens until the page has been bound once and has an adapter. Every page is then
     * scanned for the artboard id, and the artboard's index i within its page's list is the
     * position notified.
     */
    public void updateArtboard(String pageId, String artboardId) {
        ArtboardAdapter adapter = artboardAdapters.get(pageId);
        if (adapter != null) {
            for (Page page : pages) {
                List<Artboard> artboards = page.artboards;

                for (int i = 0; i < artboards.size(); i++) {
                    Artboard a = artboards.get(i);

                    // TODO this can be further optimised by
                    // lookup Page by ID, and then lookup artboard by index,
                    if (Objects.equals(a.id, artboardId)) {
                        deleteArtboardImages(artboardId);
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    public void refreshPages() {
        // Both refresh methods pass the current pages and header ids to the diff callback, then
        // dispatch the computed changes.
        differ.update(currentPages(), headerIds());
        DiffUtil.calculateDiff(differ).dispatchUpdatesTo(this);
    }

    public void reloadPages() {
        differ.update(currentPages(), headerIds());
        DiffUtil.calculateDiff(differ).dispatchUpdatesTo(this);
    }


    public void filterAndRefresh(String text) {
        // TODO tidy up and optimise this process to reduce the number
        // of times the list changes
        filterPages(text);
        reloadPages();
    }

    public void setSearchActive(boolean searchActive) {
        this.searchActive = searchActive;

        // Leaving search runs the filter with an empty query before the full list and the headers
        // are diffed back in.
        if (!searchActive) {
            filterPages("");
        }
        reloadPages();
    }

    public void setArtboardClickListener(ArtboardClickListener artboardClickListener) {
        this.artboardClickListener = artboardClickListener;
    }

    @Override
    public int getItemCount() {
        // Example: 2 headers and 3 pages give 5 rows; positions 0 and 1 are headers, and positions
        // 2 to 4 are pages 0 to 2.
        return headerCount() + currentPages().size();
    }

    @Override
    public long getItemId(int position) {
        int itemType = getItemViewType(position);

        if (itemType != 1) {
            return source.getItemId(position);
        } else {
            // Get a stable hashCode value for the page ID string
            int pageIndex = (position - headerCount());
            // With 2 headers, position 4 maps to page index 2.
            String pageId = currentPages().get(pageIndex).id;

            return Math.abs(pageId.hashCode());
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            // The panel's view types must differ from 1, or its rows would be treated as pages.
            return source.getItemViewType(position);
        } else {
            // page item type
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);

        if (itemType != 1) {
            source.onBindViewHolder(activity, holder, position);
        } else {
            bindPage((PageViewHolder) holder, position - headerCount());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Payloads are ignored, so a partial change rebinds the whole row.
        onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        if (viewType != 1) {
            vh = source.onCreateViewHolder(parent, viewType);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_page, parent, false);
            vh = new PageViewHolder((ViewGroup) v);
        }

        return vh;
    }

    // Names the pages screen calls these by

    public void setOnArtboardClickListener(ArtboardClickListener artboardClickListener) {
        setArtboardClickListener(artboardClickListener);
    }

    public void refreshNotificationPanel() {
        // The header count and ids are read from the panel at diff time, so a panel change is
        // shown through the same diff path as pages.
        refreshPages();
    }

    /** Filters the artboards by the search text; an empty text shows them all. */
    public void filter(String text) {
        // An empty query copies every page as it is, instead of running filterPages, whose
        // empty-text rule keeps only artboards that pass the ratio test.
        if (text.isEmpty()) {
            filteredPages.clear();
            for (Page p : pages) {
                filteredPages.add(p);
            }
            reloadPages();
        } else {
            filterAndRefresh(text);
        }
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {
        final RecyclerView artboardRecycler;
        final TextView titleView;
        /**
         * The id of the page last wired into artboardRecycler; null until the first bind.
         */
        String pageId;

        PageViewHolder(ViewGroup itemView) {
            super(itemView);

            this.artboardRecycler = itemView.findViewById(R.id.recycler_view);
            this.titleView = itemView.findViewById(R.id.page_title_textview);
        }
    }

    public interface ArtboardClickListener {
        void onArtboardSelected(Page page, Artboard artboard);
    }
}

/*
 * Supplies the artboard screen's pager with one fragment for each artboard of the navigator's
 * pages, flattened in page order. refresh rebuilds that list; when the artboard to keep is gone
 * from the document, a placeholder with its id is inserted and marked missing so its page can show
 * an error. Item ids and positions treat a missing page and a real one with the same id as
 * different pages, so the pager swaps fragments when an artboard disappears or comes back.
 */
package com.zalbemex.crystal.views;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalbemex.crystal.analytics.ArtboardNavigator;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.views.adapters.StatefulFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The artboard screen's pages: one ArtboardFragment for each artboard of the open document, in page order.
 * An artboard the screen shows that the document no longer has keeps its place, as a page showing the error.
 */
class ArtboardPagerAdapter extends StatefulFragmentPagerAdapter {

    private static final String KEY_MISSING = "KEY_MISSING";

    // null while the super constructor asks for the count
    private List<Artboard> artboards;
    private String missingId;

    ArtboardPagerAdapter(ArtboardsActivity activity, FragmentManager fm) {
        super(fm);
        // The first refresh keeps the artboard the intent asks for, so opening on an artboard not
        // in the document still gives it a page.
        refresh(activity.getIntent() != null ? activity.getIntent().getStringExtra("KEY_ARTBOARD_ID") : null);
    }

    /**
     * Reads the artboards again from the navigator; keepId is the artboard shown now (or to be shown).
     */
    void refresh(String keepId) {
        List<Artboard> list = new ArrayList<>();
        for (Page page : ArtboardNavigator.getInstance().getPages()) {
            // Pages without artboards add nothing rather than failing.
            if (page.artboards != null) {
                list.addAll(page.artboards);
            }
        }

        String missing = null;
        // Only an artboard absent from the new list gets a placeholder; at most one page is ever
        // marked missing.
        if (keepId != null && indexIn(list, keepId) < 0) {
            Artboard placeholder = new Artboard();
            placeholder.id = keepId;
            int oldIndex = artboards == null ? -1 : indexIn(artboards, keepId);
            // a new screen opens on its first page
            int index = artboards == null ? 0 : oldIndex < 0 ? list.size() : Math.min(oldIndex, list.size());
            list.add(index, placeholder);
            missing = keepId;
        }

        artboards = list;
        missingId = missing;
        // Swapping the list and the missing id before notifying means getCount, getItem and
        // getItemPosition all see the new state together.
        notifyDataSetChanged();
    }

    int indexOf(String id) {
        return artboards == null ? -1 : indexIn(artboards, id);
    }

    String getArtboardId(int position) {
        if (artboards == null || position < 0 || position >= artboards.size()) {
            return null;
        }
        return artboards.get(position).id;
    }

    private boolean isMissing(int position) {
        // Matched by id, so this holds only for the placeholder row, whose id is the one no real
        // artboard has.
        return missingId != null && missingId.equals(artboards.get(position).id);
    }

    private static int indexIn(List<Artboard> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id != null && list.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Fragment getItem(int position) {
        Artboard artboard = artboards.get(position);
        Fragment fragment = ArtboardFragment.newInstance(artboard, artboard.width, artboard.height, null);
        if (isMissing(position)) {
            // The flag goes into the fragment's own arguments, which getItemPosition reads back
            // later to tell placeholder fragments from real ones.
            fragment.getArguments().putBoolean(KEY_MISSING, true);
        }
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        String id = artboards.get(position).id;
        // Prefixing the id changes the hash, so a placeholder and the real artboard with the same
        // id get different item ids and are never reused for each other.
        return isMissing(position) ? ("missing:" + id).hashCode() : id.hashCode();
    }

    @Override
    public int getCount() {
        return artboards == null ? 0 : artboards.size();
    }

    @Override
    public int getItemPosition(Object object) {
        Bundle args = ((Fragment) object).getArguments();
        if (args == null || artboards == null) {
            return POSITION_NONE;
        }
        String id = args.getString("KEY_ARTBOARD_ID");
        boolean missing = args.getBoolean(KEY_MISSING, false);
        int index = indexIn(artboards, id);
        // A fragment whose artboard is gone, or whose missing flag no longer matches, gets
        // POSITION_NONE and is replaced; otherwise it moves to the artboard's new index.
        if (index < 0 || isMissing(index) != missing) {
            return POSITION_NONE;
        }
        return index;
    }
}

package com.zalbemex.crystal.views.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import timber.log.Timber;

/**
 * Pager adapter whose pages are {@link Fragment} objects.
 * <p>
 * Fragments that leave the pager are removed and only their saved state is kept.
 * Saved states and retained fragments follow their item ids when the data set changes.
 * <p>
 * Subclasses implement {@link #getItem(int)} and {@link #getItemId(int)}.
 */
public abstract class StatefulFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction = null;
    /**
     * Item ids by position as of the last notifyDataSetChanged. savedStates and fragments are
     * indexed by position and may hold null gaps.
     */
    private long[] itemIds = new long[0];
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment currentPrimary = null;

    public StatefulFragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;

        // This runs before the subclass constructor body. getCount and getItemId must not depend
        // on fields that constructor sets.
        itemIds = new long[getCount()];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = getItemId(i);
        }
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Return a unique identifier for the item at the given position.
     *
     * @param position Position within this adapter
     * @return Unique identifier for the item at position
     */
    public abstract long getItemId(int position);

    // Start of a pager update: nothing to do
    @Override
    public void startUpdate(ViewGroup container) {
    }

    // Returns the fragment shown at the given position, creating it if needed
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            if (f != null) {
                return f;
            }
        }

        // One transaction collects every add and remove of a pager update. finishUpdate commits
        // it.
        if (transaction == null) {

            transaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);


        // Gives back the state of a fragment that was destroyed at this position earlier.
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        
        // Pad with nulls so set(position) is in range.
        while (fragments.size() <= position) {
            fragments.add(null);
        }

        // New pages start hidden. setPrimaryItem marks the visible one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);

        transaction.add(container.getId(), fragment);

        return fragment;
    }

    // Removes the page's fragment
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

 
        // Remember this fragment's saved state.
        int index = getItemPosition(object);
        // State is kept only when getItemPosition returns a position of 0 or more. The default
        // POSITION_UNCHANGED (-1) and POSITION_NONE (-2) skip this.
        if (index >= 0) {
            while (savedStates.size() <= index) {
                savedStates.add(null);
            }
            savedStates.set(index, fragmentManager.saveFragmentInstanceState(fragment));
            fragments.set(index, null);
        }
 
        // Removed whether or not its state was kept.
        transaction.remove(fragment);
        // a removed fragment is no longer the primary one (it would be told it is hidden after it has left)
        if (fragment == currentPrimary) {
            currentPrimary = null;
        }
    }

    // Makes the given fragment the primary (visible) page
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // Calling again with the current fragment changes nothing.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }

    // End of a pager update: commits the pending transaction
    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Does not throw after the activity has saved its state, but then the change can be
            // lost if the activity is recreated.
            transaction.commitAllowingStateLoss();
            transaction = null;
            // The commit may not execute immediately if called from Activty lifecycle
            // methods. Execute any pending transactions now.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's root view.
        return ((Fragment)object).getView() == view;
    }

    // Data set changed: moves saved states and fragments to their items' new positions
    @Override
    public void notifyDataSetChanged() {
        // Moves states and fragments to the new positions of their ids. For example, old ids [5,
        // 7, 9] and new [9, 5]: position 0 goes to 1, position 2 goes to 0, and id 7 is dropped.
        int count = getCount();
        long[] newIds = new long[count];
        for (int i = 0; i < count; i++) {
            newIds[i] = getItemId(i);
        }

        // Dispose any fragment states not reused
        if (!Arrays.equals(this.itemIds, newIds)) {
            ArrayList<Fragment.SavedState> newSavedStates = new ArrayList<>();
            ArrayList<Fragment> newFragments = new ArrayList<>();

            // Re-order the saved states
            for (int i = 0; i < this.itemIds.length; i++) {
                // A negative value means the id is gone from the data set.
                int index = -2;
                for (int j = 0; j < newIds.length; j++) {
                    if (this.itemIds[i] == newIds[j]) {
                        index = j;
                        break;
                    }
                }
                if (index >= 0) {
                    if (i < savedStates.size()) {
                        Fragment.SavedState fss = savedStates.get(i);
                        if (fss != null) {
                            while (newSavedStates.size() <= index) {
                                newSavedStates.add(null);
                            }
                            newSavedStates.set(index, fss);
                        }
                    }

                    // Move any retained fragments too
                    if (i < fragments.size()) {
                        Fragment f = fragments.get(i);
                        if (f != null) {
                            while (newFragments.size() <= index) {
                                newFragments.add(null);
                            }
                            newFragments.set(index, f);
                        }
                    }
                }
            }

            this.itemIds = newIds;
            this.savedStates = newSavedStates;
            this.fragments = newFragments;
        }

        // Called last, so the pager asks for positions against the moved lists.
        super.notifyDataSetChanged();
    }

    // Saves item ids, fragment states and retained fragments
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();

        if (itemIds.length > 0) {
            // Keys are "itemids", "states" and "f" plus the position. restoreState treats every
            // key starting with "f" as a fragment, so no other key may start with it.
            state.putLongArray("itemids", itemIds);
        }

        if (savedStates.size() > 0) {
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }

        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                String key = "f" + i;
                // The fragment manager stores a reference that getFragment resolves on restore.
                fragmentManager.putFragment(state, key, f);
            }
        }

        return state;
    }

    // Restores what was saved in saveState()
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            
            // Absent when there were no ids to save.
            this.itemIds = bundle.getLongArray("itemids");
            if (this.itemIds == null) {
                this.itemIds = new long[0];
            }
            Parcelable[] fss = bundle.getParcelableArray("states");
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    // Null entries are kept, so indexes still match positions.
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }

            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("f")) {
                    // The key is "f" followed by the position, as written in saveState.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored fragments stay hidden until setPrimaryItem shows one.
                        f.setMenuVisibility(false);
                        fragments.set(index, f);
                    } else {
                        Timber.w("Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}

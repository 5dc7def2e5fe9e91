package com.zalbemex.crystal.models.app;

/**
 * Called once per mutating DataList call, after the data has changed.
 */
public interface ListMutationListener {

    // Called on UI Thread
    void onListUpdated();
}

/*
 * Lists the servers found by ConnectionManager and connects to the one the user taps. A
 * ViewFlipper shows one of three panes according to the manager's state. Pull-to-refresh and a
 * Wi-Fi button forward to the manager, and the observer redraws the adapter when the server list
 * changes. onCreate fetches the manager, onCreateView finds the views and onActivityCreated wires
 * the list and buttons, so each step relies on the one before it. onResume and onPause add and
 * remove the observer and the tap listener.
 */
package com.zalbemex.crystal.views;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalbemex.crystal.CenteredLayoutManager;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.analytics.ConnectionManager;
import com.zalbemex.crystal.ServerListObserver;
import com.zalbemex.crystal.ServerSelectListener;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.views.adapters.ServerListAdapter;

import timber.log.Timber;

public class SketchesSearchFragment extends Fragment {

    private ConnectionManager serverBrowser;

    private ServerListAdapter adapter;

    private RecyclerView recyclerView;
    private ViewFlipper flipper;
    private View wifiButton;
    private SwipeRefreshLayout refreshLayout;
    private ImageView animatedIcon;

    private final ServerListObserver listObserver = new ServerListObserver() {
        @Override
        public void onStateChanged() {
            // The child indexes follow the order of the flipper's children in the layout; any
            // other state leaves the current pane in place.
            switch (serverBrowser.getState()) {
                case SEARCHING:
                    flipper.setDisplayedChild(0);
                    break;

                case LOADED:
                    flipper.setDisplayedChild(1);
                    break;

                case WIFI_OFF:
                    flipper.setDisplayedChild(2);
                    break;
            }
        }

        @Override
        public void onServerListUpdated() {
            Timber.d("notifyServerListUpdated: " + serverBrowser.getServerList().size());
            adapter.notifyServerListChanged();
        }
    };

    /**
     * Kept in a field, so the same listener object is set on resume and cleared on pause.
     */
    private final ServerSelectListener serverSelectListener = this::selectServer;

    private void selectServer(BaseServer server) {
        serverBrowser.connectToServer(server);
    }

    private void onWifiButtonClick(View view) {
        serverBrowser.enableWifi();
    }

    private void refreshServers() {
        serverBrowser.refreshServers();

        // The spinner stops as soon as the refresh is requested; new results arrive later through
        // the observer.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.d("onResume");
        serverBrowser.addListener(listObserver);
        adapter.setListener(serverSelectListener);
        adapter.notifyServerListChanged();
        // List changes made while paused were not observed, so the list is redrawn and laid out
        // again on resume.
        recyclerView.requestLayout();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView.setHasFixedSize(true);

        // Measure one list item to get the item height for the layout manager
        View listItem = getLayoutInflater().inflate(R.layout.list_item_server, null, false);
        listItem.measure(0, 0);
        int itemHeight = listItem.getMeasuredHeight();
        CenteredLayoutManager itemLayoutManager = new CenteredLayoutManager(getActivity(), itemHeight);
        recyclerView.setLayoutManager(itemLayoutManager);

        adapter = new ServerListAdapter(this, serverBrowser.getServerList());
        recyclerView.setAdapter(adapter);

        wifiButton.setOnClickListener(this::onWifiButtonClick);
        refreshLayout.setOnRefreshListener(this::refreshServers);

        // The cast expects the icon's drawable in the layout to be an AnimatedVectorDrawable; any
        // other type throws here.
        AnimatedVectorDrawable d = (AnimatedVectorDrawable) animatedIcon.getDrawable();
        d.start();

        // The hint may have been set before the flipper existed, when setUserVisibleHint skipped
        // it, so the initial alpha is applied here.
        flipper.setAlpha(getUserVisibleHint() ? 1f : 0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView and onActivityCreated, so the manager is set before
        // they or the observer use it.
        serverBrowser = ConnectionManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sketches_search,
                container, false);
        Timber.d("onCreateView");

        // Besides logging, a click listener makes the root clickable, so taps on empty space are
        // consumed by it.
        rootView.setOnClickListener((view) -> Timber.d("SketchesSearchFragment click"));

        flipper = rootView.findViewById(R.id.view_flipper);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        wifiButton = rootView.findViewById(R.id.turn_on_wifi_button);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        animatedIcon = rootView.findViewById(R.id.animated_icon);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (flipper != null) {
            if (isVisibleToUser) {

                flipper.setAlpha(1f);
            } else {
                flipper.setAlpha(0.5f);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Timber.d("onPause");
        serverBrowser.removeListener(listObserver);
        adapter.setListener(null);
    }
}

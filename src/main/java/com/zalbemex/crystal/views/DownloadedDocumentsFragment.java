/*
 * Shows the server items held by DocumentDownloadManager in a RecyclerView and connects through
 * ConnectionManager to a server when it is tapped. onCreateView finds the list, and
 * onActivityCreated gives it a layout manager and an adapter, so the adapter exists before the
 * first onResume uses it. onResume and onPause attach and detach both the download listener and
 * the tap listener. While the listeners are attached, progress and state changes from the store
 * are pushed into the adapter.
 */
package com.zalbemex.crystal.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbemex.crystal.CenteredLayoutManager;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.analytics.ConnectionManager;
import com.zalbemex.crystal.analytics.DocumentDownloadManager;
import com.zalbemex.crystal.ModelInterfaces.SessionCallbackAdapter;
import com.zalbemex.crystal.ServerSelectListener;
import com.zalbemex.crystal.views.adapters.ServerListAdapter;

public class DownloadedDocumentsFragment extends Fragment {
    private final ServerSelectListener serverSelectListener =
            server -> ConnectionManager.getInstance().connectToServer(server);
    private final DocumentDownloadManager downloadStore = DocumentDownloadManager.getInstance();
    private ServerListAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Registered with the store only between onResume and onPause, so its callbacks reach the
     * adapter only while the fragment is in the foreground.
     */
    private final SessionCallbackAdapter downloadListener = new SessionCallbackAdapter() {
        @Override
        public void onProgress(int progress) {
            adapter.updateProgress(progress, 0);
        }

        @Override
        public void onStateChanged() {
            adapter.notifyServerListChanged();
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        downloadStore.addListener(downloadListener);
        // onPause clears the tap listener, so it is set again on every resume.
        adapter.setListener(serverSelectListener);
        adapter.notifyServerListChanged();
        adapter.refresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView.setHasFixedSize(true);

        // Measure one list item to get the item height for the layout manager
        View listItem = getLayoutInflater().inflate(R.layout.list_item_server, null, false);
        // A zero spec is MeasureSpec UNSPECIFIED with size 0, so the item reports its natural
        // height, which is then handed to CenteredLayoutManager.
        listItem.measure(0, 0);
        int itemHeight = listItem.getMeasuredHeight();
        CenteredLayoutManager itemLayoutManager = new CenteredLayoutManager(getActivity(), itemHeight);
        recyclerView.setLayoutManager(itemLayoutManager);

        adapter = new ServerListAdapter(this, downloadStore.getServerItems());
        adapter.setListener(serverSelectListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setAdapter(adapter);

        // Starts dimmed; setUserVisibleHint raises it to full opacity when the page is shown and
        // the view exists.
        recyclerView.setAlpha(0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_downloaded_documents,
                container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before onCreateView, while the list is still null; then only the
        // base class records it.
        if (recyclerView != null) {

            if (isVisibleToUser) {

                recyclerView.setAlpha(1.0f);
            } else {
                recyclerView.setAlpha(0.5f);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.setListener(null);
        downloadStore.removeListener(downloadListener);
    }
}

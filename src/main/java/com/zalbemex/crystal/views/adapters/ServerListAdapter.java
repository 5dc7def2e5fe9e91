/*
 * Lists servers in a RecyclerView with two row types: LocalServer entries use the document layout
 * and every other server uses the server layout. Both holders get this adapter as their select
 * listener, and it passes selections on to an optional outer listener. The adapter reads the
 * DataList it was given directly; after that list changes, callers run notifyServerListChanged,
 * which diffs through ListDiffer when it can and otherwise redraws everything. updateProgress and
 * refresh only rebind rows, which then read their state from their servers.
 */
package com.zalbemex.crystal.views.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbemex.crystal.R;
import com.zalbemex.crystal.ModelInterfaces.ServerSelectListener;
import com.zalbemex.crystal.models.app.DataList;
import com.zalbemex.crystal.models.servers.BaseServer;
import com.zalbemex.crystal.models.servers.LocalServer;
import com.zalbemex.crystal.views.ServerItemView;
import com.zalbemex.crystal.views.SketchServerViewHolder;
import com.zalbemex.crystal.views.diff.ListDiffer;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ServerSelectListener
{
    private final Fragment fragment;
    private final DataList<BaseServer> servers;

    private final ListDiffer<BaseServer> differ;

    private ServerSelectListener listener;

    public ServerListAdapter(@NonNull Fragment fragment,
                             @NonNull DataList<BaseServer> servers)
    {
        super();
        this.fragment = fragment;
        this.servers = servers;
        setHasStableIds(true);

        // The differ is built on the same DataList the adapter reads from, and
        // notifyServerListChanged passes that list to it again.
        differ = new ListDiffer<>(servers);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyServerListChanged()
    {
        Timber.d("notifyServerListChanged " + getItemCount());

        differ.setItems(servers);
        // When the differ reports that it cannot diff, the else branch falls back to a full
        // notifyDataSetChanged.
        if (differ.canDiff())
        {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(differ);
            List<Integer> positions = new ArrayList<>();
            // For each new position, this logs the old position it came from, as found by
            // DiffUtil.
            for (int i = 0; i < servers.size(); ++i)
            {
                positions.add(result.convertNewPositionToOld(i));
            }
            Timber.d(String.format("oldPositions: %s", positions));
            result.dispatchUpdatesTo(this);
        }
        else
        {
            Timber.d("notifyDataSetChanged");
            notifyDataSetChanged();
        }
    }

    public void setListener(@Nullable ServerSelectListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onServerSelected(BaseServer server)
    {
        // Without a listener set, selections are ignored.
        if (listener != null)
        {
            listener.onServerSelected(server);
        }
    }

    @Override
    public int getItemCount()
    {
        return servers.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Stable ids come from the manifest id for local servers and from the hostname for others,
        // so two servers with the same hash share an id.
        switch (getItemViewType(position))
        {
            case 0:
                LocalServer localServer = (LocalServer) servers.get(position);
                return localServer.metadata.manifest.id.hashCode();
            case 1:
                return servers.get(position).hostname.hashCode();
            default:
                return -1;
        }
    }

    @Override
    public int getItemViewType(int position)
    {
		// A position past the end logs the list and the fragment's lifecycle state before the
		// lookup below.
		if (position >= servers.size())
		{
            Timber.w("mServerList: " + servers);
            Timber.w("position: " + position);
            Timber.w("fragment: " + fragment);
            Timber.w("added: " + fragment.isAdded());
            Timber.w("detached: " + fragment.isDetached());
            Timber.w("resumed: " + fragment.isResumed());
            Timber.w("removing: " + fragment.isRemoving());
        }

        BaseServer server = servers.get(position);

        // View type 0 marks a LocalServer and 1 marks any other server; getItemId and
        // onCreateViewHolder switch on these same values.
        if (server instanceof LocalServer)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        BaseServer server = servers.get(position);
        // The cast expects every holder made by onCreateViewHolder to be a SketchServerViewHolder.
        SketchServerViewHolder svh = (SketchServerViewHolder) holder;
        svh.bind(server);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case 0:
            {
                ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_document, parent, false);
                return new ServerItemView(itemView, this);
            }
            default:
            {
                ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_server, parent, false);
                return new SketchServerViewHolder(itemView, this);
            }
        }
    }

    // Rebinds the row at this list position (plus an offset of rows before the list): the row reads its
    // download progress from its server
    public void updateProgress(int position, int offset)
    {
        // For example, position 3 with offset 1 rebinds row 4, but only when 4 is below
        // getItemCount; rows out of range are skipped.
        int row = position + offset;
        if (row >= 0 && row < getItemCount())
        {
            notifyItemChanged(row);
        }
    }

    // Rebinds every row
    public void refresh()
    {
        // For an empty list the range count is 0.
        notifyItemRangeChanged(0, getItemCount());
    }
}

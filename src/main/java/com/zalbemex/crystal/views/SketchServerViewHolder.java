/*
 * Holds the image, name and click target of one server row, and sends the bound server to a
 * selection listener when the row is tapped. Each view and the listener are also stored under a
 * second field name that points at the same object.
 */
package com.zalbemex.crystal.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalbemex.crystal.ModelInterfaces;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.ServerSelectListener;
import com.zalbemex.crystal.models.servers.BaseServer;

import timber.log.Timber;

public class SketchServerViewHolder extends RecyclerView.ViewHolder {
    
    final ImageView imageView;
    final TextView titleView;
    final ViewGroup container;

    /**
     * May be null; a tap on the row is then only logged.
     */
    final ServerSelectListener listener;

    // The names ServerItemView uses for the same views and listener
    final ImageView serverImage;
    final TextView serverName;
    final ViewGroup itemContainer;
    final ServerSelectListener onSketchServerListener;

    public SketchServerViewHolder(ViewGroup itemView, ServerSelectListener listener) {
        super(itemView);

        this.container = itemView;
        this.imageView = itemView.findViewById(R.id.sketch_server_imageview);
        this.titleView = itemView.findViewById(R.id.sketch_server_textview);

        this.listener = listener;

        this.serverImage = imageView;
        this.serverName = titleView;
        this.itemContainer = container;
        this.onSketchServerListener = listener;
    }

    // For a listener of the other name (ServerListAdapter, ServerItemView)
    public SketchServerViewHolder(ViewGroup itemView, ModelInterfaces.ServerSelectListener listener) {
        // A bound method reference on a null receiver throws at once, so a null listener is passed
        // on as null instead of being wrapped.
        this(itemView, listener == null ? null : (ServerSelectListener) listener::onServerSelected);
    }

    private void dispatchClick(BaseServer server, View view) {
        Timber.d("server click, mOnSketchServerListener: " + listener);
        if (listener != null) {
            listener.onServerSelected(server);
        }
    }
    

    public void bind(BaseServer server) {
        imageView.setImageResource(server.getImageResource(false));
        titleView.setText(server.name);
        // The click listener is replaced on each bind, so a recycled holder reports the server it
        // currently shows.
        container.setOnClickListener(view -> dispatchClick(server, view));
    }

}

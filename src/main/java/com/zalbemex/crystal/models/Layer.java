/*
 * Holds one layer's id, name, viewport-fixed flag, bounds and navigation flow, built from a
 * GraphQL query value or restored from an Android Parcel. Artboard clones and parcels its layers
 * through this class.
 */
package com.zalbemex.crystal.models;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalbemex.crystal.GetDocumentArtboardsQuery;

import java.util.Objects;

public class Layer implements Parcelable {
    public String id;
    public String name;
    /**
     * Stored as 1 or 0 by the query constructor instead of as a boolean.
     */
    public int isFixedToViewport;
    public BoundingRect boundingRect;
    public Flow flow;

    public Layer() {
    }

    public Layer(Parcel source) {
        // Read order must match writeToParcel: a two-string array, a one-int array, then bounds
        // and flow.
        String[] dataArray = new String[2];
        source.readStringArray(dataArray);
        this.id = dataArray[0];
        this.name = dataArray[1];

        int[] ints = new int[1];
        source.readIntArray(ints);
        this.isFixedToViewport = ints[0];

        this.boundingRect = source.readParcelable(BoundingRect.class.getClassLoader());
        this.flow = source.readParcelable(Flow.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Layer layer = (Layer) o;
        // Only id, name and the flag take part, so two layers that differ only in bounds or flow
        // compare equal; hashCode uses the same three fields.
        if (isFixedToViewport != layer.isFixedToViewport) return false;
        if (!Objects.equals(id, layer.id)) return false;
        return Objects.equals(name, layer.name);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + isFixedToViewport;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{this.id, this.name});
        dest.writeIntArray(new int[]{this.isFixedToViewport});
        dest.writeParcelable(this.boundingRect, flags);
        // A null bounds or flow is written as a null marker and reads back as null.
        dest.writeParcelable(this.flow, flags);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Layer createFromParcel(Parcel source) {
            return new Layer(source);
        }

        @Override
        public Layer[] newArray(int size) {
            return new Layer[size];
        }
    };

    @Override
    public Layer clone() {
        // Shallow copy: the clone shares this layer's BoundingRect and Flow instances, so changing
        // a field on one changes it for the other.
        Layer clone = new Layer();
        clone.id = id;
        clone.name = name;
        clone.isFixedToViewport = isFixedToViewport;
        clone.boundingRect = boundingRect;
        clone.flow = flow;
        return clone;
    }

    public Layer(GetDocumentArtboardsQuery.Layer2 layer) {
        // Id, name, flag, bounds and flow must all be present; the boolean flag becomes 1 for true
        // and 0 for false.
        id = layer.getId().get();
        name = layer.getName().get();
        isFixedToViewport = layer.getIsFixedToViewport().get() ? 1 : 0;
        boundingRect = new BoundingRect(layer.getBoundingrect().get());
        flow = new Flow(layer.getFlow().get());
    }
}

/*
 * Integer width, height and position of a layer's bounds, built from a GraphQL query value or
 * restored from an Android Parcel.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalbemex.crystal.GetDocumentArtboardsQuery;

public class BoundingRect implements Parcelable {
    public int width;
    public int height;
    public int x;
    public int y;

    /**
     * Reads width, height, x and y in the order writeToParcel writes them; reordering either side
     * silently swaps values.
     */
    public BoundingRect(Parcel source) {
        this.width = source.readInt();
        this.height = source.readInt();
        this.x = source.readInt();
        this.y = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.x);
        dest.writeInt(this.y);
    }

    public static final Parcelable.Creator<BoundingRect> CREATOR = new Parcelable.Creator<BoundingRect>() {
        @Override
        public BoundingRect createFromParcel(Parcel source) {
            return new BoundingRect(source);
        }

        @Override
        public BoundingRect[] newArray(int size) {
            return new BoundingRect[size];
        }
    };

    public BoundingRect(GetDocumentArtboardsQuery.Boundingrect boundingrect) {
        // All four values must be present, and each is rounded to the nearest int, so 10.5 becomes
        // 11 and -10.5 becomes -10.
        width = (int) Math.round(boundingrect.getBoundingRectWidth().get());
        height = (int) Math.round(boundingrect.getBoundingRectHeight().get());
        x = (int) Math.round(boundingrect.getBoundingRectX().get());
        y = (int) Math.round(boundingrect.getBoundingRectY().get());
    }
}

/*
 * Holds a viewport's pixel width, height and scale, built directly, from a query result, or from a
 * Parcel. Equality and hashing use all three values, and the Parcel is written and read as int,
 * int, float in the same order.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalbemex.crystal.GetDocumentArtboardsQuery;

import java.util.Objects;

public class Viewport implements Parcelable {

    public int width;
    public int height;
    public float scale;


    public Viewport(int width, int height, float scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }


    public Viewport(GetDocumentArtboardsQuery.Viewport2 viewport) {
        // The query gives doubles; Math.round returns a long that is cast to int, so 374.5 becomes
        // 375 and 374.4 becomes 374.
        width = (int) Math.round(viewport.getWidth().get());
        height = (int) Math.round(viewport.getHeight().get());
        scale = viewport.getScale().get().floatValue();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Viewport viewport = (Viewport) o;

        // Float.compare rather than == makes NaN equal to itself and 0.0 differ from -0.0,
        // matching the boxed Float hash used in hashCode.
        return width == viewport.width &&
               height == viewport.height &&
               Float.compare(viewport.scale, scale) == 0;
    }


    @Override
    public int hashCode() {
        return Objects.hash(width, height, scale);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeFloat(this.scale);
    }


    protected Viewport(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.scale = in.readFloat();
    }

    public static final Parcelable.Creator<Viewport> CREATOR = new Parcelable.Creator<Viewport>() {
        @Override
        public Viewport createFromParcel(Parcel source) {
            return new Viewport(source);
        }


        @Override
        public Viewport[] newArray(int size) {
            return new Viewport[size];
        }
    };
}

/*
 * Parcelable list of pages, compared and hashed by that list alone.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Contents implements Parcelable {
    public List<Page> pages;

    public Contents() {
        // Starts empty rather than null, so pages can be added directly.
        pages = new ArrayList<>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Contents contents = (Contents) o;
        return Objects.equals(pages, contents.pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Pages are written as a typed list, and the Parcel constructor rebuilds them with
        // Page.CREATOR; a null list comes back as null, not as an empty list.
        dest.writeTypedList(pages);
    }

    protected Contents(Parcel in) {
        pages = in.createTypedArrayList(Page.CREATOR);
    }

    public static final Parcelable.Creator<Contents> CREATOR = new Parcelable.Creator<Contents>() {
        @Override
        public Contents createFromParcel(Parcel source) {
            return new Contents(source);
        }

        @Override
        public Contents[] newArray(int size) {
            return new Contents[size];
        }
    };
}

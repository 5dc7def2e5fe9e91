/*
 * Package-private Parcelable holding an id, a URL and an integer scale. Its only constructor reads
 * from a Parcel, so instances come from parcels through the creator.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

class File implements Parcelable {
    public String id;
    public String url;
    public int scale;

    public File(Parcel source) {
        String[] dataArray = new String[2];
        // The array length must be two, matching the two strings writeToParcel writes before the
        // scale.
        source.readStringArray(dataArray);
        this.id = dataArray[0];
        this.url = dataArray[1];
        this.scale = source.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        File file = (File) o;
        if (scale != file.scale) return false;
        if (!Objects.equals(id, file.id)) return false;
        return Objects.equals(url, file.url);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, weighted by 31: a null id and url
        // with scale 2 give 31*(31*0+0)+2 = 2.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + scale;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The strings go first as one array and the scale after, which is the order the Parcel
        // constructor reads.
        dest.writeStringArray(new String[]{this.id, this.url});
        dest.writeInt(this.scale);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public File createFromParcel(Parcel source) {
            return new File(source);
        }

        @Override
        public File[] newArray(int size) {
            return new File[size];
        }
    };
}

/*
 * Carries version details of a document as five plain fields and moves them through a Parcel. The
 * package-private no-argument constructor leaves every int at 0 and both strings null, which is
 * how ManifestContent creates it; toString prints all five fields.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MetaData implements Parcelable {

    public int compatibilityVersion;
    public String sketchVersion;
    public String sketchVariant;
    public int sketchBuild;
    public int documentVersion;


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public String toString() {
        return "MetaData{" +
               "compatibilityVersion=" + compatibilityVersion +
               ", sketchVersion='" + sketchVersion + '\'' +
               ", sketchVariant='" + sketchVariant + '\'' +
               ", sketchBuild=" + sketchBuild +
               ", documentVersion=" + documentVersion +
               '}';
    }


    /**
     * Writes ints and strings in the exact order the Parcel constructor reads them back; both
     * sides must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.compatibilityVersion);
        dest.writeString(this.sketchVersion);
        dest.writeString(this.sketchVariant);
        dest.writeInt(this.sketchBuild);
        dest.writeInt(this.documentVersion);
    }

    /**
     * Only classes in this package can create an empty instance.
     */
    MetaData() {
    }

    protected MetaData(Parcel in) {
        this.compatibilityVersion = in.readInt();
        this.sketchVersion = in.readString();
        this.sketchVariant = in.readString();
        this.sketchBuild = in.readInt();
        this.documentVersion = in.readInt();
    }

    public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {
        @Override
        public MetaData createFromParcel(Parcel source) {
            return new MetaData(source);
        }

        @Override
        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };
}

/*
 * Holds one shared document's id, name, web link and numeric file id, built from a page query
 * result and passed between Android components as a Parcelable. The query constructor attaches an
 * empty MetaData and Contents and leaves flowColor null. The Parcel write and read handle the
 * seven fields in one shared order, and equals and hashCode cover the same seven fields.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalbemex.crystal.GetPagesQuery;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ManifestContent implements Parcelable {

    public MetaData metadata;
    public String id;
    public String name;
    public String url;
    public Contents contents;
    public List<Float> flowColor;
    public int fileID;


    public ManifestContent(GetPagesQuery.Share share) {
        metadata = new MetaData();
        // Both get() calls need the share to carry a version and that version a document; an
        // absent value makes get() throw.
        GetPagesQuery.Version version = share.getVersion().get();
        GetPagesQuery.Document document = version.getDocument().get();
        id = document.getId();
        name = document.getName();
        // The base address comes from the crystal.sketchcloud.web system property when it is set,
        // else the built-in default; a short id of abc yields base/s/abc.
        url = String.format(Locale.ENGLISH, System.getProperty("crystal.sketchcloud.web", "https://sketch.cloud") + "/s/%s", version.getShortId().toString());
        // Stores the hashCode of the version id, not the id itself.
        fileID = version.getId().get().hashCode();
        contents = new Contents();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ManifestContent that = (ManifestContent) o;

        return fileID == that.fileID &&
               Objects.equals(metadata, that.metadata) &&
               Objects.equals(id, that.id) &&
               Objects.equals(name, that.name) &&
               Objects.equals(url, that.url) &&
               Objects.equals(contents, that.contents) &&
               Objects.equals(flowColor, that.flowColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metadata, id, name, url, contents, flowColor, fileID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in ManifestContent(Parcel); reordering either
        // side shifts every later field.
        dest.writeParcelable(this.metadata, flags);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeParcelable(this.contents, flags);
        dest.writeList(this.flowColor);
        dest.writeInt(this.fileID);
    }

    protected ManifestContent(Parcel in) {
        this.metadata = in.readParcelable(MetaData.class.getClassLoader());
        this.id = in.readString();
        this.name = in.readString();
        this.url = in.readString();
        this.contents = in.readParcelable(Contents.class.getClassLoader());
        // writeList tags each Float with its own type, so reading them back needs no class loader.
        this.flowColor = in.readArrayList(null);
        this.fileID = in.readInt();
    }

    public static final Parcelable.Creator<ManifestContent> CREATOR = new Parcelable.Creator<ManifestContent>() {
        @Override
        public ManifestContent createFromParcel(Parcel source) {
            return new ManifestContent(source);
        }

        @Override
        public ManifestContent[] newArray(int size) {
            return new ManifestContent[size];
        }
    };
}

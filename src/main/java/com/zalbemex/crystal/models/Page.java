/*
 * Describes one page of a document, with its id, slug, name and artboard list, and passes between
 * components as a Parcelable. It is built empty, from a query entry, or from a Parcel, where the
 * three strings travel as one string array followed by the artboard list. clone copies each
 * artboard, while equals and hashCode compare all four fields, including the list contents.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalbemex.crystal.DocumentPagesQuery;
import com.zalbemex.crystal.ModelInterfaces.Displayable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Page implements Parcelable, Displayable {

    public String id;
    public String slug;
    public String name;
    public List<Artboard> artboards;


    public Page() {
    }


    public Page(Parcel in) {
        String[] arrStr = new String[3];
        // readStringArray needs an array of the written length, three here, and throws on a
        // mismatch.
        in.readStringArray(arrStr);
        this.id = arrStr[0];
        this.slug = arrStr[1];
        this.name = arrStr[2];
        // readList fills an existing list, so it is created first; Artboard's class loader lets
        // the entries be rebuilt.
        this.artboards = new ArrayList<>();
        in.readList(this.artboards, Artboard.class.getClassLoader());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Page page = (Page) o;

        if (!Objects.equals(id, page.id)) return false;
        if (!Objects.equals(slug, page.slug)) return false;
        if (!Objects.equals(name, page.name)) return false;
        return Objects.equals(artboards, page.artboards);
    }


    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (slug != null ? slug.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (artboards != null ? artboards.hashCode() : 0);
        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{
            this.id,
            this.slug,
            this.name
        });
        dest.writeList(this.artboards);
    }


    @Override
    public Page clone() {
        Page cloned = new Page();
        cloned.id = this.id;
        cloned.name = this.name;
        cloned.slug = this.slug;
        cloned.artboards = new ArrayList<>();
        // Requires a non-null artboards list; each Artboard is cloned so changes to the copy's
        // artboards leave this page's untouched, while the strings are shared.
        for (Artboard artboard : this.artboards) {
            cloned.artboards.add(artboard.clone());
        }
        return cloned;
    }


    public Page(DocumentPagesQuery.Entry page) {
        id = page.getId().get();
        slug = page.getSlug().get();
        name = page.getName().get();
        // Starts with no artboards; the entry supplies only the three strings.
        artboards = new ArrayList<>();
    }


    public static final Creator CREATOR = new Creator() {
        @Override
        public Page createFromParcel(Parcel source) {
            return new Page(source);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}

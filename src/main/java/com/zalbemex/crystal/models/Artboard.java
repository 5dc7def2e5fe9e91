/*
 * Holds one artboard's identity, size, viewport, layers, file types and background color, built
 * either from a GraphQL query entry or from an Android Parcel. The query constructor converts
 * server data and fills in defaults. writeToParcel and the Parcel constructor must keep the same
 * field order. clone gives independent lists but shares the viewport. Equality and hashing cover
 * all nine fields.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalbemex.crystal.GetDocumentArtboardsQuery;
import com.zalbemex.crystal.ModelInterfaces.Displayable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Artboard implements Parcelable, Displayable {
    public String id;
    public String slug;
    public String name;
    public int width;
    public int height;
    public Viewport viewport;
    public List<Layer> layers;
    /**
     * Distinct file type names; the query constructor keeps no duplicates and no particular order.
     */
    public List<String> files;
    /**
     * Red, green, blue and alpha, in that order; the query constructor always supplies four
     * values.
     */
    public List<Float> backgroundColor;

    public Artboard() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Artboard artboard = (Artboard) o;
        return width == artboard.width &&
                height == artboard.height &&
                Objects.equals(id, artboard.id) &&
                Objects.equals(slug, artboard.slug) &&
                Objects.equals(name, artboard.name) &&
                Objects.equals(viewport, artboard.viewport) &&
                Objects.equals(layers, artboard.layers) &&
                Objects.equals(files, artboard.files) &&
                Objects.equals(backgroundColor, artboard.backgroundColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, slug, name, width, height, viewport, layers, files, backgroundColor);
    }

    /**
     * Never returns null: without a viewport it builds a fresh one from the artboard's own width,
     * height and 1, and does not store it back on the artboard.
     */
    public Viewport safeViewport() {
        if (viewport != null)
            return viewport;
        else
            return new Viewport(width, height, 1);
    }

    @Override
    public String toString() {
        return "Artboard{" +
                "id='" + id + '\'' +
                ", slug='" + slug + '\'' +
                ", name='" + name + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", viewport=" + viewport +
                ", layers=" + layers +
                ", files=" + files +
                ", backgroundColor=" + backgroundColor +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is strings, ints, layers, files, colors, then viewport. The Parcel
        // constructor reads in exactly this order, so changing one side breaks the other.
        dest.writeStringArray(new String[]{this.id, this.slug, this.name});
        dest.writeIntArray(new int[]{this.width, this.height,});
        dest.writeList(this.layers);
        dest.writeList(this.files);
        dest.writeList(this.backgroundColor);
        dest.writeParcelable(this.viewport, flags);
    }

    public Artboard(Parcel in) {
        // Array lengths must match what writeToParcel wrote: three strings here and two ints
        // below.
        String[] strings = new String[3];
        in.readStringArray(strings);
        this.id = strings[0];
        this.slug = strings[1];
        this.name = strings[2];

        int[] dimens = new int[2];
        in.readIntArray(dimens);
        this.width = dimens[0];
        this.height = dimens[1];

        // readList fills the given list, so it has to exist first
        this.layers = new ArrayList<>();
        this.files = new ArrayList<>();
        this.backgroundColor = new ArrayList<>();
        in.readList(this.layers, Layer.class.getClassLoader());
        // Files and colors hold only strings and floats, so no app class loader is passed; layers
        // need Layer's loader.
        in.readList(this.files, null);
        in.readList(this.backgroundColor, null);

        this.viewport = in.readParcelable(Viewport.class.getClassLoader());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Artboard createFromParcel(Parcel source) {
            return new Artboard(source);
        }

        @Override
        public Artboard[] newArray(int size) {
            return new Artboard[size];
        }
    };

    @Override
    public Artboard clone() {
        Artboard clone = new Artboard();
        clone.id = id;
        clone.name = name;
        clone.slug = slug;
        clone.width = width;
        clone.height = height;
        clone.layers = new ArrayList();
        if (layers != null) {
            for (Layer layer : layers) {
                clone.layers.add(layer.clone());
            }
        }
        clone.viewport = viewport;
        clone.files = files == null ? null : new ArrayList<>(files);
        clone.backgroundColor = backgroundColor == null ? null : new ArrayList<>(backgroundColor);
        return clone;
    }

    public Artboard(GetDocumentArtboardsQuery.Entry entry) {
        id = entry.getId();
        slug = entry.getSlug().orNull();
        name = entry.getName();
        // Rounds the query's double to the nearest int, so 359.6 becomes 360 and 10.5 becomes 11.
        // Width, height and viewport must be present; slug may be absent and then becomes null.
        width = (int) Math.round(entry.getWidth().get());
        height = (int) Math.round(entry.getHeight().get());
        viewport = new Viewport(entry.getViewport().get());
        layers = new ArrayList<>();
        for (GetDocumentArtboardsQuery.Layer2 layer : entry.getLayers()) {
            layers.add(new Layer(layer));
        }
        // A set drops repeated file types, so three files of the same type give one entry, and
        // files with no type are skipped. The list order follows the set, not the query.
        Set<String> fileSet = new HashSet<>();
        for (GetDocumentArtboardsQuery.File2 file : entry.getFiles()) {
            if (file.getType().isPresent()) {
                fileSet.add(file.getType().get().rawValue());
            }
        }
        files = new ArrayList<>(fileSet);

        if (entry.getBackgroundColor().isPresent()) {
            GetDocumentArtboardsQuery.BackgroundColor bg = entry.getBackgroundColor().get();
            backgroundColor = new ArrayList<Float>() {{
                // A missing color channel defaults to 1.0, and a missing color gives four 1.0
                // values below.
                add(bg.getRed().or(1.0).floatValue());
                add(bg.getGreen().or(1.0).floatValue());
                add(bg.getBlue().or(1.0).floatValue());
                add(bg.getAlpha().or(1.0).floatValue());
            }};
        } else {
            backgroundColor = new ArrayList<Float>() {{
                add(1f);
                add(1f);
                add(1f);
                add(1f);
            }};
        }
    }
}

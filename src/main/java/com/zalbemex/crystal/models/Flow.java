/*
 * Describes a layer's navigation link: target artboard, id, animation type, and back and scroll
 * flags. It is built from a GraphQL query value, whose animation type is rewritten into lower
 * camel case, or restored from an Android Parcel in the order writeToParcel uses.
 */
package com.zalbemex.crystal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalbemex.crystal.GetDocumentArtboardsQuery;

import java.util.Arrays;

public class Flow implements Parcelable {
    public String destinationArtboardID;
    public String id;
    public String animationType;
    public boolean isBackAction;
    public boolean maintainScrollPosition;

    public Flow(Parcel source) {
        this.destinationArtboardID = source.readString();
        this.id = source.readString();
        this.animationType = source.readString();
        // Booleans travel as single bytes, and any nonzero byte reads back as true.
        this.isBackAction = source.readByte() != 0;
        this.maintainScrollPosition = source.readByte() != 0;
    }

    /**
     * Splits on underscores, lowercases each part and capitalizes every nonempty part after the
     * first, so SLIDE_FROM_RIGHT becomes slideFromRight. Empty parts from doubled underscores are
     * skipped, and an empty input returns an empty string.
     */
    private static String mapSketchCloudAnimType(String in) {
        StringBuilder builder = new StringBuilder();
        String[] split = in.split("_");
        for (String s : split) {
            if (s.length() > 0) {
                char[] chars = s.toLowerCase().toCharArray();
                if (builder.length() > 0) {
                    builder.append(Character.toUpperCase(chars[0]));
                } else {
                    builder.append(chars[0]);
                }
                if (s.length() > 1) {
                    builder.append(Arrays.copyOfRange(chars, 1, s.length()));
                }
            }
        }
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.destinationArtboardID);
        dest.writeString(this.id);
        dest.writeString(this.animationType);
        dest.writeByte((byte) (this.isBackAction ? 1 : 0));
        dest.writeByte((byte) (this.maintainScrollPosition ? 1 : 0));
    }

    public static final Parcelable.Creator<Flow> CREATOR = new Parcelable.Creator<Flow>() {
        @Override
        public Flow createFromParcel(Parcel source) {
            return new Flow(source);
        }

        @Override
        public Flow[] newArray(int size) {
            return new Flow[size];
        }
    };

    public Flow(GetDocumentArtboardsQuery.Flow2 flow) {
        // Only id must be present. A missing destination or animation type leaves null, and
        // missing flags default to false.
        destinationArtboardID = flow.getDestinationArtboardId().orNull();
        id = flow.getId().get();
        if (flow.getAnimationType().isPresent()) {
            animationType = mapSketchCloudAnimType(flow.getAnimationType().get().rawValue());
        }
        isBackAction = flow.getIsBackAction().or(false);
        maintainScrollPosition = flow.getMaintainScrollPosition().or(false);
    }
}

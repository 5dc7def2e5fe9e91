/*
 * Static helpers that read an Artboard's file list, layer links and background color. Each one
 * tolerates a missing file list and then returns an empty or default result. File names are
 * compared in lowercase, so "Fixed" and "FIXED" both count as "fixed".
 */
package com.zalbemex.crystal;

import android.content.Context;
import android.graphics.Color;

import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Layer;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ArtboardUtils {

    /**
     * Returns true as soon as any file name equals "fixed", ignoring case; a null file list gives
     * false.
     */
    public static boolean hasFixedFiles(Artboard artboard) {
        if (artboard.files == null) {
            return false;
        }

        for(String file : artboard.files) {
            if (file.toLowerCase().equals("fixed")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gathers each layer's flow destination id in layer order and skips layers whose destination
     * is null; a null artboard or layer list yields an empty list.
     */
    public static List<String> getLinkedArtboardIds(Artboard artboard) {

        List<String> linkedIds = new ArrayList<>();

        if (artboard != null && artboard.layers != null) {
            for(Layer layer : artboard.layers) {
                if (layer.flow.destinationArtboardID != null) {
                    linkedIds.add(layer.flow.destinationArtboardID);
                }
            }
        }

        return linkedIds;
    }

    public static int getBackgroundColor(Context context, Artboard artboard) {

        int color = Color.BLACK;

        if (artboard != null && artboard.backgroundColor != null && artboard.backgroundColor.size() == 4) {

            Timber.d("artboard.backgroundColor: " + artboard.backgroundColor);
            // The four components are read as red, green, blue and alpha in 0..1 and scaled to
            // 0..255; for example, a component of 0.5 becomes Math.round(127.5) = 128. Any other
            // list size falls back to the placeholder color, or to black when there is no context.
            color = Color.argb(
                    Math.round(artboard.backgroundColor.get(3) * 255),
                    Math.round(artboard.backgroundColor.get(0) * 255),
                    Math.round(artboard.backgroundColor.get(1) * 255),
                    Math.round(artboard.backgroundColor.get(2) * 255));

        } else if (context != null) {
            Timber.d("context != null");
            color = context.getResources().getColor(R.color.placeholder);

        } else {
            Timber.d("context == null");
        }

        return color;
    }

    public static List<String> getNormalizedFiles(Artboard artboard) {

        List<String> filenames = new ArrayList<>();
        if (artboard == null || artboard.files == null) {
            return filenames;
        }

        for(String file : artboard.files) {
            filenames.add(file.toLowerCase());
        }

        // When both "fixed" and "full" are present, only the first "full" is removed, so ["Fixed",
        // "FULL"] becomes ["fixed"].
        if (filenames.contains("fixed") && filenames.contains("full")) {
            filenames.remove("full");
        }

        return filenames;
    }

}

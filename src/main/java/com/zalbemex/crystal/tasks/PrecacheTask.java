package com.zalbemex.crystal.tasks;

import com.zalbemex.crystal.ArtboardUtils;
import com.zalbemex.crystal.analytics.ArtboardNavigator;
import com.zalbemex.crystal.models.Artboard;

/**
 * Loads in the background the images of the artboards an artboard's prototype hotspots lead to,
 * unless they are stored already, so that following a hotspot shows its destination at once.
 */
public class PrecacheTask {

    private final Artboard artboard;

    public PrecacheTask(Artboard artboard) {
        this.artboard = artboard;
    }

    /**
     * Only the lookups run on the caller's thread; each load goes to the pool through
     * ArtboardLoadTask.
     */
    public void execute() {
        ArtboardNavigator navigator = ArtboardNavigator.getInstance();
        for (String id : ArtboardUtils.getLinkedArtboardIds(artboard)) {
            Artboard linked = navigator.findArtboard(id);
            // Linked ids the navigator doesn't know are skipped.
            if (linked != null) {
                // true: images already stored aren't fetched again.
                new ArtboardLoadTask(linked, true).execute();
            }
        }
    }
}

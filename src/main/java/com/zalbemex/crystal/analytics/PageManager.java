/*
 * Relays ServerManager's document events to PageListeners and answers the pages screen's queries
 * about pages, load state, connection and the auto-select prompt. One ConnectionListener2 is
 * registered with ServerManager on construction and forwards each event to every listener. A
 * document reset also sends a load-state change, and an artboard selection adds the id of the page
 * holding it. New listeners get load-state and connection callbacks at once so they start in step.
 */
package com.zalbemex.crystal.analytics;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalbemex.crystal.App;
import com.zalbemex.crystal.ModelInterfaces.ConnectionListener2;
import com.zalbemex.crystal.ModelInterfaces.PageListener;
import com.zalbemex.crystal.connections.ConnectionState;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.models.app.DataList;

import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class PageManager {
    private static PageManager instance;
    private final CopyOnWriteArrayList<PageListener> listeners;
    private final ServerManager documentModel;
    private final SharedPreferences preferences;
    private final ConnectionListener2 pageListener = new ConnectionListener2() {
        @Override
        public void onDocumentReset() {
            // Each listener gets the reset followed by a load-state change.
            for (PageListener listener : listeners) {
                listener.onDocumentReset();
                listener.onLoadStateChanged();
            }
        }

        @Override
        public void onPageSelected(String pageId) {
            for (PageListener listener : listeners) {
                listener.onPageSelected(pageId);
            }
        }

        @Override
        public void onLoadStateChanged() {
            for (PageListener listener : listeners) {
                listener.onLoadStateChanged();
            }
        }

        @Override
        public void onPagesChanged() {
            Timber.d("notifyPagesChanged");
            for (PageListener pageListener : listeners) {
                pageListener.onPagesChanged();
            }
        }

        @Override
        public void onConnectionChanged() {
            for (PageListener listener : listeners) {
                listener.onConnectionChanged();
            }
        }

        @Override
        public void onArtboardSelected(String id) {
            for (PageListener listener : listeners) {
                // The page lookup repeats for every listener; the page id is null when no page
                // holds the artboard.
                listener.onArtboardSelected(id, findPageIdForArtboard(id));
            }
        }
    };

    private PageManager() {
        listeners = new CopyOnWriteArrayList();
        documentModel = ServerManager.getInstance();
        documentModel.addListener(pageListener);
        preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public static PageManager getInstance() {
        if (instance == null) {
            instance = new PageManager();
        }
        return instance;
    }

    /**
     * Scans pages in order, then their artboards; the first match wins, so an artboard on the
     * second page returns that page's id.
     */
    private String findPageIdForArtboard(String id) {
        DataList<Page> pages = documentModel.getPages();
        for (Page page : pages) {
            for (Artboard board : page.artboards) {
                if (board.id.equals(id)) {
                    return page.id;
                }
            }
        }
        return null;
    }

    public void addListener(PageListener listener) {
        listeners.add(listener);
        // Both callbacks run on the caller's thread before addListener returns.
        listener.onLoadStateChanged();
        listener.onConnectionChanged();
    }

    public void removeListener(PageListener listener) {
        listeners.remove(listener);
    }

    /** Leaves the open document: disconnects from its server. */
    public void closeDocument() {
        documentModel.disconnect();
    }

    public ServerManager.ConnectionState getLoadState() {
        return documentModel.getConnectionState();
    }

    public String getManifestName() {
        Timber.d("getManifestName: " + documentModel.getManifestName());
        return documentModel.getManifestName();
    }

    public DataList<Page> getPages() {
        return documentModel.getPages();
    }

    public ConnectionState getCurrentConnection() {
        // Converts ServerManager's connection status with toState.
        return documentModel.getConnectionStatus().toState();
    }

    public boolean isAutoSelectPromptNeeded() {
        // True only when auto-select is off (default on) and the enable prompt has not been seen
        // (default false); with neither preference stored the result is false.
        return !preferences.getBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", true)
                && !preferences.getBoolean("KEY_HAS_SEEN_AUTO_SELECT_ENABLE_PROMPT", false);
    }

    // The names the pages screen calls.
    public ConnectionState getConnectionState() {
        return getCurrentConnection();
    }

    public ServerManager.ConnectionState getConnectionStatus() {
        return getLoadState();
    }

    public String getDocumentName() {
        return getManifestName();
    }

    public boolean shouldShowAutoSelectPrompt() {
        return isAutoSelectPromptNeeded();
    }
}

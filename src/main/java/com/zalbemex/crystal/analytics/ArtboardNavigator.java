/*
 * Keeps one shared navigator that passes connection events from the server manager on to the
 * registered artboard listeners and tracks a stack of artboard ids the user has navigated into.
 * Lookups walk the pages held by the server manager and number artboards in one sequence across
 * all pages. The fit-screen setting and the tutorial flag are stored in the default shared
 * preferences, while the lock state lives only in memory. The server manager is started when the
 * first listener is added, and each new listener is told at once to draw the current pages.
 */
package com.zalbemex.crystal.analytics;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.zalbemex.crystal.App;
import com.zalbemex.crystal.ModelInterfaces.ArtboardListener2;
import com.zalbemex.crystal.ModelInterfaces.ConnectionListener2;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Flow;
import com.zalbemex.crystal.models.Page;
import com.zalbemex.crystal.models.app.DataList;
import com.zalbemex.crystal.tasks.ArtboardLoadTask;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class ArtboardNavigator {

	/**
	 * The copy-on-write list iterates over a snapshot, so a listener may add or remove listeners
	 * inside a callback without disturbing the loop.
	 */
	private final CopyOnWriteArrayList<ArtboardListener2> listeners = new CopyOnWriteArrayList<>();
	private static ArtboardNavigator instance;

	private boolean locked;
	private final SharedPreferences prefs;
	private boolean fitScreen;
	/**
	 * Newest id is at the head, because push and pop both work on the front of the deque.
	 */
	private ArrayDeque<String>backStack = new ArrayDeque<>();

	private final ConnectionListener2 navigationListener = new ConnectionListener2() {

		@Override public void onArtboardUpdated(String artboardId) {
			for (ArtboardListener2 l : listeners) l.onArtboardUpdated(artboardId);
			Timber.d("mNavigationBackStack: " + backStack + " artboardId: " + artboardId + " contains: " + backStack.contains(artboardId));
			// Listeners are notified before this check, so they hear about every update, not only
			// the ones for stacked artboards.
			if (backStack.contains(artboardId)) {
				// Reload the artboard if it is on the navigation back stack
				new ArtboardLoadTask(findArtboard(artboardId)).execute();
			}
		}


		@Override public void onArtboardSelected(String screenId) {
			// While locked, a server-side selection is dropped entirely: listeners are not told
			// and the back stack is kept.
			if (!locked) {
				for (ArtboardListener2 l : listeners) l.onArtboardSelected(screenId);
				backStack.clear();
			}
		}

		@Override public void onConnectionFailed() {
			for (ArtboardListener2 l : listeners) l.onConnectionFailed();
		}

		@Override public void onPagesChanged() {
			for (ArtboardListener2 l : listeners) l.onPagesChanged();
		}

		@Override public void onDisconnected() {
			for (ArtboardListener2 l : listeners) l.onDisconnected();
		}

		@Override public void onConnected() {
			for (ArtboardListener2 l : listeners) l.onConnected();
		}
	};
	private final ServerManager serverManager;

	public static ArtboardNavigator getInstance() {
		if (instance == null) instance = new ArtboardNavigator();
		return instance;
	}

	private ArtboardNavigator() {
		this.serverManager = ServerManager.getInstance();
		this.serverManager.addListener(navigationListener);

		prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
		fitScreen = prefs.getBoolean("KEY_PREF_ARTBOARD_FIT_SCREEN", true);
	}

	public void addListener(ArtboardListener2 l) {
		// The emptiness check comes before the add, so start runs only when the count goes from
		// zero to one, and again if all listeners were removed first.
		if (listeners.isEmpty()) serverManager.start();
		listeners.add(l);

		// Replaying these two callbacks lets a late listener draw the current pages without
		// waiting for the next server event.
		l.onAttached();
		l.onPagesChanged();
	}

	public void removeListener(ArtboardListener2 l) {
		listeners.remove(l);
	}

	public int getArtboardCount() {
		int total = 0;
		for (Page page : getPages()) {
			total += page.artboards.size();
		}
		return total;
	}

	public Artboard findArtboard(String id) {
		for (Page page : serverManager.getPages()) {
			for (Artboard artboard : page.artboards) {
				// The first match wins, and the result is null when no page holds the id.
				if (artboard.id.equals(id)) return artboard;
			}
		}
		return null;
	}

	/**
	 * For example, if the first page holds three artboards and the second holds two, the second
	 * artboard of the second page gets index 4.
	 */
	public int indexOfArtboard(String id) {
		int i = 0;
		for (Page page : getPages()) {
			for (Artboard artboard : page.artboards) {
				if (artboard.id.equals(id)) return i;
				++i;
			}
		}
		return -1;
	}

	/** The artboard's position among the artboards of all pages, if that page holds it; else -1. */
	public int getArtboardIndex(String pageId, String artboardId) {
		int i = 0;
		for (Page page : getPages()) {
			for (Artboard artboard : page.artboards) {
				// A page with a null id matches any pageId, including null.
				if (artboard.id.equals(artboardId) && (page.id == null || page.id.equals(pageId))) return i;
				++i;
			}
		}
		return -1;
	}

	/** The id of the page holding the artboard ("" for a page without id), or null if no page holds it. */
	public String findPageId(String artboardId) {
		for (Page page : getPages()) {
			for (Artboard artboard : page.artboards) {
				if (artboard.id.equals(artboardId)) return page.id != null ? page.id : "";
			}
		}
		return null;
	}

	public ServerManager.ConnectionState getSelection() {
		return serverManager.getConnectionState();
	}

	public DataList<Page> getPages() {
		return serverManager.getPages();
	}

	public int getBackgroundColor() {
		List<Float> rgba = serverManager.getBackgroundColorComponents();
		// Components are read as red, green, blue, alpha and scaled by 255 with rounding, so 0.5
		// becomes 128.
		if (rgba != null && rgba.size() == 4) {
			return Color.argb(Math.round(rgba.get(3) * 255), Math.round(rgba.get(0) * 255),
			                  Math.round(rgba.get(1) * 255), Math.round(rgba.get(2) * 255));
		} else {
			// A null list or one with any size other than four gets this fixed opaque color.
			return Color.rgb(Math.round(245), Math.round(152), Math.round(0));
		}
	}

	public boolean hasBackStack() {
		return !backStack.isEmpty();
	}

	public boolean isAutoSelectEnabled() {
		return prefs.getBoolean("KEY_PREF_ARTBOARD_AUTO_SELECT", true);
	}

	public boolean hasActiveSelection() {
		return serverManager.getCurrentSelection() != null;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public void markDragTutorialDismissed() {
		prefs.edit().putBoolean("KEY_HAS_DISMISSED_DRAG_TUTORIAL", true).apply();
		for (ArtboardListener2 listener : listeners) {
			listener.onDragTutorialDismissed();
		}
	}

	public void navigateTo(String id, Flow flow) {
		// Without a subscription, navigation deeper than one level is blocked
		if (!SubscriptionManager.getInstance().isSubscribed() && backStack.size() >= 1) {
			for (ArtboardListener2 listener : listeners) {
				listener.onNavigationBlocked();
			}
		} else {
			backStack.push(id);
			for (ArtboardListener2 listener : listeners) {
				listener.onNavigate(flow);
			}
		}
	}

	public void goBack() {
		// Listeners are notified even when nothing was popped, unlike popBackStack, which changes
		// the stack silently.
		if (!backStack.isEmpty()) backStack.pop();
		for (ArtboardListener2 listener : listeners) {
			listener.onNavigateBack();
		}
	}

	public void popBackStack() {
		if (!backStack.isEmpty()) backStack.pop();
	}

	public void clearBackStack() {
		backStack.clear();
	}

	public boolean isFitScreen() {
		return this.fitScreen;
	}

	public boolean shouldShowDragTutorial() {
		return !prefs.getBoolean("KEY_HAS_DISMISSED_DRAG_TUTORIAL", false);
	}

	public boolean shouldShowPinnedDialog() {
		return !prefs.getBoolean("KEY_HAS_SEEN_ARTBOARD_PINNED_DIALOG", false);
	}

	public void toggleLocked() {
		// Not persisted, so a newly created navigator always starts unlocked.
		this.locked = !this.locked;
		for (ArtboardListener2 l : listeners) {
			l.onLockChanged();
		}
	}

	public void toggleFitScreen() {
		this.fitScreen = !this.fitScreen;
		// The new value is written with apply, so it is saved in the background and listeners are
		// notified without waiting for the write.
		prefs.edit().putBoolean("KEY_PREF_ARTBOARD_FIT_SCREEN", fitScreen).apply();
		for (ArtboardListener2 l : listeners) {
			l.onFitScreenChanged();
		}
	}
}

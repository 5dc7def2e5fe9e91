/*
 * Shows one artboard in a FlowView. It loads the artboard's full and fixed images and keeps the
 * view's scale, chrome flags and error state in step with the shared navigator and display
 * settings. The artboard id and an optional saved viewport come from the arguments built by
 * newInstance. The view is wired in onActivityCreated, which starts loadArtboardImages: cached
 * files are used directly and missing ones are requested from the connection. Each resulting path
 * goes through loadBitmapFiles, which decodes on a thread pool in decodeBitmaps and posts the
 * bitmaps back through the handler. Listeners are added in onResume and removed in onPause, and
 * the viewport kept in state supplies the center that updateScale reuses.
 */
package com.zalbemex.crystal.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zalbemex.crystal.App;
import com.zalbemex.crystal.ArtboardPreviewCache;
import com.zalbemex.crystal.ArtboardUtils;
import com.zalbemex.crystal.FragmentAnimations;
import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.ThreadPools;
import com.zalbemex.crystal.analytics.Analytics;
import com.zalbemex.crystal.analytics.ArtboardNavigator;
import com.zalbemex.crystal.analytics.DisplaySettings;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.Flow;
import com.zalbemex.crystal.ModelInterfaces.ArtboardListener;
import com.zalbemex.crystal.ModelInterfaces.FlowViewListener;
import com.zalbemex.crystal.ModelInterfaces.ImageDownloader;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageCallback;
import com.zalbemex.crystal.ModelInterfaces.SettingsListener;
import com.zalbemex.crystal.tasks.ArtboardLoadTask;
import com.zalbemex.crystal.tasks.PrecacheTask;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;

import timber.log.Timber;

public class ArtboardFragment extends Fragment {
    private FlowView flowView;
    private DisplaySettings uiPreferences;
    private ArtboardNavigator store;
    private ServerManager componentRegistry;
    private ViewGroup rootView;
    /**
     * Created in onCreate, so it is null before then, and setUserVisibleHint checks for that. It
     * posts decoded bitmaps and request results back to the thread that created it, and it delays
     * reloadTask and recycleTask.
     */
    private Handler handler;
    private View errorLayout;
    private ImageView errorImage;
    private TextView errorBackView;
    private TextView errorMessageView;
    private SmoothProgressBar progressBar;
    /**
     * Set only by showLoadError and not reset anywhere in this class; onPrepareOptionsMenu hides
     * the share item while it is true.
     */
    private boolean hasLoadError;
    private String artboardId;
    /**
     * Posted by setUserVisibleHint when the page is hidden, after the transition animation time,
     * and removed again if the page becomes visible before it runs. Resources are therefore freed
     * only for pages that stay hidden past the transition.
     */
    private Runnable recycleTask = new Runnable() {
        @Override
        public void run() {
            Timber.w("freeing resources for " + artboardId);
            flowView.recycle();
        }
    };
    private final SubsamplingScaleImageView.OnImageEventListener imageEventListener = new SubsamplingScaleImageView.OnImageEventListener() {
        @Override
        public void onReady() {
            Timber.d("finished loading artboard (onReady)" + artboardId);
        }

        @Override
        public void onPreviewReleased() {

        }

        // Also called directly from onResume when the image was already loaded. The isAdded check
        // keeps it from touching the progress bar once the fragment is no longer attached.
        @Override
        public void onImageLoaded() {
            if (!isAdded()) {
                return;
            }

            // The bar is visible only if loadArtboardImages showed it, so a load without a
            // progress bar skips the stop.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.progressiveStop();
            }
            Timber.d("finished loading artboard (onImageLoaded)" + artboardId);
        }

        @Override
        public void onPreviewLoadError(Exception e) {
            Timber.e(e, "Preview error");
        }

        @Override
        public void onImageLoadError(Exception e) {
            Timber.e(e, "Image error");
        }

        @Override
        public void onTileLoadError(Exception e) {
            Timber.e(e, "Tile error");
        }
    };
    /**
     * Turns FlowView gestures into navigator and display-setting calls. For example,
     * onToggleFitScreen only changes the navigator's flag; the scale itself is recomputed in
     * artboardListener.onFitScreenChanged.
     */
    private FlowViewListener flowViewListener = new FlowViewListener() {
        @Override
        public boolean canGoBack() {
            return store.hasBackStack();
        }

        @Override
        public void onFlowClicked(Flow flow) {
            store.navigateTo(artboardId, flow);
        }

        @Override
        public void onDragTutorialDismissed() {
            store.markDragTutorialDismissed();
        }

        @Override
        public void onBack() {
            store.goBack();
        }

        @Override
        public void onShowNavigation() {
            uiPreferences.setNavigationVisible(true);
        }

        @Override
        public void onHideStatusBar() {
            uiPreferences.setStatusBarVisible(false);
        }

        @Override
        public void onHideToolbar() {
            uiPreferences.setToolbarVisible(false);
        }

        @Override
        public void onHideNavigation() {
            uiPreferences.setNavigationVisible(false);
        }

        @Override
        public void onShowStatusBar() {
            uiPreferences.setStatusBarVisible(true);
        }

        @Override
        public void onShowToolbar() {
            uiPreferences.setToolbarVisible(true);
        }

        @Override
        public void onToggleFitScreen() {
            store.toggleFitScreen();
        }
    };
    /**
     * Registered with the navigator in onResume and removed in onPause, so it reacts to navigator
     * changes only while the fragment is resumed.
     */
    @NonNull
    private final ArtboardListener artboardListener = new ArtboardListener() {
        @Override
        public void onFitScreenChanged() {
            updateScale();
        }

        @Override
        public void onDragTutorialHidden() {
            flowView.setShowDragTutorial(false);
        }

        @Override
        public void onHitboxColorChanged() {
            updateHitboxColor();
        }

        // The artboardId parameter shadows the field, which is why this page's own id is read as
        // ArtboardFragment.this.artboardId.
        @Override
        public void onArtboardChanged(String artboardId) {
            Artboard artboard = store.findArtboard(artboardId);

            if (artboard != null) {
                // For this page's own artboard, the reload is debounced: any pending reloadTask is
                // dropped and a new one is posted 400 ms out. Three changes arriving 100 ms apart
                // therefore cause a single reload, about 400 ms after the last change.
                if (artboardId.equals(ArtboardFragment.this.artboardId)) {
                    handler.removeCallbacks(reloadTask);
                    handler.postDelayed(reloadTask, 400);
                    flowView.setArtboard(artboard);
                    // If the new version has no fixed files, the old fixed overlays are cleared at
                    // once instead of waiting for the delayed reload.
                    if (!ArtboardUtils.hasFixedFiles(artboard)) {
                        flowView.setFixedBitmaps(null, null);
                    }
                    updateBackground();
                }

                // A changed artboard that this page links to is loaded with an ArtboardLoadTask,
                // so its data can be ready before a flow leads to it.
                if (ArtboardUtils.getLinkedArtboardIds(store.findArtboard(ArtboardFragment.this.artboardId)).contains(artboardId)) {
                    Timber.d("ArtboardUtils.getLinkedArtboardIds(artboard): " + ArtboardUtils.getLinkedArtboardIds(artboard) + " artboardId: " + artboardId + " contains: " + ArtboardUtils.getLinkedArtboardIds(artboard).contains(artboardId));
                    new ArtboardLoadTask(artboard).execute();
                }
            }
        }
    };
    /**
     * While registered, keeps the FlowView's navigation and status bar flags matching
     * DisplaySettings.
     */
    private final SettingsListener visibilityListener = () -> updateChromeVisibility();
    /**
     * Posted with a delay by onArtboardChanged. It goes through reloadImages, which does nothing
     * if the fragment has been removed by the time it runs.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            reloadImages();
        }
    };
    /**
     * Last known viewport. It comes from the arguments or the saved bundle and is refreshed from
     * the view in onPause and before each decode. updateScale reuses only its center and falls
     * back to (0, 0) when it is null.
     */
    private ImageViewState state;

    private int getBackgroundColor() {
        Artboard artboard = store.findArtboard(artboardId);
        return ArtboardUtils.getBackgroundColor(getActivity(), artboard);
    }

    /**
     * Converts the artboard size to image pixels with the connection's scale factor, then fits
     * that size to the view. Example: a 375x812 artboard at factor 2 in a 1080x1920 view gives a
     * width fit of 1080/750 = 1.44 and a height fit of 1920/1624 ≈ 1.18. Fit-screen mode takes the
     * smaller value, 1.18, so the whole artboard shows. Otherwise 1.44 fills the width and the
     * artboard may extend below the view.
     */
    private float computeFitScale(Artboard artboard, float viewHeight, float viewWidth) {
        float scaleFactor = componentRegistry.getConnectionCallback().getScaleFactor(artboard);
        float scaleToFitHeight = viewHeight / (artboard.height * scaleFactor);
        float scaleToFitWidth = viewWidth / (artboard.width * scaleFactor);

        return store.isFitScreen() ? Math.min(scaleToFitWidth, scaleToFitHeight) : scaleToFitWidth;
    }

    /**
     * Packs the id, image size and optional viewport into the arguments so they survive
     * re-creation of the fragment; onCreate reads the id and viewport back.
     */
    public static Fragment newInstance(Artboard artboard, int imageWidth, int imageHeight, ImageViewState state) {
        Fragment fragment = new ArtboardFragment();
        Bundle extras = new Bundle();

        extras.putString("KEY_ARTBOARD_ID", artboard.id);
        extras.putInt("KEY_IMAGE_WIDTH", imageWidth);
        extras.putInt("KEY_IMAGE_HEIGHT", imageHeight);
        if (state != null) {
            extras.putSerializable("KEY_PHOTO_VIEW_STATE", state);
        }
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * Called from the post at the end of loadArtboardImages with whichever cached paths were
     * found; either path, or both, may be null.
     */
    private void applyLoadedImages(final String fullPath, final String fixedPath) {
        loadBitmapFiles(fullPath, fixedPath);
    }

    /**
     * Runs on the thread pool and decodes in two passes. First, cached previews of both images are
     * decoded and posted as soon as they are ready. Then the fixed file is loaded at full
     * resolution, and its split halves replace the preview halves. The full image is not decoded
     * here, because setFlowViewBitmaps hands the view its uri as the image source.
     */
    private void decodeBitmaps(final String fullPath, final Artboard artboard, final String fixedPath) {
        Bitmap full = null;
        Bitmap top = null;
        Bitmap bottom = null;

        if (fullPath != null) {
            full = ArtboardPreviewCache.getPreview(fullPath, artboard);
        }

        if (fixedPath != null) {
            Bitmap preview = ArtboardPreviewCache.getPreview(fixedPath, artboard);
            // A null split result leaves top and bottom null, so the view then gets no fixed
            // overlays from this pass.
            Bitmap[] fixedSplit = ImageHelper.splitByEmptyRows(preview);

            if (fixedSplit != null) {
                top = fixedSplit[0];
                bottom = fixedSplit[1];
            }
        }

        // isAdded is checked before each post, so the handler does not receive bitmaps for a
        // fragment that has been removed.
        if (isAdded()) {
            final Bitmap finalFull = full;
            final Bitmap finalTop = top;
            final Bitmap finalBottom = bottom;
            // A null fullPath or fixedPath makes setFlowViewBitmaps leave that image unchanged.
            // This is what lets the connection callbacks update one image kind at a time.
            handler.post(() -> setFlowViewBitmaps(fullPath, artboard, finalFull, fixedPath, finalTop, finalBottom));
        }

        // replace the fixed previews with ones split from the full-size file
        if (fixedPath != null) {
            // This is the second pass: the fixed file at full size, split again by its empty rows.
            Bitmap bitmap = ImageHelper.loadBitmap(fixedPath);
            Bitmap[] fixedSplit = ImageHelper.splitByEmptyRows(bitmap);
            if (fixedSplit != null) {
                final Bitmap topFull = fixedSplit[0];
                final Bitmap bottomFull = fixedSplit[1];
                if (isAdded()) {
                    handler.post(() -> setFixedBitmaps(topFull, bottomFull));
                }
            }
        }
    }

    /**
     * The guard matters because reloadTask runs 400 ms after it is posted, and the fragment may
     * have been removed by then.
     */
    private void reloadImages() {
        if (!isAdded()) {
            return;
        }
        loadArtboardImages();
    }

    /**
     * Runs on the handler thread after copyForSharing; a null file means the PNG export produced
     * nothing. The file is exposed through the app's FileProvider authority (package name plus
     * ".provider"), and FLAG_GRANT_READ_URI_PERMISSION gives the chosen app temporary read access
     * to that uri.
     */
    private void shareFile(File file) {
        if (file == null || getActivity() == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "couldn't share image", Toast.LENGTH_SHORT).show();
            }
        } else {
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
            Timber.d("sharing: " + uri);
            Analytics.getInstance().logShare();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "Share image using"));
        }
    }

    /**
     * Gives the view a uri source with explicit dimensions in image pixels; for example, 375x812
     * at factor 2 becomes 750x1624. When a decoded preview exists, it is passed as the cached
     * bitmap and shown until the full source is ready.
     */
    private void setFlowViewBitmaps(String path, Artboard artboard, Bitmap full, String fixed, Bitmap preview, Bitmap fixedPreview) {
        Timber.d("setting flowview bitmaps");
        if (path != null) {
            float scaleFactor = componentRegistry.getConnectionCallback().getScaleFactor(artboard);
            ImageSource source = ImageSource.uri(path).dimensions(Math.round(artboard.width * scaleFactor), Math.round(artboard.height * scaleFactor));

            if (full != null) {
                flowView.setImage(source, ImageSource.cachedBitmap(full));
            } else {
                flowView.setImage(source);
            }
        }

        // Runs even when both paths are null, so every decode pass reapplies the fit scale and the
        // saved center.
        updateScale();
        if (fixed != null) {
            flowView.setFixedBitmaps(preview, fixedPreview);
        }
    }

    private void setFixedBitmaps(Bitmap top, Bitmap bottom) {
        flowView.setFixedBitmaps(top, bottom);
    }

    private void onErrorBackClick(@SuppressWarnings("UnusedParameters") View v) {
        store.goBack();
    }

    /**
     * Runs on the thread pool. A null export result is reported to the user by shareFile with a
     * toast.
     */
    private void copyForSharing(@Nullable final File file) {
        final File shareableFile = ImageHelper.exportAsPng(file);
        handler.post(() -> shareFile(shareableFile));
    }

    /**
     * For each normalized file of the artboard, builds a scaled request and looks up the on-disk
     * cache by the request's key. Cached files are collected as Fixed or non-Fixed paths and
     * applied together in one post at the end. Missing files are requested from the connection and
     * applied one by one as they arrive. If two non-Fixed files are cached, the later one in the
     * loop wins.
     */
    private void loadArtboardImages() {
        Timber.d("loadArtboardImages");
        ImageDownloader connection = componentRegistry.getConnection();
        ExportOptions optionsProvider = componentRegistry.getConnectionCallback();

        // With no connection or no activity, the method returns before the progress bar is
        // started.
        if (connection == null || getActivity() == null) {
            return;
        }

        Artboard artboard = store.findArtboard(artboardId);
        if (artboard == null || artboard.files == null) {
            return;
        }

        // The bar is started only when the display settings ask for it; onImageLoaded and
        // showLoadError stop it again.
        if (uiPreferences.shouldShowArtboardProgress()) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.progressiveStart();
        }

        String previewPath = null;
        String previewFixedPath = null;

        for (String file : ArtboardUtils.getNormalizedFiles(artboard)) {
            ImageRequest.ImageKind imageKind = ImageRequest.kindFromFile(file);
            ImageRequest imageRequest = ImageRequest.create(artboard, imageKind, optionsProvider);
            imageRequest.setScaled(true);

            File storageFile = ImageHelper.getStorageFile(getActivity(), imageRequest.getCacheKey());

            // A file with no storage location is skipped entirely: it is neither used from the
            // cache nor requested.
            if (storageFile == null) {
                continue;
            }

            if (storageFile.exists()) {
                Timber.d("cache exists for " + imageKind);

                String path = storageFile.getAbsolutePath();

                if (imageKind == ImageRequest.ImageKind.Fixed) {
                    previewFixedPath = path;
                } else {
                    previewPath = path;
                }
            } else {
                final ImageRequest.ImageKind kind = imageKind;

                connection.requestImage(imageRequest, new ImageCallback() {
                    @Override
                    public void onRequestComplete(String id, String path) {
                        // The request may finish after the fragment is gone, so isAdded is checked
                        // before any UI work.
                        if (!isAdded()) {
                            return;
                        }
                        Timber.d("onArtboardImageRequestComplete " + kind);


                        // Posted so that loadBitmapFiles, which reads the view state, runs on the
                        // handler's thread. The kind captured from the loop decides whether the
                        // path is the fixed image or the full one.
                        handler.post(() -> {
                            if (kind == ImageRequest.ImageKind.Fixed) {
                                loadBitmapFiles(null, path);
                            } else {
                                loadBitmapFiles(path, null);
                            }
                        });
                    }

                    @Override
                    public void onRequestFailure(String id) {
                        if (!isAdded()) {
                            return;
                        }
                        Timber.d("onArtboardImageRequestFailure");
                        // A single failed request switches the whole page to the error layout,
                        // even when other images of the same artboard loaded.
                        showLoadError();
                    }
                });
            }
        }

        final String finalFullPath = previewPath;
        final String finalFixedPath = previewFixedPath;

        // Posted even when both paths are null. decodeBitmaps then decodes nothing, but
        // setFlowViewBitmaps still updates the scale.
        handler.post(() -> {
            applyLoadedImages(finalFullPath, finalFixedPath);
        });
    }

    /**
     * Saves the current viewport before a new image replaces it, so updateScale can restore its
     * center, then decodes off the handler's thread. The artboard is looked up again here, so an
     * artboard that has been removed skips decoding.
     */
    private void loadBitmapFiles(final String fullPath, final String fixedPath) {
        Timber.d("loadBitmapFiles");
        if (flowView.isImageLoaded()) {
            state = flowView.getState();
        }
        final Artboard artboard = store.findArtboard(artboardId);

        if (artboard != null) {
            ThreadPools.getDefaultPool().execute(() -> decodeBitmaps(fullPath, artboard, fixedPath));
        } else {
            Timber.d("Not updating artboard image because artboard is null: " + artboardId);
        }
    }

    /**
     * Swaps the artboard view for the error layout and stops the progress bar. It shows the back
     * link only when there is a back stack, forces the toolbar visible, and hides the share action
     * through hasLoadError and a menu refresh.
     */
    private void showLoadError() {
        Timber.w("onImageLoadFailure: " + artboardId);
        flowView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            progressBar.progressiveStop();
        }

        errorBackView.setVisibility(store.hasBackStack() ? View.VISIBLE : View.GONE);
        uiPreferences.setToolbarVisible(true);
        errorBackView.setOnClickListener(this::onErrorBackClick);

        // pick white or black for the error image and text,
        // whichever contrasts more with the opaque background color
        int backgroundColor = getBackgroundColor();
        // calculateContrast needs an opaque background, so the artboard color is measured with its
        // alpha forced to 255.
        int errorCardBackground = ColorUtils.setAlphaComponent(backgroundColor, 255);

        double whiteContrast = ColorUtils.calculateContrast(Color.WHITE, errorCardBackground);
        double blackContrast = ColorUtils.calculateContrast(Color.BLACK, errorCardBackground);

        // A tie chooses black, because only a strictly higher white contrast picks white.
        if (whiteContrast > blackContrast) {
            // use white image and text
            errorImage.setImageResource(R.drawable.ic_error);
            errorBackView.setTextColor(Color.WHITE);
            errorMessageView.setTextColor(Color.WHITE);
        } else {
            // use black image and text
            errorImage.setImageResource(R.drawable.ic_error_inverted);
            errorBackView.setTextColor(Color.BLACK);
            errorMessageView.setTextColor(Color.BLACK);
        }

        hasLoadError = true;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * When write permission is already held, the share goes straight to shareImage. Otherwise it
     * goes through the Dexter request, which calls shareImage when the permission is granted.
     */
    private void requestShare() {
        if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            shareImage();
        }
    }

    /**
     * Starts a PrecacheTask for this artboard only if the navigator still has it.
     */
    private void startPreviewTask() {
        Artboard artboard = store.findArtboard(artboardId);
        if (artboard != null) {
            new PrecacheTask(artboard).execute();
        }
    }

    private void requestStoragePermission() {
        Timber.d("requestStoragePermission");

        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Timber.d("onPermissionGranted: " + response);
                        shareImage();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Timber.d("onPermissionDenied: " + response.getPermissionName());
                        Timber.d("onPermissionDenied: " + response.isPermanentlyDenied());
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        Timber.d("onPermissionRationaleShouldBeShown: " + permission);
                        if (getActivity() != null) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle("Extra Permissions");
                            alertDialog.setMessage("Crystal needs to be able to write to external storage to share files with other apps.");
                            // The dialog's Ok button resumes the paused permission request; the
                            // dialog defines no other button.
                            alertDialog.setPositiveButton("Ok", (dialog, which) -> token.continuePermissionRequest());
                            alertDialog.show();
                        }
                    }
                })
                .withErrorListener(error -> Timber.d("onError: " + error))
                .check();
    }

    /**
     * Shares the Full image. This request is built without setScaled(true), unlike the ones in
     * loadArtboardImages. A cached file is shared directly; otherwise the image is requested from
     * the connection, and with no connection the user gets a toast.
     */
    private void shareImage() {
        Artboard artboard = store.findArtboard(artboardId);
        if (getActivity() == null || artboard == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "couldn't share image", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Toast.makeText(getActivity(), "preparing image", Toast.LENGTH_SHORT).show();
        ExportOptions optionsProvider = componentRegistry.getConnectionCallback();
        ImageDownloader connection = componentRegistry.getConnection();
        ImageRequest request = ImageRequest.create(artboard, ImageRequest.ImageKind.Full, optionsProvider);
        File storageFile = ImageHelper.getStorageFile(getActivity(), request.getCacheKey());

        if (storageFile != null && storageFile.exists()) {
            shareImageFile(storageFile);
        } else if (connection != null) {
            connection.requestImage(request, new ImageCallback() {
                @Override
                public void onRequestComplete(String requestId, String imageFile) {
                    shareImageFile(new File(imageFile));
                }

                @Override
                public void onRequestFailure(String imageFile) {
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getActivity(), "couldn't share image", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(getActivity(), "couldn't share image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The PNG export runs on the thread pool, and the share intent is then started back on the
     * handler thread.
     */
    private void shareImageFile(final File storageFile) {
        ThreadPools.getDefaultPool().execute(() -> copyForSharing(storageFile));
    }

    private void updateChromeVisibility() {
        // the view may not have been created yet
        if (flowView != null) {
            // Pushes the current navigation and status bar flags into the view.
            flowView.setIsNavigationHidden(uiPreferences.isNavigationHidden());
            flowView.setIsStatusBarHidden(uiPreferences.isStatusBarHidden());
        }
    }

    private void updateBackground() {
        rootView.setBackgroundColor(getBackgroundColor());
    }

    /**
     * Pins both the minimum and the maximum scale to the fit scale, so the user cannot zoom away
     * from it, and recenters on the saved center. Nothing happens before the view has been
     * measured (width 0) or when the artboard is gone.
     */
    private void updateScale() {
        Artboard artboard = store.findArtboard(artboardId);

        if (flowView != null && artboard != null && flowView.getWidth() > 0) {
            float fitScale = computeFitScale(artboard, flowView.getHeight(), flowView.getWidth());
            // Only the saved center is reused; the saved scale is replaced by the fit scale.
            PointF startingCenter = state == null ? new PointF(0, 0) : state.getCenter();

            flowView.setMaxScale(fitScale);
            flowView.setMinScale(fitScale);
            flowView.setScaleAndCenter(fitScale, startingCenter);
        }
    }

    private void updateHitboxColor() {
        // The hitbox color comes from the navigator's background color setting, not from the
        // artboard itself.
        flowView.setHitboxColor(store.getBackgroundColor());
    }

    /**
     * Re-registers the listeners. For an image that was already loaded before the pause, it
     * replays onImageLoaded and hides the progress bar, so a resumed page does not keep a running
     * bar.
     */
    @Override
    public void onResume() {
        super.onResume();

        store.addListener(artboardListener);
        uiPreferences.addListener(visibilityListener);

        if (flowView != null && flowView.isImageLoaded()) {
            imageEventListener.onImageLoaded();
            progressBar.setVisibility(View.GONE);
            progressBar.setProgressiveStartActivated(false);
        }

        updateScale();
        flowView.setShowDragTutorial(store.shouldShowDragTutorial());
    }

    /**
     * Saved under the same key that newInstance uses. When a saved bundle exists,
     * onActivityCreated reads the value back and it takes precedence over the argument value
     * loaded in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (flowView != null) {
            outState.putSerializable("KEY_PHOTO_VIEW_STATE", flowView.getState());
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Returns null until an image has loaded. The result matches the state parameter of
     * newInstance, so it can carry the viewport over to a new instance.
     */
    public ImageViewState getPhotoViewState() {
        return (flowView != null && flowView.isImageLoaded()) ? flowView.getState() : null;
    }

    /**
     * Runs after onCreateView, so the views exist. It sets up the FlowView with zoom disabled and
     * an unbounded max scale until updateScale pins it, then starts loading. A missing artboard
     * still reaches loadArtboardImages, which returns early, and then shows the error layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Timber.d(String.format("onActivityCreated: %s", artboardId));

        if (savedInstanceState != null) {
            state = (ImageViewState) savedInstanceState.getSerializable("KEY_PHOTO_VIEW_STATE");
        }
        flowView.setOnImageEventListener(imageEventListener);

        flowView.setVisibility(View.VISIBLE);
        Artboard artboard = store.findArtboard(artboardId);

        if (artboard != null) {
            flowView.setArtboard(artboard);
        }

        flowView.setFlowViewListener(flowViewListener);
        flowView.setShowDragTutorial(store.shouldShowDragTutorial());
        flowView.setIsStatusBarHidden(uiPreferences.isStatusBarHidden());
        flowView.setIsNavigationHidden(uiPreferences.isNavigationHidden());
        flowView.setMaxScale(Float.MAX_VALUE);
        flowView.setZoomEnabled(false);

        updateHitboxColor();
        updateBackground();

        // Loading starts only after the listener, flags and colors are set, so the first decoded
        // image lands in a configured view.
        loadArtboardImages();
        startPreviewTask();

        if (artboard == null) {
            // the document no longer has this artboard
            showLoadError();
        }
    }

    /**
     * Reads the arguments and the singleton references before any view exists. The options menu
     * follows menu visibility here, and setUserVisibleHint updates it again later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            artboardId = getArguments().getString("KEY_ARTBOARD_ID");
            if (getArguments().containsKey("KEY_PHOTO_VIEW_STATE")) {
                state = (ImageViewState) getArguments().getSerializable("KEY_PHOTO_VIEW_STATE");
            }
        }

        store = ArtboardNavigator.getInstance();
        componentRegistry = ServerManager.getInstance();
        uiPreferences = DisplaySettings.getInstance();
        handler = new Handler();
        setHasOptionsMenu(isMenuVisible());
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return FragmentAnimations.createFragmentAnimation(enter, nextAnim, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_artboard_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress bar is hidden below and stays hidden until loadArtboardImages decides to
        // show it.
        rootView = (ViewGroup) inflater.inflate(com.zalbemex.crystal.R.layout.fragment_artboard, container, false);

        flowView = (FlowView) rootView.findViewById(com.zalbemex.crystal.R.id.artboard_imageview);
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.progress_bar);
        errorLayout = rootView.findViewById(R.id.layout_error);
        errorImage = (ImageView) rootView.findViewById(R.id.imageview_error);
        errorBackView = (TextView) rootView.findViewById(R.id.textview_error_back);
        errorMessageView = (TextView) rootView.findViewById(R.id.textview_error_message);

        progressBar.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.zalbemex.crystal.R.id.share) {
            requestShare();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hiding the page schedules recycleTask after the transition animation time. Showing the page
     * cancels any pending recycle and reloads the images if the view is not ready.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This method may be called before onCreate, when handler is still null; in that case
        // nothing is scheduled or cancelled.
        if (handler != null) {
            if (!isVisibleToUser) {
                handler.postDelayed(recycleTask, getResources().getInteger(com.zalbemex.crystal.R.integer.transitionAnimTime));
            } else {
                handler.removeCallbacks(recycleTask);
            }
        }

        if (isVisibleToUser && flowView != null) {
            if (!flowView.isReady()) {
                loadArtboardImages();
            }
        }

        setHasOptionsMenu(isMenuVisible());
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Keeps the viewport so updateScale can reuse its center after resume. The listeners are
     * removed so no navigator or settings callback reaches this fragment while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");

        if (flowView.isImageLoaded()) {
            state = flowView.getState();
        }

        store.removeListener(artboardListener);
        uiPreferences.removeListener(visibilityListener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The share action is hidden after a load error; the item is looked up by id, so it must
        // exist in menu_artboard_fragment.
        menu.findItem(R.id.share).setVisible(!hasLoadError);
    }
}

/*
 * Shows each artboard as a row with two image slots, one for Fixed images and one for the other
 * kind. Binding a row sizes its images, resets its state and calls loadImages, which shows files
 * already on disk and downloads missing ones through the ServerManager connection. Every async
 * callback compares the holder's bound id with the artboard's hashCode and drops results for a row
 * that has since been rebound. A file that fails to decode is deleted and fetched once more; a
 * second failure shows the error view. When both slots are loaded, the progress bar fades out.
 */
package com.zalbemex.crystal.views.adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalbemex.crystal.ArtboardUtils;
import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.LastModifiedKey;
import com.zalbemex.crystal.ModelInterfaces.ExportOptions;
import com.zalbemex.crystal.ModelInterfaces.ImageCallback;
import com.zalbemex.crystal.ModelInterfaces.ImageDownloader;
import com.zalbemex.crystal.ModelInterfaces.ImageRequest;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.analytics.ServerManager;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.views.diff.ListDiffer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArtboardAdapter extends RecyclerView.Adapter<ArtboardAdapter.ArtboardViewHolder>
{
    private final Activity activity;
	private final List<Artboard> artboards;
	/**
	 * Screen width divided by height, for example 1080 / 1920 = 0.5625; it caps row width in
	 * onBindViewHolder.
	 */
	private final float screenAspect;
	private final ListDiffer<Artboard> differ;
	private final RequestManager requestManager;
    /**
     * The no-argument Handler posts to the looper of the thread that builds the adapter, so the
     * delayed retries in displayImage run there.
     */
    private final Handler handler;
	// downloaded files that failed to decode and were fetched once more
	private final Set<String> refetchedFiles = new HashSet<>();
	private ImageDownloader imageLoader;
	private final ExportOptions exportOptions;

	private ArtboardClickListener clickListener;

	public interface ArtboardClickListener
	{
		void onArtboardClick(Artboard object, View v);
	}

	ArtboardAdapter(Activity activity, List<Artboard> artboards)
	{
		this.activity = activity;

        // The caller's list is copied, so clearing and refilling it in updateArtboards never
        // touches the caller's list.
        this.artboards = new ArrayList<>();
		this.artboards.addAll(artboards);

        this.handler = new Handler();
		differ = new ListDiffer<>(artboards);
		requestManager = Glide.with(activity);
        this.imageLoader = ServerManager.getInstance().getConnection();
        this.exportOptions = ServerManager.getInstance().getConnectionCallback();

        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		this.screenAspect = (float) metrics.widthPixels / metrics.heightPixels;

		// Stable ids come from getItemId, which hashes the artboard id.
		setHasStableIds(true);
	}

	private void handleClick(Artboard object, View view)
	{
		clickListener.onArtboardClick(object, view);
	}

	private void loadImages(ArtboardViewHolder holder, Artboard artboard)
	{
		// Both flags start true, and each file found below clears the flag for its kind, so a kind
		// with no file counts as already loaded.
		holder.scrollableLoaded = true;
		holder.fixedLoaded = true;

		List<ImageRequest> newPending = new ArrayList<>();

		for (String file : ArtboardUtils.getNormalizedFiles(artboard))
		{
			final ImageRequest.ImageKind kind = ImageRequest.parseKind(file);
			if (kind == ImageRequest.ImageKind.Fixed)
			{
				holder.fixedLoaded = false;
			}
			else
			{
				holder.scrollableLoaded = false;
			}

			// Each file gives one request for its kind; a missing or absent stored file is
			// downloaded, and an existing one is shown at once.
			final ImageRequest request = ImageRequest.create(artboard, kind, exportOptions);
            final File stored = ImageHelper.getStorageFile(activity, request.getFileName());
			if (stored == null || !stored.exists()) {
                newPending.add(request);
                imageLoader.download(request, new ImageCallback() {
                    @Override
                    public void onSuccess(String key, String localFile) {
                        // The holder may have been rebound to another artboard while downloading,
                        // so a mismatched id drops the result.
                        if (holder.getBoundId() != artboard.hashCode()) {
                            // Ghost
                            return;
                        }

                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }

						// This removes the request from whatever list the holder holds when the
						// callback runs, which may not be the one built here.
						holder.pendingRequests.remove(request);
						displayImage(localFile, holder, artboard, kind);
					}

					@Override
					public void onFailure(String key) {
						if (holder.getBoundId() != artboard.hashCode()) {
							// Ghost
							return;
						}

						if (activity == null || activity.isDestroyed()) {
							return;
						}

						holder.pendingRequests.remove(request);
						showError(holder);
					}
				});
			} else {
                displayImage(stored.getAbsolutePath(), holder, artboard, kind);
            }
		}

		// The list replaces the previous one, and onViewRecycled cancels the requests it holds.
		holder.pendingRequests = newPending;
	}

	private void showError(@NonNull ArtboardViewHolder holder)
	{
		// Alpha is cleared instead of visibility, so onBindViewHolder can bring the bar back by
		// setting alpha to 1.
		holder.progressBar.setAlpha(0.0f);
		holder.errorView.setVisibility(View.VISIBLE);
	}

	/*
	 * Loads the image from disk.
	 */
	private void displayImage(String file,
							  ArtboardViewHolder holder,
							  Artboard artboard,
							  ImageRequest.ImageKind kind) {
		final ImageView imageView =
				kind == ImageRequest.ImageKind.Fixed
						? holder.fixedImage
						: holder.scrollableImage;

		// The image view is chosen first, but nothing loads into it if the holder is now bound to
		// another artboard.
		if (holder.getBoundId() != artboard.hashCode()) {
			// Ghost
			return;
		}

		if (activity != null && !activity.isDestroyed()) {
			final File f = new File(file);
			RequestBuilder<Drawable> thumbnail = requestManager
					.load(Uri.fromFile(f));
			RequestBuilder<Drawable> builder = thumbnail
					.listener(new RequestListener<Drawable>() {
						// Deleting the file makes loadImages treat it as missing and download it
						// again; it reloads every file of the artboard and resets both loaded
						// flags.
						private void deleteAndReload(File f,
													 ArtboardViewHolder holder,
													 Artboard artboard) {
							if (holder.getBoundId() != artboard.hashCode()) {
								// Ghost
								return;
							}
							if (f.exists()) {
								f.delete();
							}
							loadImages(holder, artboard);
						}

						@Override
						public boolean onLoadFailed(@Nullable GlideException e,
													Object model,
													Target<Drawable> target,
													boolean isFirstResource) {
							if (holder.getBoundId() != artboard.hashCode()) {
								// Ghost
								return true;
							}
							// Set.add returns false when the path is already there, which means
							// this file has already been refetched once.
							if (!refetchedFiles.add(f.getPath())) {
								// it failed again after being fetched once more
								showError(holder);
								return true;
							}
							// The retry waits 1000 ms on the handler; returning true keeps Glide
							// from passing the failure on to the image view.
							handler.postDelayed(() -> deleteAndReload(f, holder, artboard),
									1000);
							return true;
						}

						@Override
						public boolean onResourceReady(Drawable resource,
													   Object model,
													   Target<Drawable> target,
													   DataSource dataSource,
													   boolean isFirstResource) {
							if (holder.getBoundId() != artboard.hashCode()) {
								// Ghost
								return false;
							}
							// Removing the path after a success lets a later decode failure of the
							// same file earn a new refetch.
							refetchedFiles.remove(f.getPath());
							if (kind == ImageRequest.ImageKind.Fixed) {
								holder.fixedLoaded = true;
							} else {
								holder.scrollableLoaded = true;
							}
							// The fade starts only when both kinds are in, and onBindViewHolder
							// cancels it when the holder is rebound.
							if (holder.scrollableLoaded
									&& holder.fixedLoaded) {
								holder.fadeAnimator =
										ObjectAnimator.ofFloat(holder.progressBar,
												"alpha",
												0.f);
								holder.fadeAnimator.start();
							}
							// Returning false lets Glide set the drawable on the image view as
							// usual.
							return false;
						}
					}).downsample(DownsampleStrategy.FIT_CENTER);
			// The signature built from the file becomes part of Glide's cache key, so a
			// re-downloaded file is not served from the old cache entry.
			RequestBuilder<Drawable> nofade =
					(RequestBuilder<Drawable>) builder
							.signature(new LastModifiedKey(f));
			// Only images that are not Fixed get LockedCenterCrop, filled with the artboard's
			// background color; Fixed images keep the FIT_CENTER downsample alone.
			RequestBuilder<Drawable> gen =
					(RequestBuilder<Drawable>) ((kind != ImageRequest.ImageKind.Fixed)
							? nofade.transform(new LockedCenterCrop(
							ArtboardUtils.getBackgroundColor(activity, artboard)))
							: nofade);
			gen.into(imageView);
		}
	}

	void updateArtboards(List<Artboard> items)
	{
		this.artboards.clear();
		this.artboards.addAll(items);

		// The differ is given the new contents, and DiffUtil then sends per-item insert, remove
		// and change events instead of a full refresh.
		differ.setItems(artboards);

		DiffUtil.DiffResult result = DiffUtil.calculateDiff(differ);
		result.dispatchUpdatesTo(this);
	}

	@Override
	public void onBindViewHolder(@NonNull ArtboardViewHolder holder, int position)
	{
		Artboard artboard = artboards.get(position);

		int defaultHeight = holder.scrollableImage.getLayoutParams().height;
		// For example, a 400 px slot height on a 0.5625 screen gives 225 px, and a 1920x1080
		// viewport gives round(400 * 1920 / 1080) = 711, so the width is 225.
		int screenWidth  = Math.round(defaultHeight * screenAspect);

		int expectedWidth = Math.round((float) (defaultHeight * artboard.safeViewport().width) / artboard.safeViewport().height);

		// Don't be smarter than the screen
		int desiredWidth = Math.min(screenWidth, expectedWidth);

		holder.scrollableImage.getLayoutParams().width = desiredWidth;
		holder.fixedImage.getLayoutParams().width = desiredWidth;

		holder.scrollableImage.requestLayout();
		holder.fixedImage.requestLayout();

		int backgroundColor = ArtboardUtils.getBackgroundColor(activity, artboard);
		holder.frame.setBackgroundColor(backgroundColor);

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		holder.nameText.setText(artboard.name);
		// onBindViewHolder can be called multiple times with different rows per holder
		holder.setBoundId(artboard.hashCode());
		// The bound id is set before the reset, so callbacks from the previous artboard already
		// see a mismatch; both views are then emptied and their Glide requests cleared.
		holder.scrollableImage.setImageDrawable(null);
		holder.fixedImage.setImageDrawable(null);
		requestManager.clear(holder.fixedImage);
		requestManager.clear(holder.scrollableImage);
		if (holder.fadeAnimator != null && holder.fadeAnimator.isStarted())
		{
			holder.fadeAnimator.cancel();
		}
		// The bar is made fully visible again and the error view hidden, undoing a fade or an
		// error left by the previous row.
		holder.progressBar.setAlpha(1.0f);
		holder.errorView.setVisibility(View.GONE);

		loadImages(holder, artboard);

		holder.frame.setOnClickListener(view -> handleClick(artboard, view));
	}

	@NonNull
	@Override
	public ArtboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		ViewGroup itemView =
				(ViewGroup) LayoutInflater.from(parent.getContext())
										  .inflate(R.layout.list_item_artboard, parent, false);

		return new ArtboardViewHolder(itemView);
	}

    @Override
    public void onViewRecycled(@NonNull ArtboardViewHolder holder) {
        // Downloads still pending for a recycled holder are cancelled; the bound-id checks cover
        // results that arrive anyway.
        if (holder.pendingRequests != null) {
            for (ImageRequest i : holder.pendingRequests) {
                imageLoader.cancel(i);
            }
        }
        super.onViewRecycled(holder);
    }

    void setClickListener(ArtboardClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	@Override
	public int getItemCount() { return artboards.size(); }

	@Override
	public long getItemId(int position) { return artboards.get(position).id.hashCode(); }

	static class ArtboardViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Holds artboard.hashCode() of the row last bound; every async callback compares against
		 * it.
		 */
		private int boundArtboardId;

		final View frame;
		final ImageView scrollableImage;
		final ImageView fixedImage;
		final ProgressBar progressBar;
		final TextView nameText;
		final View errorView;

		boolean scrollableLoaded;
		boolean fixedLoaded;
		List<ImageRequest> pendingRequests;

		ObjectAnimator fadeAnimator;

		int getBoundId()
		{
			return boundArtboardId;
		}

		void setBoundId(int boundArtboardId)
		{
			this.boundArtboardId = boundArtboardId;
		}

		ArtboardViewHolder(@NonNull ViewGroup itemView)
		{
			super(itemView);

			frame = itemView.findViewById(R.id.image_frame);
			scrollableImage = itemView.findViewById(R.id.artboard_imageview_scrollable);
			fixedImage = itemView.findViewById(R.id.artboard_imageview_fixed);
			progressBar = itemView.findViewById(R.id.progress_bar);
			nameText = itemView.findViewById(R.id.name_textview);
			errorView = itemView.findViewById(R.id.imageview_error);
		}
	}
}

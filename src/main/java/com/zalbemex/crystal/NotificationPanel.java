/*
 * Models up to three stacked notification rows for a RecyclerView: a download row, a rating prompt
 * and an email-list prompt. It supplies the adapter-facing count, ids, view types, holder creation
 * and binding. Each row appears when its state is not NONE, always in the order download, rating,
 * email. A row's view type and stable id are its state's ordinal plus a per-kind offset (1231,
 * 123, 1331). Setters are expected to run on the main thread; they update the fields, then tell
 * registered listeners whether a row appeared, disappeared or changed, and at which position.
 * Click handlers in the bound rows feed back into these setters or into listener callbacks.
 */
package com.zalbemex.crystal;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.zalbemex.crystal.analytics.Analytics;
import com.zalbemex.crystal.analytics.DocumentStatusManager;

import timber.log.Timber;

public class NotificationPanel {

    /**
     * The name appears in the download titles, and the id is passed to onDocumentRequested;
     * setDocument sets both together.
     */
    @Nullable
    private String documentName, documentId;

    @NonNull
    private DownloadState downloadState = DownloadState.NONE;

    @NonNull
    private RatingState ratingState = RatingState.NONE;

    @NonNull
    private EmailState emailState = EmailState.NONE;

    /**
     * Download fraction, which animateProgress turns into a 0 to 100 bar value.
     */
    private float progress;

    /**
     * Shown in the missing-files subtitles, total first and then downloaded.
     */
    private int downloadedFileCount;
    private int totalFileCount;

    public static final Object PAYLOAD_VIEW_UPDATE = "PAYLOAD_VIEW_UPDATE";
    /**
     * Copy-on-write, so each notification loop iterates over a snapshot; a listener that adds or
     * removes listeners during a callback does not disturb the loop.
     */
    private final CopyOnWriteArrayList<NotificationListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * A single animator shared by all progress binds; a running one is cancelled before the next
     * is created, so two animators never drive the bar at once.
     */
    @Nullable
    private ValueAnimator progressAnimator;

    /**
     * Callbacks fired by the setters. In onStateChanged, the first flag tells whether a row's
     * state changed rather than only its content, and position is the index of the affected row.
     */
    public interface NotificationListener {
        void onDownloadStarted();
        void onDismissed();
        void onRetryRequested();
        void onDocumentRequested(String documentId);
        void onStateChanged(boolean stateChanged, boolean animate, int position);
    }

    /**
     * The download row's view type and id are the ordinal plus 1231, so reordering these constants
     * changes those numbers.
     */
    public enum DownloadState {
        NONE,
        DOWNLOAD_PROGRESS,
        DOWNLOAD_SUCCESS,
        DOCUMENT_ERROR_MISSING_FILES,
        DOWNLOAD_ERROR_MISSING_FILES,
        DOWNLOAD_OUTDATED,
    }

    /**
     * The rating row's view type and id are the ordinal plus 123. PROMPT uses the primary layout;
     * POSITIVE and NEGATIVE use the secondary one.
     */
    public enum RatingState {
        NONE,
        PROMPT,
        POSITIVE,
        NEGATIVE,
    }

    /**
     * The email row's view type and id are the ordinal plus 1331; SUBMIT uses the secondary
     * layout, which has the input field.
     */
    public enum EmailState {
        NONE,
        PROMPT,
        SUBMIT,
    }

    /**
     * Holder for every download state except DOWNLOAD_PROGRESS; root receives the row click
     * listener.
     */
    public static class BasicViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView subtitleView;
        final ImageView iconView;
        final View actionButton;

        final ViewGroup root;

        BasicViewHolder(ViewGroup root) {
            super(root);
            this.root = root;
            this.titleView = root.findViewById(R.id.textview_title);
            this.subtitleView = root.findViewById(R.id.textview_subtitle);
            this.iconView = root.findViewById(R.id.imageview);
            this.actionButton = root.findViewById(R.id.action_button);
        }
    }

    public static class RatingViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView bodyView;
        public final View positiveButton;
        public final View negativeButton;

        RatingViewHolder(ViewGroup root) {
            super(root);
            this.titleView = root.findViewById(R.id.textview_title);
            this.bodyView = root.findViewById(R.id.textview_body);
            this.positiveButton = root.findViewById(R.id.action_positive);
            this.negativeButton = root.findViewById(R.id.action_negative);
        }
    }

    public static class EmailViewHolder extends RecyclerView.ViewHolder {
        public final TextView bodyView;
        public final View positiveButton;
        public final View negativeButton;
        public final EditText emailInput;
        /**
         * Kept so that a rebind can remove the watcher it added last time before adding a new one;
         * otherwise watchers would pile up on a recycled input.
         */
        TextWatcher emailWatcher;

        EmailViewHolder(ViewGroup root) {
            super(root);
            final TextView titleView = root.findViewById(R.id.textview_title);
            this.bodyView = root.findViewById(R.id.textview_body);
            this.positiveButton = root.findViewById(R.id.action_positive);
            this.negativeButton = root.findViewById(R.id.action_negative);
            this.emailInput = root.findViewById(R.id.editext);
        }
    }

    /**
     * Holder for the DOWNLOAD_PROGRESS row; animateProgress drives its bar.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        private final ProgressBar progressBar;
        final ViewGroup root;

        ProgressViewHolder(ViewGroup root) {
            super(root);
            this.root = root;
            this.titleView = root.findViewById(R.id.textview_title);
            final TextView subtitleView = root.findViewById(R.id.textview_subtitle);
            this.progressBar = root.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Fills the download row for the current downloadState. The cast must match the holder created
     * for this view type: DOWNLOAD_PROGRESS expects a ProgressViewHolder and the other states a
     * BasicViewHolder. NONE binds nothing.
     */
    private void bindDownloadViewHolder(Activity activity, RecyclerView.ViewHolder holder) {

        final Resources res = activity.getResources();

        if (downloadState == DownloadState.DOWNLOAD_PROGRESS) {
            final ProgressViewHolder progressHolder = (ProgressViewHolder) holder;

            final String titleText = String.format(res.getString(R.string.pages_notification_title_downloading), documentName);
            progressHolder.titleView.setText(titleText);

            // Animates from whatever the recycled bar currently shows to the new value.
            animateProgress(progressHolder, progress);

            // A null listener makes the progress row non-clickable.
            bindClickListener(progressHolder.root, null);

        } else if (downloadState == DownloadState.DOWNLOAD_SUCCESS) {
            final BasicViewHolder basicHolder = (BasicViewHolder) holder;
            basicHolder.titleView.setText(res.getString(R.string.pages_notification_title_downloaded));
            final String subtitleText = String.format(res.getString(R.string.pages_notification_subtitle_downloaded), documentName);
            basicHolder.subtitleView.setText(subtitleText);
            basicHolder.iconView.setImageResource(R.drawable.ic_downloaded_inverted);
            basicHolder.actionButton.setVisibility(View.VISIBLE);
            // Only the success row shows the action button, and clicking the row asks listeners to
            // open documentId.
            bindClickListener(basicHolder.root, this::onDownloadClick);

        } else if (downloadState == DownloadState.DOWNLOAD_OUTDATED) {
            final BasicViewHolder basicHolder = (BasicViewHolder) holder;
            basicHolder.titleView.setText(res.getString(R.string.pages_notification_title_outdated));
            basicHolder.subtitleView.setText(res.getString(R.string.pages_notification_subtitle_outdated));
            basicHolder.iconView.setImageResource(R.drawable.ic_sync_error_inverted);
            basicHolder.actionButton.setVisibility(View.GONE);
            bindClickListener(basicHolder.root, this::onOutdatedClick);

        } else if (downloadState == DownloadState.DOWNLOAD_ERROR_MISSING_FILES) {
            final BasicViewHolder basicHolder = (BasicViewHolder) holder;
            basicHolder.titleView.setText(res.getString(R.string.pages_notification_title_missing));

            // The format arguments are the total count and then the downloaded count, for example
            // 12 and 9.
            final String subtitleText = String.format(res.getString(R.string.pages_notification_subtitle_missing), totalFileCount, downloadedFileCount);
            basicHolder.subtitleView.setText(subtitleText);

            basicHolder.iconView.setImageResource(R.drawable.ic_sync_error_inverted);
            basicHolder.actionButton.setVisibility(View.GONE);
            bindClickListener(basicHolder.root, this::onMissingFilesClick);

        } else if (downloadState == DownloadState.DOCUMENT_ERROR_MISSING_FILES) {
            final BasicViewHolder basicHolder = (BasicViewHolder) holder;
            basicHolder.titleView.setText(res.getString(R.string.pages_notification_title_missing));

            final String subtitleText = String.format(res.getString(R.string.pages_notification_subtitle_missing_offline), totalFileCount, downloadedFileCount);
            basicHolder.subtitleView.setText(subtitleText);

            basicHolder.iconView.setImageResource(R.drawable.ic_sync_error_inverted);
            basicHolder.actionButton.setVisibility(View.GONE);
            // The offline missing-files row has no click action, unlike the download variant,
            // which retries.
            bindClickListener(basicHolder.root, null);
        }
    }

    /**
     * Binds the email row: PROMPT wires the accept and decline buttons, and SUBMIT validates the
     * typed address. NONE binds nothing.
     */
    private void bindEmailViewHolder(Activity activity, RecyclerView.ViewHolder holder) {

        final EmailViewHolder emailHolder = (EmailViewHolder) holder;

        if (emailState == EmailState.PROMPT) {
            emailHolder.negativeButton.setOnClickListener(this::onDeclineEmail);
            emailHolder.positiveButton.setOnClickListener(this::onAcceptEmail);
            String body = DocumentStatusManager.getInstance().getEmailListRequestBody();
            emailHolder.bodyView.setText(body);
        } else if (emailState == EmailState.SUBMIT) {
            // Submit starts disabled, and each text change enables it only while
            // FeedbackUtils.isValidEmail accepts the current text.
            emailHolder.positiveButton.setEnabled(false);
            emailHolder.emailInput.removeTextChangedListener(emailHolder.emailWatcher);
            emailHolder.emailInput.addTextChangedListener(emailHolder.emailWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    final String email = emailHolder.emailInput.getText().toString();
                    boolean valid = FeedbackUtils.isValidEmail(email);
                    emailHolder.positiveButton.setEnabled(valid);
                }
            });

            // The keyboard action and the button both submit through the same validation.
            emailHolder.emailInput.setOnEditorActionListener((v, actionId, event) -> onEmailSubmitted(emailHolder, holder, activity, v, actionId, event));
            emailHolder.positiveButton.setOnClickListener(v -> onEmailSubmitClick(emailHolder, holder, activity, v));
        }
    }

    /**
     * Binds the rating row for ratingState. PROMPT only wires the buttons; POSITIVE and NEGATIVE
     * also set a follow-up title and body text from DocumentStatusManager.
     */
    private void bindRatingViewHolder(Activity activity, RecyclerView.ViewHolder holder) {

        final RatingViewHolder ratingHolder = (RatingViewHolder) holder;

        if (ratingState == RatingState.PROMPT) {
            ratingHolder.negativeButton.setOnClickListener(this::onRateNegative);
            ratingHolder.positiveButton.setOnClickListener(this::onRatePositive);

        } else if (ratingState == RatingState.POSITIVE) {
            ratingHolder.titleView.setText(activity.getString(R.string.rating_prompt_positive_title));
            ratingHolder.bodyView.setText(DocumentStatusManager.getInstance().getRateRequestBody());
            ratingHolder.negativeButton.setOnClickListener(this::onDeclineRating);
            ratingHolder.positiveButton.setOnClickListener(v -> onAcceptRating(activity, v));

        } else if (ratingState == RatingState.NEGATIVE) {
            ratingHolder.titleView.setText(activity.getString(R.string.rating_prompt_negative_title));
            ratingHolder.bodyView.setText(DocumentStatusManager.getInstance().getFeedbackRequestBody());
            ratingHolder.negativeButton.setOnClickListener(this::onDeclineFeedback);
            ratingHolder.positiveButton.setOnClickListener(v -> onAcceptFeedback(activity, v));
        }
    }

    /**
     * Logs the acceptance, opens the store intent from FeedbackUtils, then clears the rating row.
     */
    private void onAcceptRating(Activity activity, View v) {
        Analytics.getInstance().logEvent(AnalyticsEvent.ACCEPT_RATE_REQUEST);
        final Intent storeIntent = FeedbackUtils.getStoreIntent(activity);
        activity.startActivity(storeIntent);
        setRatingState(RatingState.NONE);
    }

    private void onDeclineRating(View v) {
        Analytics.getInstance().logEvent(AnalyticsEvent.DECLINE_RATE_REQUEST);
        setRatingState(RatingState.NONE);
    }

    private void onDeclineFeedback(View v) {
        Analytics.getInstance().logEvent(AnalyticsEvent.DECLINE_FEEDBACK_REQUEST);
        setRatingState(RatingState.NONE);
    }

    private void onAcceptFeedback(Activity activity, View v) {
        Analytics.getInstance().logEvent(AnalyticsEvent.ACCEPT_FEEDBACK_REQUEST);
        FeedbackUtils.sendFeedback(activity, FeedbackUtils.getFeedbackAddress(), "email");
        setRatingState(RatingState.NONE);
    }

    /**
     * A positive answer moves the row to POSITIVE with animation, and that state asks for a store
     * rating.
     */
    private void onRatePositive(View v) {
        Analytics.getInstance().logEvent(AnalyticsEvent.RATE_POSITIVELY);
        updateRatingState(RatingState.POSITIVE, true);
    }

    /**
     * A negative answer moves the row to NEGATIVE, and that state asks for feedback by email
     * instead.
     */
    private void onRateNegative(View v) {
        Analytics.getInstance().logEvent(AnalyticsEvent.RATE_NEGATIVELY);
        updateRatingState(RatingState.NEGATIVE, true);
    }

    /**
     * Button path: an invalid address does nothing. A valid one clears the email row, hides the
     * keyboard, saves the address and logs the submission.
     */
    private void onEmailSubmitClick(EmailViewHolder emailHolder, RecyclerView.ViewHolder holder, Activity activity, View v) {
        final String email = emailHolder.emailInput.getText().toString();
        if (FeedbackUtils.isValidEmail(email)) {
            Timber.d("submit email: " + ((EmailViewHolder) holder).emailInput.getText().toString());
            setEmailState(EmailState.NONE);
            FeedbackUtils.hideKeyboard(activity, emailHolder.emailInput);
            Analytics.getInstance().saveUserEmail(email);
            Analytics.getInstance().logClick(AnalyticsEvent.SUBMIT_EMAIL_LIST);
        }
    }

    /**
     * Editor-action path with the same steps. It returns true only for a valid address, so the
     * action is consumed; false leaves the editor to its default handling.
     */
    private boolean onEmailSubmitted(EmailViewHolder emailHolder, RecyclerView.ViewHolder holder, Activity activity, TextView v, int actionId, KeyEvent event) {
        final String email = emailHolder.emailInput.getText().toString();
        if (FeedbackUtils.isValidEmail(email)) {
            Timber.d("submit email: " + ((EmailViewHolder) holder).emailInput.getText().toString());
            setEmailState(EmailState.NONE);
            FeedbackUtils.hideKeyboard(activity, emailHolder.emailInput);
            Analytics.getInstance().saveUserEmail(email);
            Analytics.getInstance().logClick(AnalyticsEvent.SUBMIT_EMAIL_LIST);
            return true;
        }

        return false;
    }

    /**
     * Accepting moves the row from PROMPT to SUBMIT, which brings in the input layout through the
     * new view type.
     */
    private void onAcceptEmail(View view) {
        Analytics.getInstance().logClick(AnalyticsEvent.ACCEPT_EMAIL_LIST);
        setEmailState(EmailState.SUBMIT);
    }

    private void onDeclineEmail(View view) {
        Analytics.getInstance().logClick(AnalyticsEvent.DECLINE_EMAIL_LIST);
        setEmailState(EmailState.NONE);
    }

    /**
     * The missing-files row and the outdated row both ask listeners to retry.
     */
    private void onMissingFilesClick(View view) {
        for(NotificationListener listener : listeners) {
            listener.onRetryRequested();
        }
    }

    private void onOutdatedClick(View view) {
        for(NotificationListener listener : listeners) {
            listener.onRetryRequested();
        }
    }

    private void onDownloadClick(View view) {
        for(NotificationListener listener : listeners) {
            listener.onDocumentRequested(documentId);
        }
    }

    /**
     * Recovers the state from the view type: 1232 - 1231 = 1 is DOWNLOAD_PROGRESS and gets the
     * progress layout, and every other state gets the basic layout.
     */
    private RecyclerView.ViewHolder createDownloadViewHolder(ViewGroup parent, int viewType) {
        final DownloadState state = DownloadState.values()[viewType - 1231];
        switch (state) {
            case DOWNLOAD_PROGRESS: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.list_item_notification_progress, parent, false);
                return new ProgressViewHolder(itemView);
            }
            default: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.list_item_notification_basic, parent, false);
                return new BasicViewHolder(itemView);
            }
        }
    }

    /**
     * The view type is 123 + ordinal: 125 and 126 (POSITIVE and NEGATIVE) inflate the secondary
     * layout, and 124 (PROMPT) inflates the primary one.
     */
    private RecyclerView.ViewHolder createRatingViewHolder(ViewGroup parent, int viewType) {
        final RatingState state = RatingState.values()[viewType - 123];
        switch (state) {
            case POSITIVE:
            case NEGATIVE: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.list_item_notification_rating_secondary, parent, false);
                return new RatingViewHolder(itemView);
            }
            default: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.list_item_notification_rating_primary, parent, false);
                return new RatingViewHolder(itemView);
            }
        }
    }

    /**
     * The view type is 1331 + ordinal: 1333 (SUBMIT) inflates the secondary layout with the input
     * field, and 1332 (PROMPT) inflates the primary one.
     */
    private RecyclerView.ViewHolder createEmailViewHolder(ViewGroup parent, int viewType) {
        EmailState state = EmailState.values()[viewType - 1331];
        switch (state) {
            case SUBMIT: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.list_item_notification_email_secondary, parent, false);
                return new EmailViewHolder(itemView);
            }
            default: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.list_item_notification_email_primary, parent, false);
                return new EmailViewHolder(itemView);
            }
        }
    }

    private void animateProgress(ProgressViewHolder progressHolder, float progress) {
        final ProgressBar progressBar = progressHolder.progressBar;
        final int oldProgress = progressBar.getProgress();

        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        // Converts the fraction to a percent; for example, 0.375 becomes Math.round(37.5) = 38.
        final int newProgress = Math.round(progress * 100);

        progressAnimator = ValueAnimator.ofInt(oldProgress, newProgress);
        progressAnimator.setDuration(300);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());


        progressAnimator.addUpdateListener(animation -> {
            final int newProgress1 = (Integer) animation.getAnimatedValue();
            progressBar.setProgress(newProgress1);
        });

        // A detached bar gets the final value directly instead of an animation.
        if (progressBar.isAttachedToWindow()) {
            progressAnimator.start();
        } else {
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * A null listener also clears clickable and focusable, so the row gives no touch feedback.
     */
    private void bindClickListener(View root, @Nullable View.OnClickListener listener) {
        root.setClickable(listener != null);
        root.setFocusable(listener != null);
        root.setOnClickListener(listener);
    }

    /**
     * Public Interface
     */

    public int getItemCount() {
        // One row for each kind whose state is not NONE, so the count runs from 0 to 3.
        return 0
                + ((this.downloadState != DownloadState.NONE) ? 1 : 0)
                + ((this.ratingState != RatingState.NONE) ? 1 : 0)
                + ((this.emailState != EmailState.NONE) ? 1 : 0);
    }

    /**
     * Dispatches on the row's view type: 123..127 goes to rating, 1331..1334 to email, and
     * anything else to download. The two ranges cannot overlap.
     */
    public void onBindViewHolder(Activity activity, RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);
        if (viewType >= 123 && viewType <= 123 + RatingState.values().length) {
            bindRatingViewHolder(activity, holder);
        } else if (viewType >= 1331 && viewType <= 1331 + EmailState.values().length) {
            bindEmailViewHolder(activity, holder);
        } else {
            bindDownloadViewHolder(activity, holder);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= 123 && viewType <= 123 + RatingState.values().length) {
            return createRatingViewHolder(parent, viewType);
        } else if (viewType >= 1331 && viewType <= 1331 + EmailState.values().length) {
            return createEmailViewHolder(parent, viewType);
        } else {
            return createDownloadViewHolder(parent, viewType);
        }
    }

    /**
     * Stores the document fields. Listeners are told only when a download row exists, as a content
     * change at position 0, where the download row always sits.
     */
    public void setDocument(String documentId, String documentName, float progress) {
        ThreadGuard.assertMainThread();
        this.documentName = documentName;
        this.documentId = documentId;
        this.progress = progress;
        if (downloadState != DownloadState.NONE) {
            for(NotificationListener listener : listeners) {
                listener.onStateChanged(false, false, 0);
            }
        }
    }

    public void setRatingState(RatingState ratingState) {
        updateRatingState(ratingState, false);
    }

    public void setDownloadState(DownloadState downloadState) {
        updateDownloadState(downloadState, false);
    }

    /**
     * Does nothing when the state is unchanged. Otherwise each listener gets onDismissed when the
     * row goes to NONE, onDownloadStarted when it comes from NONE, or onStateChanged at position 0
     * for a switch between visible states.
     */
    public void updateDownloadState(DownloadState downloadState, boolean animate) {
        ThreadGuard.assertMainThread();
        final DownloadState oldState = this.downloadState;
        if (oldState != downloadState) {

            this.downloadState = downloadState;

            for(NotificationListener listener : listeners) {
                if (downloadState == DownloadState.NONE) {
                    listener.onDismissed();
                } else if (oldState == DownloadState.NONE) {
                    listener.onDownloadStarted();
                } else {
                    listener.onStateChanged(true, animate, 0);
                }
            }
        }
    }

    /**
     * Same pattern as the download row; a rating row leaving NONE also fires onDownloadStarted.
     * The row sits at position 1 behind a download row, or at 0 without one.
     */
    public void updateRatingState(RatingState ratingState, boolean animate) {
        ThreadGuard.assertMainThread();
        final RatingState oldState = this.ratingState;
        if (oldState != ratingState) {

            this.ratingState = ratingState;

            for(NotificationListener listener : listeners) {
                if (ratingState == RatingState.NONE) {
                    listener.onDismissed();
                } else if (oldState == RatingState.NONE) {
                    listener.onDownloadStarted();
                } else {
                    listener.onStateChanged(true, animate, downloadState == DownloadState.NONE ? 0 : 1);
                }
            }
        }
    }

    /**
     * Always animated. The email row is last, so its position is getItemCount() - 1; for example,
     * that is 1 with a download row and no rating row.
     */
    public void setEmailState(EmailState emailState) {
        ThreadGuard.assertMainThread();
        final EmailState oldState = this.emailState;
        if (oldState != emailState) {
            this.emailState = emailState;
            for(NotificationListener listener : listeners) {
                if (emailState == EmailState.NONE) {
                    listener.onDismissed();
                } else if (oldState == EmailState.NONE) {
                    listener.onDownloadStarted();
                } else {
                    listener.onStateChanged(true, true, getItemCount() - 1);
                }
            }
        }
    }

    /**
     * Content-only update for the download row; nothing is sent while that row is hidden.
     */
    public void setProgress(float progress) {
        ThreadGuard.assertMainThread();
        this.progress = progress;
        if (downloadState != DownloadState.NONE) {
            for(NotificationListener listener : listeners) {
                listener.onStateChanged(false, false, 0);
            }
        }
    }

    /**
     * The counts feed the missing-files subtitles. As with setProgress, listeners hear of the
     * change only while a download row is shown.
     */
    public void setFileCounts(int downloadedFileCount, int totalFileCount) {
        ThreadGuard.assertMainThread();
        this.downloadedFileCount = downloadedFileCount;
        this.totalFileCount = totalFileCount;
        if (downloadState != DownloadState.NONE) {
            for(NotificationListener listener : listeners) {
                listener.onStateChanged(false, false, 0);
            }
        }
    }

    public void addListener(NotificationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NotificationListener listener) {
        listeners.remove(listener);
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * Position must be below getItemCount(), because the list holds one id for each visible row.
     */
    public long getItemId(int position) {
        final List<Long> titles = getItemIds();
        return titles.get(position);
    }

    /**
     * Rebuilt in row order on every call, and the ids equal the view types; for example,
     * DOWNLOAD_PROGRESS plus rating PROMPT gives [1232, 124]. The ranges 1231 to 1236, 123 to 126
     * and 1331 to 1333 do not overlap, and a state change changes the id.
     */
    public List<Long> getItemIds() {
        final List<Long> titleIds = new ArrayList<>();

        if (downloadState != DownloadState.NONE) {
            titleIds.add((long) downloadState.ordinal() + 1231); // add an offset to avoid collisions with rating state ids
        }
        if (ratingState != RatingState.NONE) {
            titleIds.add((long) ratingState.ordinal() + 123);
        }
        if (emailState != EmailState.NONE) {
            titleIds.add((long) emailState.ordinal() + 1331); // add an offset to avoid collisions with rating & download state ids
        }

        return titleIds;
    }

    /**
     * Returns -1 for a position past the last row.
     */
    public int getItemViewType(int position) {
        final List<Long> items = getItemIds();
        if (position < items.size()) {
            return items.get(position).intValue();
        }
        return -1;
    }
}

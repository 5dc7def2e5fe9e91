/*
 * Animates a view from its start bounds to its end bounds using copies drawn in the scene root's
 * overlay. The start and end capture calls record each view's layout bounds and window position,
 * and the start capture also keeps a bitmap of the view. createAnimator returns null unless both
 * captures hold bounds and those bounds differ. It builds four overlay views: an image copy and a
 * colour copy of the start view, a colour circle, and an end-sized colour view. Phase one runs
 * circular reveals at startRadius, fades the colour copy in and moves three views along one path;
 * phase two reveals the end view out to its half diagonal.
 */
package com.zalbemex.crystal;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class CircleTransition extends Transition {
    /**
     * Keys for the bounds and position entries; the image entry is stored under a third key that
     * this array does not list.
     */
    private static final String[] transitionProperties = { "circleTransition:bounds", "circleTransition:position"};
    /**
     * Colour of the overlay views and the circle; grey unless changed by setColor or by the XML
     * attribute.
     */
    private int color = Color.GRAY;

    public CircleTransition() {
    }

    public CircleTransition(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of the CircleTransition styleable is read as the colour, with the current colour
        // as the fallback when the attribute is absent.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, Styleable.CircleTransition);
        setColor(styledAttributes.getColor(0, getColor()));
        // The TypedArray is recycled once its single value has been read.
        styledAttributes.recycle();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public String[] getTransitionProperties() {
        return transitionProperties;
    }

    /**
     * Bounds are parent-relative, but the position is in window coordinates, so createAnimator can
     * subtract the scene root's window position to get offsets inside the overlay.
     */
    private void captureValues(TransitionValues transitionValues) {
        final View view = transitionValues.view;
        transitionValues.values.put("circleTransition:bounds", new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
        int[] position = new int[2];
        transitionValues.view.getLocationInWindow(position);
        transitionValues.values.put("circleTransition:position", position);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        final View view = transitionValues.view;

        // Views with zero width or height store nothing, so createAnimator finds no bounds and
        // returns null.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }

        captureValues(transitionValues);
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        final View view = transitionValues.view;

        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }

        // The bitmap is needed because the overlay copies are built from it after the real view
        // may have changed.
        captureValues(transitionValues);

        Bitmap b;

        // If the view has a background image use it otherwise render the view
        if (view.getBackground() instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) view.getBackground();
            b = bd.getBitmap();
            transitionValues.values.put("circleTransition:image", b);
        } else {
            // Without a bitmap background the view is drawn into an ARGB_8888 bitmap of its own
            // size; a bitmap background is kept at its own size, which sets the overlay sizes
            // below.
            b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            view.draw(c);
            transitionValues.values.put("circleTransition:image", b);

        }
    }
    
    @Override
    public Animator createAnimator(final ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // A view missing from either scene gets no animator.
        if (startValues == null || endValues == null) {
            return null;
        }

        Rect startRect = (Rect) startValues.values.get("circleTransition:bounds");
        Rect endRect = (Rect) endValues.values.get("circleTransition:bounds");

        // When the bounds are unchanged there is nothing to move, so no animator is made.
        if (startRect == null || endRect == null || startRect.equals(endRect)) {
            return null;
        }

        Bitmap b = (Bitmap) startValues.values.get("circleTransition:image");
        // The image copy uses the start bitmap's size, not the view's current size.
        BitmapDrawable d = new BitmapDrawable(b);
        final View v = createOverlayView(sceneRoot, b.getWidth(), b.getHeight(), d);

        // Create an overlay view of the correct color
        ColorDrawable colorDrawable = new ColorDrawable(color);
        final View cv = createOverlayView(sceneRoot, b.getWidth(), b.getHeight(), colorDrawable);

        int[] sceneRootLocation = new int[2];
        sceneRoot.getLocationInWindow(sceneRootLocation);
        int[] startPos = ((int[]) startValues.values.get("circleTransition:position"));
        // Example: a start view at window (200, 500) with the scene root at (0, 80) gives an
        // overlay offset of (200, 420).
        int originalLeft = startPos[0] - sceneRootLocation[0];
        int originalTop = startPos[1] - sceneRootLocation[1];
        // Overlay views are laid out at (0, 0), so translation alone places them.
        v.setTranslationX(originalLeft);
        v.setTranslationY(originalTop);

        cv.setTranslationX(originalLeft);
        cv.setTranslationY(originalTop);

        final View endView = endValues.view;

        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        sd.getPaint().setColor(color);

        getDiagonalRadius(cv);
        // Example: a 100x60 start copy gives 30 and a 400x300 end view gives 150, so both reveals
        // start at 30.
        int startRadius = Math.min(getMinHalfSize(cv), getMinHalfSize(endView));

        // Take the start view position and centre the color circle over it
        final View colorView = createOverlayView(sceneRoot, startRadius * 2, startRadius * 2, sd);
        // Centres the circle on the start copy: a 100-wide copy and a 60-wide circle add (100 -
        // 60) / 2 = 20 to the offset.
        float startX = ((int[]) startValues.values.get("circleTransition:position"))[0] - sceneRootLocation[0] + (v.getWidth() - colorView.getWidth()) / 2;
        float startY = ((int[]) startValues.values.get("circleTransition:position"))[1] - sceneRootLocation[1] + (v.getHeight() - colorView.getHeight()) / 2;

        colorView.setTranslationX(startX);
        colorView.setTranslationY(startY);
        colorView.setVisibility(View.INVISIBLE);

        // The colour copy fades in through colorAlpha, and the real end view stays transparent at
        // this point.
        cv.setAlpha(0);
        endView.setAlpha(0);

        // Reveal the color and image views
        Animator revealColorAnimator = createRevealAnimator(cv, startRadius, startRadius);
        revealColorAnimator.addListener(new RevealEndListener(this, cv, v));
        Animator revealImageAnimator = createRevealAnimator(v, startRadius, startRadius);

        // Fade the color view
        final Animator colorAlpha = ObjectAnimator.ofFloat(cv, View.ALPHA, 0f, 1f);

        int[] endPos = ((int[]) endValues.values.get("circleTransition:position"));
        // Same centring as the start, but over the end view, so the path ends with the circle
        // centred on the target.
        final float endX = endPos[0] - sceneRootLocation[0] + ((endView.getWidth() - colorView.getWidth()) / 2);
        final float endY = endPos[1] - sceneRootLocation[1] + ((endView.getHeight() - colorView.getHeight()) / 2);

        Path path = getPathMotion().getPath(startX, startY, endX, endY);
        // The one path drives the circle, the image copy and the colour copy, so the three move in
        // step.
        final Animator colorMove = ObjectAnimator.ofFloat(colorView, View.TRANSLATION_X, View.TRANSLATION_Y, path);
        final Animator imageMove = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, View.TRANSLATION_Y, path);
        final Animator colorViewMove = ObjectAnimator.ofFloat(cv, View.TRANSLATION_X, View.TRANSLATION_Y, path);

        // The end colour view gets the end view's size and position and starts invisible.
        final View endColorView = createOverlayView(sceneRoot, endView.getWidth(), endView.getHeight(), colorDrawable);
        endColorView.setVisibility(View.INVISIBLE);

        float endSceneX = ((int[]) endValues.values.get("circleTransition:position"))[0] - sceneRootLocation[0];
        float endSceneY = ((int[]) endValues.values.get("circleTransition:position"))[1] - sceneRootLocation[1];
        endColorView.setTranslationX(endSceneX);
        endColorView.setTranslationY(endSceneY);

        // Half the diagonal reaches the corners from the centre: a 400x300 end view gives 250.
        float revealRadius = getDiagonalRadius(endView);

        colorMove.addListener(new FadeInListener(this, endColorView, endView));
        colorMove.setInterpolator(new AccelerateDecelerateInterpolator());

        final Animator colorViewAlpha2 = ObjectAnimator.ofFloat(endColorView, View.ALPHA, 1f, 0f);
        // The end view is revealed from the start circle size out to full coverage while its
        // colour layer fades from 1 to 0.
        final Animator revealImageAnimator2 = createRevealAnimator(endView, startRadius, revealRadius);

        final Animator colorViewReveal = createRevealAnimator(endColorView, startRadius, revealRadius);
        // TransitionEndListener receives the scene root and all four overlay views.
        colorViewReveal.addListener(new TransitionEndListener(this, sceneRoot, v, cv, colorView, endColorView));

        // Phase two: the end reveals and the colour fade, 300 ms together.
        AnimatorSet s2 = new AnimatorSet();
        s2.playTogether(colorViewAlpha2, revealImageAnimator2, colorViewReveal);
        s2.setInterpolator(new DecelerateInterpolator());
        s2.setDuration(300);

        // Phase one: the start reveals, the fade in and the three moves, 300 ms together.
        AnimatorSet s = new AnimatorSet();

        s.playTogether(revealColorAnimator, revealImageAnimator, colorAlpha, colorMove, imageMove, colorViewMove);
        s.setDuration(300);


        AnimatorSet s3 = new AnimatorSet();
        // Phase two starts only after phase one ends, so the whole animator runs two 300 ms
        // phases.
        s3.playSequentially(s, s2);

        return s3;
    }

    /**
     * Overlay children are not laid out by their parent, so each one is measured and laid out by
     * hand to the exact size, at the origin, before it is added to the overlay.
     */
    private View createOverlayView(final ViewGroup sceneRoot, int width, int height, Drawable background) {
        View view = new OverlayView(sceneRoot.getContext());
        view.setBackground(background);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        sceneRoot.getOverlay().add(view);
        return view;
    }

    private Animator createRevealAnimator(View v, float startRadius, float endRadius) {
        // The reveal is centred on the view's middle; the result is wrapped in
        // RevealAnimatorWrapper before it is returned.
        Animator r = ViewAnimationUtils.createCircularReveal(v, v.getWidth() / 2, v.getHeight() / 2, startRadius, endRadius);
        return new RevealAnimatorWrapper(r);
    }

    static float getDiagonalRadius(View v) {
        // sqrt(w² + h²) / 2; the squares are int products, so a 300x400 view gives sqrt(250000) /
        // 2 = 250.
        return (float) (Math.sqrt((float) (v.getWidth() * v.getWidth()) + (v.getHeight() * v.getHeight())) / 2);
    }

    static int getMinHalfSize(View v) {
        // Uses integer halves: a 101x60 view gives min(50, 30) = 30.
        return Math.min(v.getWidth() / 2, v.getHeight() / 2);
    }
}

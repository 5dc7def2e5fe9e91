/*
 * Shows a zoomable artboard image and draws tappable rectangles over its layers, plus fixed top
 * and bottom images for layers pinned to the viewport. setArtboard supplies the layers, the
 * artboard size and the viewport, and setFixedBitmaps supplies the fixed images; getLayerRect
 * needs both to place a layer on screen. A single tap runs getLayerRect-based hit tests and
 * reports a flow or back action to the listener. A tap that misses fades the hitboxes in, then out
 * again after a delay. Two-finger vertical drags draw a tinted region with text while moving and
 * report one of four swipe callbacks on release.
 */
package com.zalbemex.crystal.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.GestureDetectorCompat;

import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.zalbemex.crystal.R;
import com.zalbemex.crystal.ArtboardUtils;
import com.zalbemex.crystal.ModelInterfaces.FlowViewListener;
import com.zalbemex.crystal.models.Artboard;
import com.zalbemex.crystal.models.BoundingRect;
import com.zalbemex.crystal.models.Layer;
import com.zalbemex.crystal.models.Viewport;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class FlowView extends SubsamplingScaleImageView implements View.OnTouchListener {

    /**
     * Converted to pixels with the screen density in initView.
     */
    private static final float HITBOX_STROKE_WIDTH_DP = 1.5f;
    /**
     * Milliseconds that the hint stays visible before hideHintRunnable starts fading it out.
     */
    private static final float HINT_PERSIST_DURATION = 400;
    /**
     * 255 * 0.75 = 191.25, rounded to 191.
     */
    private static final int ALPHA_DRAG_TUTORIAL = Math.round(255 * 0.75f);

    /**
     * Alpha of fillPaint and strokePaint is reset on every draw from flowHintAlpha, so only their
     * RGB persists between draws.
     */
    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();
    /**
     * Color of dimPaint is replaced on each drawDragHint call.
     */
    private final Paint dimPaint = new Paint();

    private final Paint bitmapPaint = new Paint();

    private GestureDetectorCompat gestureDetector;
    private FlowViewListener flowListener;

    private int fromColor;
    private int accentColor;
    /**
     * Both values are in pixels. touchSlop is the vertical movement that turns a two-finger touch
     * into a visible drag. dragThreshold is the movement that counts as a swipe on release and
     * gives full color in drawDragHint.
     */
    private int touchSlop;
    private int dragThreshold;

    /**
     * Filled by setArtboard, which copies the artboard's layers into this list instead of keeping
     * the artboard's own list.
     */
    private List<Layer> layers = new ArrayList<>();
    /**
     * Only when this is true and a layer is flagged as fixed does getLayerRect use the
     * fixed-bitmap placement.
     */
    private boolean isFixedArtboard;
    private int artboardWidth;
    private int artboardHeight;
    /**
     * Used only by the fixed-layer path of getLayerRect, whose width and height give the scale and
     * the top/bottom split.
     */
    private Viewport viewport;

    private Runnable hideHintRunnable;
    private Handler handler;

    private ValueAnimator hintAnimator;
    private float flowHintAlpha;

    private TextPaint textPaint;

    private boolean isDragging;
    private boolean isStatusBarHidden;
    private boolean isNavigationHidden;
    private boolean showDragTutorial;

    /**
     * Both are null while no two-finger touch is in progress. They are set and cleared by
     * handleTwoFingerTouch and read by drawDragTutorials.
     */
    private PointF dragStartPoint;
    private PointF dragCurrentPoint;

    private Bitmap fixedTopBitmap;
    private Bitmap fixedBottomBitmap;
    /**
     * Width in pixels shared by both fixed bitmaps, or -1 when neither is set. While it is -1,
     * getLayerRect returns null for fixed layers.
     */
    private int fixedBitmapWidth = -1;

    public FlowView(Context context, AttributeSet attr) {
        super(context, attr);
        textPaint = new TextPaint();
        initView(context);
    }

    /***
     * Call this to begin a tween animation between our current alpha and the given alpha
     */
    private void animateHintAlpha(float newAlpha) {
        // Cancelling first makes the new fade start from the current mid-animation value rather
        // than racing the old animator.
        if (hintAnimator != null && hintAnimator.isRunning()) {
            hintAnimator.cancel();
        }
        // The animator sets the value by the property name, through setFlowHintAlpha, so the name
        // must match the accessors. The duration is 300 ms.
        hintAnimator = ObjectAnimator.ofFloat(this, "flowHintAlpha", newAlpha).setDuration(300);
        hintAnimator.start();
    }

    /***
     * Given a point in source image coordinates, are we inside a layer?
     *
     * @param fixedLayers - whether to test layers of fixed, or scrolling items
     * @param location - the source image location to test
     */
    private boolean hitTestLayers(boolean fixedLayers, PointF location) {
        // Layers are checked in list order, and the first one whose on-screen rectangle contains
        // the point wins.
        Layer tappedLayer = null;
        boolean didHitAnyContainer = false;
        for (Layer layer : layers) {

            boolean fixedToViewport = layer.isFixedToViewport == 1;

            // Go through only fixed or scrolling layers, based on `fixedLayers` parameter
            if (fixedToViewport != fixedLayers) {
                continue;
            }

            Rect layerRect = getLayerRect(layer);
            // The source point is mapped back to view pixels because getLayerRect returns
            // view-space rectangles. A null result from the conversion means nothing can match.
            PointF viewPoint = sourceToViewCoord(location);
            if (viewPoint != null && layerRect != null && layerRect.contains(Math.round(viewPoint.x), Math.round(viewPoint.y))) {
                tappedLayer = layer;
                break;
            }
        }

        // Based on intent, enter either the next flow, or tell our gateway listener that we need to navigate back
        if (tappedLayer != null) {
            if (flowListener != null) {
                if (tappedLayer.flow.isBackAction) {
                    flowListener.onBackAction();
                } else {
                    flowListener.onFlowSelected(tappedLayer.flow);
                }
            }
            // The result is true on any hit, even with no listener, so the caller stops looking
            // and skips the hint.
            didHitAnyContainer = true;
        }

        return didHitAnyContainer;
    }

    private void hideHint() {
        animateHintAlpha(0);
    }

    /***
     * Internal handler for all touch events that include two fingers.
     * Drag down from top of status bar to show status bar.
     * Drag up from bottom of navigation bar to show navigation bar
     */
    private boolean handleTwoFingerTouch(final MotionEvent motionEvent) {
        // This is only called while exactly two pointers are down. The drag therefore starts at
        // ACTION_POINTER_DOWN, and the gesture ends at ACTION_POINTER_UP when one finger lifts.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Remember where the drag started
                dragStartPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                dragCurrentPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                // Only vertical distance counts. Example: with a touchSlop of 12 px, a 13 px
                // vertical move starts drawing the drag hint.
                if (dragStartPoint != null && Math.abs(dragCurrentPoint.y - dragStartPoint.y) > touchSlop) {
                    isDragging = true;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (dragStartPoint != null) {
                    PointF dragEndPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                    // Example at density 3 (threshold 90 px), height 2000: start y 300, end y 400
                    // gives droppedBelow. Start y 300 is in the top half, so onSwipeDownTop is
                    // called. A move of 90 px or less reports nothing.
                    boolean droppedBelow = dragEndPoint.y - dragStartPoint.y > dragThreshold;
                    boolean droppedAbove = dragStartPoint.y - dragEndPoint.y > dragThreshold;

                    if (flowListener != null) {
                        if (droppedBelow) {
                            if (dragStartPoint.y < getHeight() / 2) {
                                flowListener.onSwipeDownTop();
                            } else {
                                flowListener.onSwipeDownBottom();
                            }
                        } else if (droppedAbove) {
                            if (dragStartPoint.y < getHeight() / 2) {
                                flowListener.onSwipeUpTop();
                            } else {
                                flowListener.onSwipeUpBottom();
                            }
                        }
                    }
                    // The state is cleared even when no swipe was reported, so the next two-finger
                    // touch starts fresh.
                    dragStartPoint = null;
                    dragCurrentPoint = null;
                    isDragging = false;
                    invalidate();
                }
                break;
        }
        // onTouchEvent ignores this value and always returns the superclass result.
        return true;
    }

    /***
     * If user is dragging regions of the screen ( based on touch events ), we draw a visual effect.
     * This method handles drawing the actual scrim and text. See the two fingers touch handler for when
     * `dragStartPoint` and `dragCurrentPoint` are modified.
     */
    private void drawDragTutorials(Canvas canvas) {
        // Draws specific tutorial based on exact drag position
        if (isDragging && dragStartPoint != null && dragCurrentPoint != null) {
            float dragDelta = dragCurrentPoint.y - dragStartPoint.y;

            // The screen half is chosen by where the drag started, not where the finger is now.
            if (dragStartPoint.y < getHeight() / 2f) {
                // Movement only counts in the direction that would toggle the status bar: down
                // when it is hidden, up when it is shown. Movement the other way clamps to 0.
                float dragAbsolute = isStatusBarHidden ? Math.max(dragDelta, 0) : Math.min(dragDelta, 0);
                // The region grows or shrinks from the middle line. Example: height 2000 and a
                // drag of -150 give a region from 0 to 850.
                Rect dragRegion = new Rect(0, 0, getWidth(), Math.round(dragAbsolute + (getHeight() / 2f)));
                drawDragHint(
                        canvas,
                        dragAbsolute,
                        dragRegion,
                        isStatusBarHidden ? "Drag down to show status bar" : "Drag up to hide status bar",
                        0.25f
                );
            } else {
                // This mirrors the top case, with up counting when the navigation is hidden. The
                // region's top edge moves from the middle, for example 1000 + 120 = 1120 for a 120
                // px downward drag.
                float dragAbsolute = isNavigationHidden ? Math.min(dragDelta, 0) : Math.max(dragDelta, 0);
                int top = Math.round(dragAbsolute + (getHeight() / 2f));
                Rect dragRegion = new Rect(0, top, getWidth(), getHeight());
                drawDragHint(
                        canvas,
                        dragAbsolute,
                        dragRegion,
                        isNavigationHidden ? "Drag up to show navigation" : "Drag down to hide navigation",
                        0.75f
                );
            }

        }

        // Regardless of dragging, draw the drag tutorial for both regions
        if (showDragTutorial) {
            Rect top = new Rect(0, 0, getWidth(), Math.round(getHeight() / 2f));
            drawDragHint(
                    canvas,
                    0,
                    top,
                    isStatusBarHidden ? "Drag down with two fingers to show the status bar" : "Drag up with two fingers to hide the status bar",
                    0.25f
            );

            Rect bottom = new Rect(0, Math.round(getHeight() / 2f), getWidth(), getHeight());
            drawDragHint(
                    canvas,
                    0f,
                    bottom,
                    isNavigationHidden ? "Drag up with two fingers to show the navigation bar" : "Drag down with two fingers to hide the navigation bar",
                    0.75f
            );
        }
    }

    /***
     * Draws scrim and text to indicate a swipe/drag.
     * Color of drag scrim transitions with tapped region,
     * text position is specific to that region
     */
    private void drawDragHint(Canvas canvas, float dragAbsolute, Rect dragRegion, String message, float textTopOffsetPercentage) {
        // Squaring the progress makes the accent appear slowly at first. Example: threshold 90 and
        // drag 45 give progress 0.5, which blends 25% toward the accent color.
        float dragProgress = Math.abs(dragAbsolute) / dragThreshold;
        dragProgress = Math.min(1, dragProgress);
        int dragColor = ColorUtils.blendARGB(fromColor, accentColor, dragProgress * dragProgress);
        // The blended color's alpha is replaced, so the scrim is always 191/255 opaque whatever
        // the drag progress.
        dragColor = ColorUtils.setAlphaComponent(dragColor, ALPHA_DRAG_TUTORIAL);
        dimPaint.setColor(dragColor);
        canvas.drawRect(dragRegion, dimPaint);

        // Text wraps to 80% of the view width and is centered by offsetting it by half of the
        // remaining 20%.
        int width = Math.round(getWidth() * 0.8f);

        StaticLayout layout = new StaticLayout(message, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        // save/restore keeps the translation from shifting anything drawn after the hint.
        canvas.save();
        canvas.translate(Math.round((getWidth() - width) / 2f), textTopOffsetPercentage * getHeight());
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * These rectangles are reused by drawFixedBitmaps on each frame instead of being allocated per
     * draw.
     */
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();

    /***
     * Draw top and bottom images ( if present ) to represent any fixed layers
     */
    private void drawFixedBitmaps(Canvas canvas) {
        ImageViewState state = getState();
        if (state == null) return;

        // The scale maps fixed-bitmap pixels to the on-screen width of the main image. Example:
        // source width 375 at scale 2 is 750 px, so with a 750 px bitmap the factor is 1.0.
        float scaleFactor = Math.round(getSWidth() * state.getScale()) / (float) fixedBitmapWidth;

        int width = Math.round(fixedBitmapWidth * scaleFactor);
        // The bitmaps are horizontally centered to match the main image. Example: view width 1080
        // and a 750 px image give left 165.
        int left = Math.round((getWidth() - width) / 2f);

        // This is the vertical letterbox gap when the scaled image is shorter than the view, and 0
        // when it fills or overflows the view.
        int y = Math.max(0, Math.round((getHeight() - (getSHeight() * state.getScale())) / 2f));

        if (fixedTopBitmap != null) {
            int fixedTopBitmapHeight = Math.round(fixedTopBitmap.getHeight() * scaleFactor);
            srcRect.set(0, 0, fixedBitmapWidth, fixedTopBitmap.getHeight());
            dstRect.set(left, y, left + width, y + fixedTopBitmapHeight);
            canvas.drawBitmap(fixedTopBitmap, srcRect, dstRect, bitmapPaint);
        }

        if (fixedBottomBitmap != null) {
            int fixedBottomBitmapHeight = Math.round(fixedBottomBitmap.getHeight() * scaleFactor);

            srcRect.set(0, 0, fixedBitmapWidth, fixedBottomBitmap.getHeight());
            // The bottom bitmap is anchored to the view's bottom edge, raised by the same
            // letterbox gap.
            dstRect.set(left, getHeight() - fixedBottomBitmapHeight - y, left + width, getHeight() - y);
            canvas.drawBitmap(fixedBottomBitmap, srcRect, dstRect, bitmapPaint);
        }
    }

    /***
     * Draw interactive hitboxes for sketch "groups"
     */
    private void drawLayerHitboxes(Canvas canvas, boolean drawFixedLayers) {

        if (flowHintAlpha <= 0) {
            return;
        }

        // At full hint alpha the fill is round(255 * 0.35) = 89 and the stroke is opaque. This
        // overrides the alpha set by setHitboxColor.
        fillPaint.setAlpha(Math.round(flowHintAlpha * 255 * 0.35f));

        strokePaint.setAlpha(Math.round(255 * flowHintAlpha));

        for (Layer layer : layers) {

            boolean fixedToViewport = layer.isFixedToViewport == 1;

            // Draw only fixed or scrolling layers, based on `drawFixedLayers` parameter
            if (fixedToViewport != drawFixedLayers) {
                continue;
            }

            // Don't draw backAction if the flow can't navigate back
            if (layer.flow.isBackAction && !flowListener.canNavigateBack()) {
                continue;
            }

            Rect layerRect = getLayerRect(layer);
            if (layerRect == null) {
                continue;
            }

            canvas.drawRect(layerRect, fillPaint);
            canvas.drawRect(layerRect, strokePaint);
        }
    }

    @Keep
    public float getFlowHintAlpha() {
        return flowHintAlpha;
    }

    /**
     * Sizes are converted from dp with round-half-up. Example: at density 3, the stroke is 1.5 * 3
     * + 0.5 = 5 px, touchSlop is 12 px and dragThreshold is 90 px.
     */
    void initView(Context context) {
        setOnTouchListener(this);

        // Get DP
        float density = context.getResources().getDisplayMetrics().density;

        // The default hitbox color is the same orange for fill (half alpha) and stroke.
        // setHitboxColor replaces both.
        int fillColor = Color.argb(Math.round(255 * 0.5f), 245, 152, 0);
        int strokeColor = Color.rgb(245, 152, 0);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth((int) (HITBOX_STROKE_WIDTH_DP * density + 0.5f));

        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setColor(Color.argb(ALPHA_DRAG_TUTORIAL, 0, 0, 0));

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize((int) (20 * density + 0.5f));

        fromColor = 0xFF000000;
        accentColor = ContextCompat.getColor(getContext(), R.color.theme_color_2);

        touchSlop = (int) (4 * density + 0.5f);
        dragThreshold = (int) (30 * density + 0.5f);

        handler = new Handler();
        hideHintRunnable = () -> {
            hideHint();
        };

        // The gesture detector receives every event from onTouchEvent. It handles taps and long
        // presses, while the superclass handles panning and zooming.
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (flowListener != null) {
                    flowListener.onDoubleTap();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Any first touch dismisses the drag tutorial and tells the listener, then reports
                // the touch down. Returning true keeps the detector tracking the gesture so tap
                // and long-press callbacks can fire.
                if (flowListener != null) {

                    if (showDragTutorial) {
                        showDragTutorial = false;
                        invalidate();
                        flowListener.onTwoFingerCancel();
                    }

                    flowListener.onTouchDown();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                FlowView.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (flowListener != null) {
                    flowListener.onLongPress();
                }
            }

            /***
             * Tap on the FlowView, if we're tapping hitboxes, handle it. If not show the hint briefly
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Timber.d("onSingleTapConfirmed");
                if (isReady()) {
                    PointF touchPoint = new PointF(e.getX(), e.getY());
                    // Hit testing works in source coordinates, which hitTestLayers converts back
                    // to view space.
                    touchPoint = viewToSourceCoord(touchPoint);

                    // Fixed layers are tested first because they are drawn above the scrolling
                    // ones. The short-circuit means at most one layer triggers a listener call.
                    boolean hitAnyElement = hitTestLayers(true, touchPoint) || hitTestLayers(false, touchPoint);

                    if (hitAnyElement) {
                        performClick();
                        return true;
                    } else {
                        animateHintAlpha(1);
                        // Hide the hint again after a delay
                        handler.removeCallbacks(hideHintRunnable);
                        handler.postDelayed(hideHintRunnable, (long) HINT_PERSIST_DURATION);
                        invalidate();
                    }
                }

                return false;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isReady()) {
            return;
        }

        // The layer order is: scrolling hitboxes under the fixed bitmaps, fixed hitboxes above the
        // bitmaps, and drag hints over everything.
        drawLayerHitboxes(canvas, false);

        drawFixedBitmaps(canvas);

        drawLayerHitboxes(canvas, true);
        drawDragTutorials(canvas);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets each event continue to onTouchEvent.
        return false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Events with exactly two pointers also go to the drag handler. The superclass still
        // receives them, so pinch zoom keeps working during a drag.
        if (event.getPointerCount() == 2) {
            handleTwoFingerTouch(event);
        }
        return super.onTouchEvent(event);
    }

    /***
     * Get the on-screen bounds of a layer
     */
    @Nullable
    Rect getLayerRect(Layer layer) {
        BoundingRect boundingRect = layer.boundingRect;

        // A layer flagged as fixed is placed like a scrolling layer when the artboard has no fixed
        // files.
        boolean layerIsFixedToViewport = layer.isFixedToViewport == 1 && isFixedArtboard;

        PointF upperLeft;
        PointF lowerRight;

        int x = boundingRect.x;
        int y = boundingRect.y;
        float x1 = x;
        float y1 = y;
        float x2 = boundingRect.x + boundingRect.width;
        float y2 = boundingRect.y + boundingRect.height;
        if(layerIsFixedToViewport) {

            // Fixed layers can only be placed against the fixed bitmaps, so without them, or
            // before the image state exists, there is no rectangle.
            if (fixedBitmapWidth < 0 || getState() == null) {
                return null;
            }

            // Fixed layers are placed relative to the fixed bitmaps, scaled by the viewport width
            float scaleFactor = Math.round(getSWidth() * getState().getScale()) / (float) fixedBitmapWidth;
            int width = Math.round(fixedBitmapWidth * scaleFactor);
            int left = Math.round((getWidth() - width) / 2f);
            int scaledY = Math.max(0, Math.round((getHeight() - (getSHeight() * getState().getScale())) / 2f));

            // This converts viewport units to screen pixels. Example: a 750 px display width over
            // a 375-unit viewport gives 2.
            float resizeScaleFactor = width / (float) viewport.width;

            // Below or above center vertically
            if(y1 > viewport.height / 2) {

                float artboardHeightBelowViewportBottom = artboardHeight - viewport.height;

                float viewY1 = (artboardHeightBelowViewportBottom - (artboardHeight - y1)) * resizeScaleFactor;
                float viewX1 = x1 * resizeScaleFactor;

                float artboardHeightAfterBottom = (viewport.height - y2);
                artboardHeightAfterBottom = artboardHeightAfterBottom * resizeScaleFactor;
                float viewY2 = getHeight() - artboardHeightAfterBottom - scaledY;

                float viewX2 = x2 * resizeScaleFactor;

                upperLeft = new PointF(viewX1 + left, viewY1 + getHeight() - scaledY);
                lowerRight = new PointF(viewX2 + left, viewY2);

            } else {

                float scale = width / (float) viewport.width;

                // Placed from the top
                upperLeft = new PointF(x1 * scale + left, y1 * scale + scaledY);
                lowerRight = new PointF(x2 * scale + left, y2 * scale + scaledY);
            }
        } else {
            // Artboard units are scaled to source-image pixels before the view mapping. Example:
            // artboard width 375 and source width 750 turn x 100 into 200.
            float sourceX1 = (x1 / (float) artboardWidth) * getSWidth();
            float sourceY1 = (y1 / (float) artboardHeight) * getSHeight();
            float sourceX2 = (x2 / (float) artboardWidth) * getSWidth();
            float sourceY2 = (y2 / (float) artboardHeight) * getSHeight();

            upperLeft = sourceToViewCoord(sourceX1, sourceY1);
            lowerRight = sourceToViewCoord(sourceX2, sourceY2);
        }

        // A null corner from sourceToViewCoord means no rectangle can be made.
        if (upperLeft == null || lowerRight == null) {
            return null;
        }

        int screenX1 = Math.round(upperLeft.x);
        int screenY1 = Math.round(upperLeft.y);
        int screenX2 = Math.round(lowerRight.x);
        int screenY2 = Math.round(lowerRight.y);
        return new Rect(screenX1, screenY1, screenX2, screenY2);
    }

    @Override
    public void recycle() {
        // Bitmaps passed to setFixedBitmaps are recycled here too, so callers must not reuse them
        // after this call.
        super.recycle();
        if (fixedBottomBitmap != null) {
            fixedBottomBitmap.recycle();
            fixedBottomBitmap = null;
        }
        if (fixedTopBitmap != null) {
            fixedTopBitmap.recycle();
            fixedTopBitmap = null;
        }
    }

    public void setFixedBitmaps(Bitmap topBitmap, Bitmap bottomBitmap) {
        Timber.d("setFixedBitmaps");
        this.fixedTopBitmap = topBitmap;
        this.fixedBottomBitmap = bottomBitmap;

        // A single width is used for both bitmaps when drawing and placing fixed layers. It is
        // taken from the top bitmap first.
        if (topBitmap != null) {
            fixedBitmapWidth = topBitmap.getWidth();
        } else if (bottomBitmap != null) {
            fixedBitmapWidth = bottomBitmap.getWidth();
        } else {
            // This does not redraw. The new bitmaps appear on the next invalidate.
            fixedBitmapWidth = -1;
        }
    }

    public void setArtboard(Artboard artboard) {
        isFixedArtboard = ArtboardUtils.hasFixedFiles(artboard);

        layers.clear();

        if (artboard.layers != null) {
            layers.addAll(artboard.layers);
        }

        artboardWidth = artboard.width;
        artboardHeight = artboard.height;

        // The viewport comes from safeViewport rather than a raw field, and the fixed-layer math
        // divides by its width.
        viewport = artboard.safeViewport();

        // Stopping any fade and zeroing the alpha hides the previous artboard's hitboxes
        // immediately.
        if (hintAnimator != null && hintAnimator.isRunning()) {
            hintAnimator.cancel();
        }

        flowHintAlpha = 0;

        invalidate();
    }

    @Keep
    public void setFlowHintAlpha(float flowHintAlpha) {
        this.flowHintAlpha = flowHintAlpha;
        // This is called on each animator frame, so each step redraws.
        invalidate();
    }

    public void setFlowViewListener(FlowViewListener listener) {
        this.flowListener = listener;
    }

    public void setHitboxColor(int fillColor) {
        strokePaint.setColor(fillColor);
        // The alpha given here is overwritten at draw time by flowHintAlpha, so only the RGB takes
        // effect.
        fillPaint.setColor(ColorUtils.setAlphaComponent(fillColor, Math.round(255 * 0.5f)));
    }

    public void setIsNavigationHidden(boolean isNavigationHidden) {
        // This only changes the drag direction and text on the next redraw, and does not
        // invalidate by itself.
        this.isNavigationHidden = isNavigationHidden;
    }

    public void setIsStatusBarHidden(boolean isStatusBarHidden) {
        this.isStatusBarHidden = isStatusBarHidden;
    }

    /***
     * Shows or hides the two finger drag tutorial
     */
    public void setShowDragTutorial(boolean showDragTutorial) {
        // The view redraws only when the value actually changes.
        if (this.showDragTutorial != showDragTutorial) {
            this.showDragTutorial = showDragTutorial;
            invalidate();
        }
    }
}

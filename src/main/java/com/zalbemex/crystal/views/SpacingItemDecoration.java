/*
 * Adds a fixed gap to the right of each RecyclerView item; the gap is given in dp and converted to
 * pixels once, at construction.
 */
package com.zalbemex.crystal.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(int spacing, Context context) {
        this.spacing = dpToPx(spacing, context);
    }

    private static int dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        // 160 dpi is the baseline density, so 10 dp at 480 dpi gives 10 × 3 = 30 px.
        return Math.round(dp * (r.getDisplayMetrics().densityDpi / 160f));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = spacing;
    }
}

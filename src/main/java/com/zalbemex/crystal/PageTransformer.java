package com.zalbemex.crystal;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The artboard pager's page animation: pages fade as they slide away.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        // a page a jump lands on is transformed before its layout, when its position still reads far away
        if (!page.isLaidOut()) {
            page.setAlpha(1f);
        } else if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
        } else {
            // Alpha runs from 0.5 at a neighbour's edge to 1 when centred. At position 0.5 it is
            // 0.5 + 0.5 × 0.5 = 0.75.
            page.setAlpha(MIN_ALPHA + (1 - MIN_ALPHA) * (1 - Math.abs(position)));
        }
    }
}

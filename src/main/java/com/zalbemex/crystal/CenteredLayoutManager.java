/*
 * LinearLayoutManager that reports a top padding large enough to centre an item of the given fixed
 * height in the view.
 */
package com.zalbemex.crystal;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class CenteredLayoutManager extends LinearLayoutManager {

    private final int itemHeight;

    public CenteredLayoutManager(Context context, int itemHeight) {
        super(context);
        this.itemHeight = itemHeight;
    }

    @Override
    public int getPaddingTop() {
        // For example, a 1000px view with 101px items gives 500 - 51 = 449px of top padding.
        return Math.round(getHeight() / 2f) - Math.round(itemHeight / 2f);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}

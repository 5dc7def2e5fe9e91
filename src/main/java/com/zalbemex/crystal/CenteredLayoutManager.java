package com.zalbemex.crystal;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class CenteredLayoutManager extends LinearLayoutManager {

    private final int itemWidth;

    public CenteredLayoutManager(Context context, int itemWidth) {
        super(context);
        this.itemWidth = itemWidth;
    }

    @Override
    public int getPaddingTop() {
        return Math.round(getHeight() / 2f) - Math.round(itemWidth / 2f);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}

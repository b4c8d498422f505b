/*
 * Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview), which no registry here
 * serves: scales an item between the two scales by its distance from the centre.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer {
    private float mMaxScale = 1f;
    private float mMinScale = 0.8f;

    /**
     * @param position the item's distance from the centre in item widths, from -1 to 1
     */
    public void transformItem(View item, float position) {
        float scale = mMaxScale - (mMaxScale - mMinScale) * Math.abs(position);
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private final ScaleTransformer mTransformer = new ScaleTransformer();

        public Builder setMaxScale(float scale) {
            mTransformer.mMaxScale = scale;
            return this;
        }

        public Builder setMinScale(float scale) {
            mTransformer.mMinScale = scale;
            return this;
        }

        public ScaleTransformer build() {
            return mTransformer;
        }
    }
}

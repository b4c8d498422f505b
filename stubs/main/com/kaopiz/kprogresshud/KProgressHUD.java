/*
 * Stand-in for KProgressHUD (com.kaopiz.kprogresshud), which no registry here serves: a dialog
 * that shows a label under a spinner or a custom view until it is dismissed.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Unlike the library, whose styles also include determinate pie, annulus and bar indicators with
 * progress setters, this stub knows only the spinning style and offers no progress at all.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Dialog mDialog;
    private final LinearLayout mPanel;
    private final FrameLayout mIndicator;
    private final TextView mLabel;

    private KProgressHUD(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPanel = new LinearLayout(context);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setGravity(Gravity.CENTER);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        mPanel.setPadding(padding, padding, padding, padding);
        mIndicator = new FrameLayout(context);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setVisibility(View.GONE);
        mPanel.addView(mIndicator);
        mPanel.addView(mLabel);
        mDialog.setContentView(mPanel);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setBackgroundColor(Color.argb(204, 0, 0, 0));
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mDialog.setCancelable(cancellable);
        return this;
    }

    /**
     * SPIN_INDETERMINATE, the only style, shows a spinner above the label.
     */
    public KProgressHUD setStyle(Style style) {
        // The style argument is ignored and a platform ProgressBar fills the indicator slot,
        // whereas the library draws its own spinner view for this style.
        return setCustomView(new ProgressBar(mPanel.getContext()));
    }

    public KProgressHUD setBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(10 * mPanel.getResources().getDisplayMetrics().density);
        mPanel.setBackground(background);
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel.setText(label);
        mLabel.setVisibility(label == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD setCustomView(View view) {
        mIndicator.removeAllViews();
        mIndicator.addView(view);
        return this;
    }

    public KProgressHUD show() {
        mDialog.show();
        return this;
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}

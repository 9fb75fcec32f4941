package com.synetro.android.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Small view helpers.
 */
public class ViewUtils {

    /**
     * Shows the view when visible is true, otherwise removes it from the layout (GONE).
     */
    public static void setVisibility(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setBackground(View view, Drawable background) {
        if (view != null) {
            view.setBackground(background);
        }
    }
}

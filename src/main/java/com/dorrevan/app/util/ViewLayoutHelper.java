package com.dorrevan.app.util;

import android.content.Context;
import android.view.View;

/**
 * Called at the end of a drawing view's onLayout.
 */
public final class ViewLayoutHelper {
    private ViewLayoutHelper() {
    }

    /** The view draws again for its new bounds. */
    public static void layoutView(Context context, View view, int left, int top, int right, int bottom) {
        view.postInvalidate();
    }
}

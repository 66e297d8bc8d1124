package com.dorrevan.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pririlix.dorrevan.R;

/**
 * The moon-phase sprite sheet (cells of 100 px), decoded once at its pixel size.
 */
public final class BitmapUtils {
    private static Bitmap moonPhases;

    private BitmapUtils() {
    }

    /** Null when it cannot be decoded. */
    public static synchronized Bitmap getBitmap(Context context) {
        if (moonPhases == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            moonPhases = BitmapFactory.decodeResource(context.getResources(), R.drawable.moon_phases, options);
        }
        return moonPhases;
    }
}

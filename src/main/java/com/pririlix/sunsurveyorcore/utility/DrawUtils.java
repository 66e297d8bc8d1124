package com.pririlix.sunsurveyorcore.utility;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Map overlay marks that stay readable on light and dark maps: dots with a ring, text with a
 * dark halo.
 */
public final class DrawUtils {
    private DrawUtils() {
    }

    public static void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawText(text, x, y, paint);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
    }

    /** A dot in the paint's colour with a black ring. */
    public static void drawPoint(Canvas canvas, float x, float y, float radius, Paint paint) {
        int color = paint.getColor();
        paint.setColor(Color.BLACK);
        drawOutlinedPoint(canvas, x, y, radius, color, paint);
        paint.setColor(color);
    }

    /** A dot in the fill colour with a ring in the paint's colour. */
    public static void drawOutlinedPoint(Canvas canvas, float x, float y, float radius, int fillColor, Paint paint) {
        int ringColor = paint.getColor();
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ringColor);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(style);
    }
}

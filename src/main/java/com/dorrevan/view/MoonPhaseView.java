/*
 * Shades the unlit part of a moon image. setPhase stores the illumination, rotation, waxing and
 * dimming and asks for a redraw, and onDraw paints the image and then the shade inside the
 * padding. createPhaseDrawable draws a drawable into a new bitmap and puts the same shade on it.
 * Both go through drawShade, which builds the shade for a waxing moon and mirrors it for a waning
 * one.
 */
package com.dorrevan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * Moon image with the unlit part of the disc shaded over it. The lit limb faces right when waxing
 * and left when waning, before the rotation is applied.
 */
public class MoonPhaseView extends AppCompatImageView {
    private static final int SHADE = 0xdd000000;
    private static final int DIM = 0x88000000;

    /**
     * Until setPhase is called, these defaults draw a full, undimmed moon with an empty shade.
     */
    private float illumination = 1f;
    private float rotation;
    private boolean waxing = true;
    private boolean dimmed;

    public MoonPhaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhase(float illumination, float rotationDeg, boolean waxing, boolean dimmed) {
        this.illumination = illumination;
        this.rotation = rotationDeg;
        this.waxing = waxing;
        this.dimmed = dimmed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawShade(canvas, new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom()), illumination, rotation, waxing, dimmed);
    }

    public static Drawable createPhaseDrawable(Context context, float illumination, float drawRotationDegrees,
                                               boolean waxing, boolean dimmed, int baseDrawableRes) {
        Drawable base = ContextCompat.getDrawable(context, baseDrawableRes);
        // A drawable without an intrinsic size reports -1, and the floor of 1 keeps createBitmap
        // from getting a size below 1.
        int w = Math.max(base.getIntrinsicWidth(), 1);
        int h = Math.max(base.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.setBounds(0, 0, w, h);
        base.draw(canvas);
        drawShade(canvas, new RectF(0, 0, w, h), illumination, drawRotationDegrees, waxing, dimmed);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The shade is the dark half disc closed by the terminator, a half ellipse whose width is
     * |1 - 2 * illumination| of the radius: it bulges into the lit half while less than half is lit.
     */
    private static void drawShade(Canvas canvas, RectF bounds, float illumination, float rotationDeg,
                                  boolean waxing, boolean dimmed) {
        float r = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.centerX(), cy = bounds.centerY();
        // Nothing is drawn before layout, or when the padding leaves no room.
        if (r <= 0) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The save and restore pair keeps the rotation and the mirroring off the rest of the
        // caller's canvas.
        canvas.save();
        canvas.rotate(rotationDeg, cx, cy);
        // The path puts the shade on the left half, and mirroring about the centre moves it to the
        // right for a waning moon.
        if (!waxing) {
            canvas.scale(-1, 1, cx, cy);
        }
        float k = Math.max(0f, Math.min(1f, illumination));
        // For example, illumination 0.25 gives rx = 0.5r and a clockwise sweep, so the shade is
        // the left half plus half an ellipse on the right, 3/4 of the disc. At 0.5 the terminator
        // is straight, and at 1 the shade is empty.
        float rx = r * Math.abs(1 - 2 * k);
        Path shade = new Path();
        shade.moveTo(cx, cy + r);
        shade.arcTo(new RectF(cx - r, cy - r, cx + r, cy + r), 90, 180);
        shade.arcTo(new RectF(cx - rx, cy - r, cx + rx, cy + r), 270, k < 0.5f ? 180 : -180);
        shade.close();
        paint.setColor(SHADE);
        canvas.drawPath(shade, paint);
        // Dimming lays a translucent disc over the whole moon, lit part included.
        if (dimmed) {
            paint.setColor(DIM);
            canvas.drawCircle(cx, cy, r, paint);
        }
        canvas.restore();
    }
}

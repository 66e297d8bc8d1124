// Stand-in for Google Maps Android API v2 (Play services, not served here): StreetViewPanorama.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Locale;

/**
 * A panorama without imagery: sky over ground with the panorama's position written on it. Every
 * place has a panorama. A tap steps to the next one, STEP_METERS towards the tapped side (up is
 * north), as a tap on a link arrow does. Position changes reach the change listener on the main
 * thread.
 */
public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    static final double STEP_METERS = 10;

    final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private StreetViewPanoramaLocation location;
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama(Context context) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(0xff9cc6e8);
                paint.setColor(0xff6d8f4e);
                canvas.drawRect(0, getHeight() / 2f, getWidth(), getHeight(), paint);
                if (location != null) {
                    paint.setColor(0xff202020);
                    canvas.drawText(String.format(Locale.US, "%.5f, %.5f", location.position.latitude, location.position.longitude),
                            getWidth() / 2f, getHeight() / 2f, paint);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP && location != null) {
                    double bearing = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
                    double lat = location.position.latitude + STEP_METERS * Math.cos(bearing) / 111320;
                    double lng = location.position.longitude + STEP_METERS * Math.sin(bearing) / (111320 * Math.cos(Math.toRadians(lat)));
                    setPosition(new LatLng(lat, lng));
                }
                return true;
            }
        };
    }

    public void setPosition(LatLng position) {
        location = new StreetViewPanoramaLocation(position);
        view.invalidate();
        StreetViewPanoramaLocation changed = location;
        handler.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(changed);
            }
        });
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }
}

package com.pririlix.sunsurveyorcore.model;

import android.location.Location;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.proprietary.astronomy.provider.MilkyWayCenterPositionProvider;

/** Work on the sky model that views run after an update, off the update itself. */
public final class ModelUpdates {
    private ModelUpdates() {
    }

    /** Finds the Milky Way centre's next culmination (its highest place) for the model's place and time. */
    public static class DelayedUpdate implements Runnable {
        public interface DelayedUpdateCallback {
            void update(float altitude, float magneticAzimuth, float trueAzimuth);
        }

        private final DelayedUpdateCallback callback;

        public DelayedUpdate(DelayedUpdateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            SkyModel model = SkyModel.getInstance();
            Location location = model.getLocation();
            if (location == null || model.getGeomagneticInfo() == null) {
                return;
            }
            double jd = AstronomyUtil.millisToJulianDate(model.getTimeMillis());
            double ra = AstronomyUtil.precess(266.405, -28.936, jd)[0];
            // A fixed point's hour angle grows by 360.9856 degrees a day; at zero it culminates.
            double hourAngle = AstronomyUtil.hourAngle(jd, location.getLongitude(), ra);
            jd += AstronomyUtil.normalizeDegrees(-hourAngle) / 360.9856;
            double[] pos = new MilkyWayCenterPositionProvider().getPosition(jd, location.getLatitude(), -location.getLongitude());
            callback.update((float) pos[1],
                    (float) AstronomyUtil.normalizeDegrees(pos[0] - model.getGeomagneticInfo().getDeclination()), (float) pos[0]);
        }
    }
}

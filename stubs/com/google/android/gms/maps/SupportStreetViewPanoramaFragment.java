// Stand-in for Google Maps Android API v2 (Play services, not served here): SupportStreetViewPanoramaFragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** An AndroidX fragment showing a StreetViewPanorama, handed over once the view exists. */
public class SupportStreetViewPanoramaFragment extends Fragment {
    private final List<OnStreetViewPanoramaReadyCallback> waiting = new ArrayList<>();
    private StreetViewPanorama panorama;

    public static SupportStreetViewPanoramaFragment newInstance() {
        return new SupportStreetViewPanoramaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panorama = new StreetViewPanorama(inflater.getContext());
        for (OnStreetViewPanoramaReadyCallback callback : waiting) {
            getStreetViewPanoramaAsync(callback);
        }
        waiting.clear();
        return panorama.view;
    }

    /** Calls back on the main thread, never from within this call. */
    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (panorama == null) {
            waiting.add(callback);
        } else {
            StreetViewPanorama ready = panorama;
            new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(ready));
        }
    }
}

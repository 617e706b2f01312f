// Stand-in for the Google Maps fragment: a plain view without map tiles that hands out a GoogleMap stand-in
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.attach(new View(inflater.getContext()));
    }

    /** Calls back from the main looper, after the caller's own set-up has run. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Posted even before the view exists; Google Maps waits for a ready map.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}

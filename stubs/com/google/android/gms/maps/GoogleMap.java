// Stand-in for the Google Maps map: keeps markers, polylines, camera, map type and listeners; its plain view takes taps, long presses and drags
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    /** Plain background per map type (index = type), so the type in use can be told apart. */
    private static final int[] BACKGROUNDS = {Color.LTGRAY, 0xFFF2EFE9, 0xFF2F4F3A, 0xFFDCE8C8, 0xFF3A4A5A};
    /** A tap this close to a marker (in pixels) is a tap on the marker. */
    private static final int MARKER_SLOP = 24;

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition.Builder().zoom(Projection.MIN_ZOOM).build();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled, indoorEnabled = true, dragging;
    private View view;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap() {}

    View attach(View view) {
        this.view = view;
        view.setBackgroundColor(BACKGROUNDS[mapType]);
        // Only taps, long presses and one-finger pans are handled; the pinch zoom, rotate and tilt
        // gestures of Google Maps do nothing here.
        GestureDetector gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) { tap(e.getX(), e.getY()); return true; }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(e.getX(), e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { drag(dx, dy); return true; }
        });
        view.setOnTouchListener((v, event) -> {
            boolean handled = gestures.onTouchEvent(event);
            int action = event.getActionMasked();
            if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                dragging = false;
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
            return handled;
        });
        return view;
    }

    /**
     * A tap on a marker goes to the marker listener; unless that consumes it, the camera centres on the marker
     * and its info window, which the stand-in does not draw, counts as clicked.
     */
    private void tap(float x, float y) {
        Projection projection = getProjection();
        // Hits are a square around each marker point, newest marker first; Google Maps tests the
        // drawn icon instead.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(p.x - x) <= MARKER_SLOP && Math.abs(p.y - y) <= MARKER_SLOP) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    moveCamera(new CameraUpdate((from, w, h) -> new CameraPosition.Builder().target(marker.getPosition())
                            .zoom(from.zoom).bearing(from.bearing).build()));
                    // Google Maps fires this only when the shown info window itself is tapped, not
                    // on the marker tap.
                    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
                }
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
    }

    private void drag(float dx, float dy) {
        if (!dragging) {
            dragging = true;
            if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        double degreesPerPixel = Projection.degreesPerPixel(camera.zoom);
        LatLng t = camera.target;
        camera = new CameraPosition.Builder().target(new LatLng(t.latitude - dy * degreesPerPixel, t.longitude + dx * degreesPerPixel))
                .zoom(camera.zoom).bearing(camera.bearing).build();
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    public CameraPosition getCameraPosition() { return camera; }

    /** Moves at once; the move and idle listeners hear of it from the main looper. */
    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera, width(), height());
        // The move-started listener is not called here, unlike Google Maps, which reports such
        // moves with a developer-animation reason.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public Projection getProjection() { return new Projection(camera, width(), height()); }

    private int width() { return view == null ? 0 : view.getWidth(); }

    private int height() { return view == null ? 0 : view.getHeight(); }

    /**
     * Markers are kept for tap hits but never drawn here, unlike Google Maps.
     */
    public Marker addMarker(MarkerOptions options) { return new Marker(markers, options); }

    public Polyline addPolyline(PolylineOptions options) { return new Polyline(polylines, options); }

    /** Removes all markers and polylines. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public int getMapType() { return mapType; }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        if (view != null) view.setBackgroundColor(BACKGROUNDS[mapType >= 0 && mapType < BACKGROUNDS.length ? mapType : 0]);
    }

    /** Kept only: the stand-in draws no location dot. */
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /**
     * Needs no location permission here, while Google Maps throws a SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    /** Kept only: the stand-in has no indoor maps. */
    public boolean isIndoorEnabled() { return indoorEnabled; }

    public void setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mapLongClickListener = listener; }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { cameraMoveStartedListener = listener; }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
}

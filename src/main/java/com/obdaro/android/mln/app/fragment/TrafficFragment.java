/*
 * Shows a map centred on the detected location, with the live traffic layer on. The fragment uses
 * a bare MapView, so it must forward its own lifecycle calls to it: create, resume, pause, save
 * state, low memory and destroy. Map state is saved in a nested bundle under MAP_STATE_KEY and
 * restored in onCreateView.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

/**
 * Traffic subcategory: a map around the user's location with the live traffic layer on.
 */
public class TrafficFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = TrafficFragment.class.getSimpleName();
    private static final String MAP_STATE_KEY = TAG + ".MAP_STATE";
    /**
     * Zoom level 11 is used for the initial camera position.
     */
    private static final float TRAFFIC_ZOOM = 11f;

    private MapView mapView;

    public static TrafficFragment newInstance(String catId, String subcatId) {
        final TrafficFragment fragment = new TrafficFragment();
        // Uses the same arguments format as the other subcategory fragments.
        fragment.setArguments(SubcategoryBaseFragment.createArguments(catId, subcatId));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        // Restores the nested map bundle. It is null on first creation or when no state was saved.
        mapView.onCreate(savedInstanceState != null ? savedInstanceState.getBundle(MAP_STATE_KEY) : null);
        // onMapReady runs later, asynchronously, once the map is available.
        mapView.getMapAsync(this);
        return mapView;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.setTrafficEnabled(true);
        // With no detected location the camera stays at the map's default position.
        final Location location = MobileLocalNews.getDetectedLocation();
        if (location != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), TRAFFIC_ZOOM));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            final Bundle mapState = new Bundle();
            mapView.onSaveInstanceState(mapState);
            // The MapView writes into a separate bundle, kept apart from the fragment's own state.
            outState.putBundle(MAP_STATE_KEY, mapState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            // Nulled after destroy so later lifecycle calls skip the map.
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }
}

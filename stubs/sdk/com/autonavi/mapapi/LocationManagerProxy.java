/*
 * Stand-in for the map SDK's LocationManagerProxy, which no registry serves: it hands each call on
 * to the platform's LocationManager.
 */
package com.autonavi.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

/**
 * Passes each call straight to the platform LocationManager taken from the context's location
 * service, and ignores the apiKey argument.
 */
public class LocationManagerProxy {

    private final LocationManager manager;

    public LocationManagerProxy(Context context, String apiKey) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isProviderEnabled(String provider) {
        return manager.isProviderEnabled(provider);
    }

    public List<String> getAllProviders() {
        return manager.getAllProviders();
    }

    public List<String> getProviders(boolean enabledOnly) {
        return manager.getProviders(enabledOnly);
    }

    public Location getLastKnownLocation(String provider) {
        return manager.getLastKnownLocation(provider);
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            LocationListener listener) {
        manager.requestLocationUpdates(provider, minTime, minDistance, listener);
    }

    public void removeUpdates(LocationListener listener) {
        manager.removeUpdates(listener);
    }
}

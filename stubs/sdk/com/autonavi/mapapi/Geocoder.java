/*
 * Stand-in for the map SDK's Geocoder, which no registry serves: it hands the look-up on to the
 * platform's Geocoder.
 */
package com.autonavi.mapapi;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;

public class Geocoder {

    private final android.location.Geocoder geocoder;

    public Geocoder(Context context, String apiKey) {
        geocoder = new android.location.Geocoder(context);
    }

    public List<Address> getFromRawGpsLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        return geocoder.getFromLocation(latitude, longitude, maxResults);
    }
}

/*
 * An immutable pair of boxed coordinates for code that expects a GeoLocation. Either value may be
 * null, since the constructor takes any Double.
 */
package com.dortanex.sdk.domain;

import com.dortanex.zdk.GeoLocation;

/**
 * A latitude and longitude.
 */
public class Location implements GeoLocation {
    private final Double latitude;
    private final Double longitude;

    public Location(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public Double getLatitude() {
        return latitude;
    }

    @Override
    public Double getLongitude() {
        return longitude;
    }
}

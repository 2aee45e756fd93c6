/*
 * Longitude and latitude as boxed Doubles, so either can be null.
 */
package com.dortanex.zdk;

public interface GeoLocation {
    Double getLongitude();

    Double getLatitude();
}

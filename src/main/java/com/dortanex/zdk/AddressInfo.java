/*
 * Read-only postal address, exposing location both as a geo string and a GeoLocation.
 */
package com.dortanex.zdk;

public interface AddressInfo {
    String getAddress1();
    String getAddress2();
    String getCity();
    String getRegion();
    String getCountry();
    String getZipcode();
    String getGeo();
    GeoLocation getGeoLocation();
}

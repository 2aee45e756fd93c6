/*
 * Read-only address model filled by Gson from the annotated JSON keys and exposed through the
 * com.dortanex.zdk.AddressInfo interface. Each field stays null when its key is absent, and only
 * getGeoLocation derives a value.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;
import com.dortanex.zdk.GeoLocation;

public class AddressInfo implements com.dortanex.zdk.AddressInfo {
    @SerializedName("address1")
    private final String address1 = null;

    @SerializedName("address2")
    private final String address2 = null;

    @SerializedName("zipcode")
    private final String zipcode = null;

    @SerializedName("city")
    private final String city = null;

    @SerializedName("region")
    private final String region = null;

    @SerializedName("country")
    private final String country = null;

    @SerializedName("geo")
    private final String geo = null;

    @Override
    public String getAddress1() {
        return address1;
    }

    @Override
    public String getAddress2() {
        return address2;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getGeo() {
        return geo;
    }

    /**
     * Splits geo on a comma and parses both halves as doubles, so "59.33,18.06" gives
     * Location(59.33, 18.06). A null geo, or one that splits into other than two parts such as
     * "59.33" or "1,2,3", gives Location(0, 0). Non-numeric parts make Double.valueOf throw
     * NumberFormatException.
     */
    @Override
    public GeoLocation getGeoLocation() {
        String[] parts = geo != null ? geo.split(",") : new String[0];
        if (parts.length==2) {
            Double latitude = Double.valueOf(parts[0]);
            Double longitude = Double.valueOf(parts[1]);
            return new Location(latitude, longitude);
        }
        else {
            return new Location(0d,0d);
        }
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getZipcode() {
        return zipcode;
    }
}

/*
 * Display text, header image URI and amenities for a room.
 */
package com.dortanex.zdk;

public interface RoomInfo {
    String getTitle();

    String getText();

    String getSubTitle();

    String getHeaderImageUri();

    Amenity[] getAmenities();
}

/*
 * Adapts an offer's data to the RoomInfo interface by copying its title, caption, description,
 * image URI and features once, at construction.
 */
package com.dortanex.sdk.domain;

import com.dortanex.zdk.Amenity;
import com.dortanex.zdk.RoomInfo;

class ZDKRoomInfo implements RoomInfo {

    private String title;
    private String subTitle;
    private String text;
    private String headerImageUri;
    /**
     * Starts empty, so getAmenities returns an empty array rather than null when the offer is null
     * or has no features.
     */
    private Amenity[] amenities = new Amenity[0];

    ZDKRoomInfo(Offer.Data offerData) {
        if (offerData != null) {
            title = offerData.title();
            subTitle = offerData.caption();
            text = offerData.description();
            headerImageUri = offerData.imageUri();
            if (offerData.features() != null) {
                amenities = offerData.features();
            }
        }
    }

    @Override
    public Amenity[] getAmenities() {
        return amenities;
    }

    @Override
    public String getHeaderImageUri() {
        return headerImageUri;
    }

    @Override
    public String getSubTitle() {
        return subTitle;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getTitle() {
        return title;
    }
}

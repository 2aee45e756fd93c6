/*
 * Read-only offer for a site, with validity dates, price, amenities, images, a process link and
 * flags for direct linking and nested offers.
 */
package com.dortanex.zdk;

import java.util.Date;

public interface Offer {
    String getProcessUriOverride();

    ResourceInfo getResourceInfo();

    String getSiteZuid();

    String getZuid();

    String getProcessTitle();

    Date getValidFrom();

    Date getValidTo();

    String getCaption();

    String getTitle();

    String getDescription();

    Amenity[] getOfferAmenities();

    Price getPrice();

    Date getLastUpdate();

    Integer[] getValidStates();

    String getType();

    String getScope();

    boolean isDirectToLink();

    boolean hasNestedOffers();
}

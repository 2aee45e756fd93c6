/*
 * Holds the two lists produced by one combined reservation fetch, special offers and site offers,
 * and hands them back unchanged.
 */
package com.dortanex.sdk.domain;

import java.util.List;

public class Offers implements com.dortanex.zdk.Offers{

    private static final String TAG = Offers.class.getSimpleName();

    private List<com.dortanex.zdk.Offer> specialOffers;
    private List<com.dortanex.zdk.Offer> siteOffers;

    /**
     * The lists are kept by reference, not copied, so later changes by the caller show through.
     */
    public Offers(List<com.dortanex.zdk.Offer> special, List<com.dortanex.zdk.Offer> site) {
        this.specialOffers = special;
        this.siteOffers = site;
    }

    @Override
    public List<com.dortanex.zdk.Offer> getSiteOffers() {
        return this.siteOffers;
    }

    @Override
    public List<com.dortanex.zdk.Offer> getSpecialOffers() {
        return this.specialOffers;
    }

}

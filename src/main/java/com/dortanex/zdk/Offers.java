/*
 * Offers split into two lists: site offers and special offers.
 */
package com.dortanex.zdk;

import java.util.List;

public interface Offers {
    List<Offer> getSiteOffers();

    List<Offer> getSpecialOffers();
}

package com.dortanex.zdk;

/**
 * A site's details: its app resources, addresses, contacts, payment info and web links.
 */
public interface SiteDetails {
    AssetInfo getAppAssetInfo();

    ResourceInfo getAppResourceInfo();

    String getBookingUri();

    String getDataPolicyUri();

    ResourceInfo getDoorResourceInfo();

    String getFaqUri();

    String getTermsAndConditionsUri();

    /**
     * Boxed, so these two may return null as well as true or false.
     */
    Boolean isDormakabaAmbiance();

    Boolean isValidationEnabled();

    AddressInfo getAddressInfo();

    ContactInfo getContactInfo();

    PaymentInfo getPaymentInfo();
}

package com.dortanex.zdk;

/**
 * Pairs a customer with its site data, both typed from com.dortanex.sdk.domain.
 */
public interface CustomerSites {

    com.dortanex.sdk.domain.Customer getCustomer();

    com.dortanex.sdk.domain.Site.Data[] sites();
}

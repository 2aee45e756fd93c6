package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;

/**
 * The type Customer sites.
 */
public class CustomerSites {

    /**
     * The type Data.
     */
    public static class Data implements com.dortanex.zdk.CustomerSites {
        /**
         * The Sites.
         */
        @SerializedName("sites")
        private Site.Data[] sites = null;
        /**
         * The Customer.
         */
        @SerializedName("customer")
        private Customer customer = null;

        /**
         * Private no-argument constructor so Gson can build an instance while reading JSON; both
         * fields stay null until it fills them.
         */
        private Data() {
        }

        /**
         * Instantiates a new Data.
         *
         * @param sites    the sites
         * @param customer the customer
         */
        public Data(Site.Data[] sites, Customer customer) {
            // The array is stored as given, so later changes by the caller show through sites().
            this.sites = sites;
            this.customer = customer;
        }

        /**
         * Gets customer.
         *
         * @return the customer
         */
        @Override
        public Customer getCustomer() {
            return customer;
        }

        @Override
        public Site.Data[] sites() {
            // Returns the stored array, which is null when the JSON had no "sites" entry or the
            // instance was built with null.
            return sites;
        }
    }
}

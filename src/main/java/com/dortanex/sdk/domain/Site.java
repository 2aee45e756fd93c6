/*
 * Loads the current customer's sites, either from the network or from a stored copy, as chosen by
 * a cache policy, and maps the site JSON into nested Gson types. Each public entry point returns a
 * Source around an Action. The Action's invoke reads the policy, builds a path and hands both to a
 * *FromSource switch. Each *FromNetwork call issues a READ_SITE GET, then saves the parsed result
 * in HelperLocator.storage() with the path as key. The list fetches also save each site under
 * "<path>/<id>". That is the very key getSite reads, so one list fetch fills the single-site cache
 * as well.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;
import com.dortanex.sdk.Source;
import com.dortanex.sdk.DortanexException;
import com.dortanex.sdk.internal.Action;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.StorageClient;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.zdk.CachePolicy;
import com.dortanex.zdk.GeoLocation;
import com.dortanex.zdk.SiteDetails;

import java.util.Date;

public class Site {
    private static final String TAG = Site.class.getSimpleName();

    /**
     * The policy is read inside invoke, so it is the one getSourceType() returns when the Action
     * runs, not when the Source is made.
     */
    public static Source<CustomerSites.Data> getCustomerSites() {
        return Source.prepare(new Action<CustomerSites.Data>() {
            @Override
            public CustomerSites.Data invoke() {
                CachePolicy cachePolicy = getSourceType();
                return getCustomerSitesFromSource("/v3/sites", cachePolicy);
            }
        });
    }

    /**
     * A null response returns null and saves nothing. Otherwise the combined sites-plus-customer
     * record is stored under reference + "customerSites". The bare array goes under the reference,
     * the key getSites reads. Each site goes under "reference/id", the key getSite reads.
     */
    private static CustomerSites.Data getCustomerSitesFromNetwork(String reference) throws DortanexException {
        GetSitesResponseBody response = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.READ_SITE)
                .get(reference, GetSitesResponseBody.class);
        if (response == null) return null;

        Site.Data[] sites = response.getSites();
        Customer customer = response.getCustomer();

        CustomerSites.Data data = new CustomerSites.Data(sites, customer);
        // For reference "/v3/sites" this gives "/v3/sitescustomerSites". The suffix keeps the
        // combined record apart from the plain array saved under "/v3/sites" from the same
        // response.
        String key = reference + "customerSites";
        StorageClient storage = HelperLocator.storage();
        storage.save(key, data);

        // The combined record is saved in every case. The array and the per-site entries are
        // written only when Utils.notEmpty accepts the array, so otherwise the earlier stored list
        // stays.
        if (Utils.notEmpty(sites)) {
            storage.save(reference, sites);
            for (Site.Data site : sites) {
                // A null element is skipped because site.id() could not be called on it.
                if (site == null) continue;
                storage.save(String.format("%s/%s", reference, site.id()), site);
            }
        }
        return data;
    }

    private static CustomerSites.Data getCustomerSitesFromSource(String reference, CachePolicy cachePolicy) throws DortanexException {
        CustomerSites.Data result;
        // The key must match the one built in getCustomerSitesFromNetwork, or cached reads miss
        // what the network path stored.
        String key = reference + "customerSites";
        switch (cachePolicy) {
            case NETWORK_ONLY:
                result = getCustomerSitesFromNetwork(reference);
                break;
            case CACHED_ONLY:
                result = HelperLocator.storage().get(key, CustomerSites.Data.class);
                break;
            case NETWORK_ELSE_CACHED:
                // The catch takes any Exception, so request errors never leave this branch. The
                // result is then whatever the cache holds, and that may be null.
                try {
                    result = getCustomerSitesFromNetwork(reference);
                    if (result == null) throw new Exception();
                } catch (Exception e) {
                    result = HelperLocator.storage().get(key, CustomerSites.Data.class);
                }
                break;
            case CACHED_ELSE_NETWORKED:
                result = HelperLocator.storage().get(key, CustomerSites.Data.class);
                // This network call has no surrounding try, so a failed request here reaches the
                // caller rather than returning null.
                if (result == null)
                    result = getCustomerSitesFromNetwork(reference);
                break;
            default:
                throw new IllegalStateException("Unknown data source type: " + cachePolicy);
        }
        // All four policies end here, so callers never get null. For example, an empty cache under
        // CACHED_ONLY gives "No content: (CACHED_ONLY) /v3/sites".
        if (result == null)
            throw new NullPointerException("No content: (" + cachePolicy + ") " + reference);
        return result;
    }

    public static Source<Data> getSite(final String id) {
        return Source.prepare(new Action<Data>() {
            @Override
            public Data invoke() {
                // The id goes into the path as it is. For example, "abc" gives "/v3/sites/abc",
                // the key the list fetches use for that site, and a null id gives
                // "/v3/sites/null".
                String path = String.format("/v3/sites/%s", id);
                CachePolicy cachePolicy = getSourceType();
                return getSiteFromSource(path, cachePolicy);
            }
        });
    }

    /**
     * A body without "site" returns null without saving. getSiteFromSource then turns that null
     * into a cache fallback or an exception.
     */
    private static Data getSiteFromNetwork(String reference) throws DortanexException {
        GetSiteResponseBody response = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.READ_SITE)
                .get(reference, GetSiteResponseBody.class);
        if (response == null) return null;
        Data site = response.getSite();
        if (site != null)
            HelperLocator.storage().save(reference, site);
        return site;
    }

    /**
     * Package-private, so other classes in the package can call it with an explicit policy. Under
     * CACHED_ONLY it also finds a site that was only ever loaded through getSites or
     * getCustomerSites, since those saved it under this same path.
     */
    static Data getSiteFromSource(final String reference, final CachePolicy which) {
        Data result;
        switch (which) {
            case NETWORK_ONLY:
                result = getSiteFromNetwork(reference);
                break;
            case CACHED_ONLY:
                result = HelperLocator.storage().get(reference, Data.class);
                break;
            case NETWORK_ELSE_CACHED:
                try {
                    result = getSiteFromNetwork(reference);
                    // A null network result takes the same cache fallback as a failed request.
                    if (result == null) throw new Exception();
                } catch (Exception e) {
                    result = HelperLocator.storage().get(reference, Data.class);
                }
                break;
            case CACHED_ELSE_NETWORKED:
                result = HelperLocator.storage().get(reference, Data.class);
                if (result == null)
                    result = getSiteFromNetwork(reference);
                break;
            default:
                throw new IllegalStateException("Unknown data source type: " + which);
        }
        if (result == null)
            throw new NullPointerException("No content: (" + which + ") " + reference);
        return result;
    }

    /**
     * Uses the same path as getCustomerSites but returns only the array. The customer object in
     * the response is not kept by this flow.
     */
    public static Source<Data[]> getSites() {
        return Source.prepare(new Action<Data[]>() {
            @Override
            public Data[] invoke() {
                CachePolicy cachePolicy = getSourceType();
                return getSitesFromSource("/v3/sites", cachePolicy);
            }
        });
    }

    /**
     * An empty or null array is returned to the caller but not saved, so the cache keeps whatever
     * list was stored before.
     */
    private static Data[] getSitesFromNetwork(String reference) throws DortanexException {
        GetSitesResponseBody response = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.READ_SITE)
                .get(reference, GetSitesResponseBody.class);
        Data[] data = response.getSites();

        if (Utils.notEmpty(data)) {
            StorageClient storage = HelperLocator.storage();
            storage.save(reference, data);
            for (Data site : data) {
                if (site == null) continue;
                storage.save(String.format("%s/%s", reference, site.id()), site);
            }
        }

        return data;
    }

    /**
     * Same dispatch as getSiteFromSource, keyed by "/v3/sites". Under CACHED_ONLY it can return an
     * array first written by getCustomerSitesFromNetwork, since both save under that key.
     */
    private static Data[] getSitesFromSource(String reference, CachePolicy which) throws DortanexException {
        Data[] result;
        switch (which) {
            case NETWORK_ONLY:
                result = getSitesFromNetwork(reference);
                break;
            case CACHED_ONLY:
                result = HelperLocator.storage().get(reference, Data[].class);
                break;
            case NETWORK_ELSE_CACHED:
                try {
                    result = getSitesFromNetwork(reference);
                    if (result == null) throw new Exception();
                } catch (Exception e) {
                    result = HelperLocator.storage().get(reference, Data[].class);
                }
                break;
            case CACHED_ELSE_NETWORKED:
                result = HelperLocator.storage().get(reference, Data[].class);
                if (result == null)
                    result = getSitesFromNetwork(reference);
                break;
            default:
                throw new IllegalStateException("Unknown data source type: " + which);
        }
        if (result == null)
            throw new NullPointerException("No content: (" + which + ") " + reference);
        return result;
    }

    /**
     * Gson target for a single-site response, an object whose "site" key holds the site.
     */
    private static class GetSiteResponseBody {
        @SerializedName("site")
        private final Site.Data site = null;

        private Site.Data getSite() {
            return site;
        }
    }

    /**
     * Gson target shared by both list fetches. getSites reads only the sites, while
     * getCustomerSitesFromNetwork also keeps the customer.
     */
    private static class GetSitesResponseBody {
        @SerializedName("sites")
        private final Site.Data[] sites = null;
        @SerializedName("customer")
        private final Customer customer = null;

        private Customer getCustomer() {
            return customer;
        }

        private Site.Data[] getSites() {
            return sites;
        }
    }

    /**
     * Private, so code outside Site reaches it only as the com.dortanex.zdk.PaymentInfo that
     * Details.getPaymentInfo returns.
     */
    private static class PaymentInfo implements com.dortanex.zdk.PaymentInfo {

        /**
         * FALSE is the starting value, so it remains when the "tokenize" key is absent and the
         * object is built through its no-arg constructor.
         */
        @SerializedName("tokenize")
        private final Boolean tokenize = Boolean.FALSE;

        @Override
        public Boolean getIsTokenized() {
            return tokenize;
        }
    }

    public static class ContactInfo implements com.dortanex.zdk.ContactInfo {
        @SerializedName("person")
        private final String person = null;
        /**
         * The JSON key is "phone1", and getPhone exposes it.
         */
        @SerializedName("phone1")
        private final String phone1 = null;
        @SerializedName("email")
        private final String email = null;
        @SerializedName("uri")
        private final String uri = null;

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getPerson() {
            return person;
        }

        @Override
        public String getPhone() {
            return phone1;
        }

        @Override
        public String getUri() {
            return uri;
        }
    }

    /**
     * There are no getters here. Data reads these fields directly through
     * site_details.common_info, which the shared nesting inside Site allows. Details itself does
     * not expose this block.
     */
    private static class CommonInfo {
        @SerializedName("description")
        private final String description = null;
        @SerializedName("name")
        private final String name = null;
        @SerializedName("status")
        private final Integer status = null;
        @SerializedName("type")
        private final String type = null;
    }

    /**
     * The "site_details" block of a site. common_info, lock_key_type, timezone, share_limit and
     * alice_site have no getters here and are read by Data instead.
     */
    public static class Details implements com.dortanex.zdk.SiteDetails {
        @SerializedName("common_info")
        private final CommonInfo common_info = null;
        @SerializedName("address_info")
        private final AddressInfo address_info = null;
        @SerializedName("contact_info")
        private final ContactInfo contact_info = null;
        @SerializedName("payment_site_info")
        private final PaymentInfo payment_site_info = null;
        @SerializedName("app_resource_info")
        private final ResourceInfo app_resource_info = null;
        @SerializedName("app_asset_info")
        private final AssetInfo app_asset_info = null;
        @SerializedName("door_resource_info")
        private final ResourceInfo door_resource_info = null;
        @SerializedName("lock_key_type")
        private final Integer lock_key_type = null;
        @SerializedName("timezone")
        private final String timezone = null;
        @SerializedName("share_limit")
        private final String share_limit = null;
        /**
         * The only field here that starts as FALSE rather than null. Data.isAliceEnabled unboxes
         * it directly.
         */
        @SerializedName("alice_site")
        private final Boolean alice_site = Boolean.FALSE;
        @SerializedName("validation_enabled")
        private final Boolean validation_enabled = null;
        @SerializedName("booking_uri")
        private final String booking_uri = null;
        @SerializedName("faq_uri")
        private final String faq_uri = null;
        @SerializedName("data_policy_uri")
        private final String data_policy_uri = null;
        @SerializedName("terms_and_conditions_uri")
        private final String terms_and_conditions_uri = null;
        @SerializedName("dormakaba_ambiance")
        private final Boolean dormakaba_ambiance = null;

        @Override
        public com.dortanex.zdk.AssetInfo getAppAssetInfo() {
            return app_asset_info;
        }

        @Override
        public com.dortanex.zdk.ResourceInfo getAppResourceInfo() {
            return app_resource_info;
        }

        @Override
        public String getBookingUri() {
            return booking_uri;
        }

        @Override
        public String getDataPolicyUri() {
            return data_policy_uri;
        }

        @Override
        public com.dortanex.zdk.ResourceInfo getDoorResourceInfo() {
            return door_resource_info;
        }

        @Override
        public String getFaqUri() {
            return faq_uri;
        }

        @Override
        public String getTermsAndConditionsUri() {
            return terms_and_conditions_uri;
        }

        @Override
        public Boolean isDormakabaAmbiance() {
            return Utils.getNative(dormakaba_ambiance, false);
        }

        @Override
        public Boolean isValidationEnabled() {
            return Utils.getNative(validation_enabled, false);
        }

        /**
         * Built from the getters rather than the fields. Nested objects print through their own
         * toString, and the two flags print as getNative resolves them. common_info,
         * lock_key_type, timezone, share_limit and alice_site are left out.
         */
        @Override
        public String toString() {
            return "Details{"
                    + "\naddress_info=" + getAddressInfo()
                    + "\ncontact_info=" + getContactInfo()
                    + "\npayment_site_info=" + getPaymentInfo()
                    + "\napp_resource_info=" + getAppResourceInfo()
                    + "\napp_asset_info=" + getAppAssetInfo()
                    + "\ndoor_resource_info=" + getDoorResourceInfo()
                    + "\nvalidation_enabled=" + isValidationEnabled()
                    + "\nbooking_uri='" + getBookingUri() + '\''
                    + "\nfaq_uri='" + getFaqUri() + '\''
                    + "\ndata_policy_uri='" + getDataPolicyUri() + '\''
                    + "\nterms_and_conditions_uri='" + getTermsAndConditionsUri() + '\''
                    + "\ndormakaba_ambiance=" + isDormakabaAmbiance()
                    + '}';
        }

        @Override
        public AddressInfo getAddressInfo() {
            return address_info;
        }

        @Override
        public ContactInfo getContactInfo() {
            return contact_info;
        }

        @Override
        public PaymentInfo getPaymentInfo() {
            return payment_site_info;
        }
    }

    public static class AddressInfo implements com.dortanex.zdk.AddressInfo {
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
        /**
         * The JSON "geo" value is text, which getGeoLocation splits into latitude and longitude.
         */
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
        public String getGeo() {
            return geo;
        }

        @Override
        public GeoLocation getGeoLocation() {
            // "47.37,8.54" splits into two parts and gives Location(47.37, 8.54). "47.37", ""
            // (split returns one empty element) and "1,2,3" miss the two-part case. Two parts that
            // are not numbers make Double.valueOf throw NumberFormatException.
            String[] latLongParts = geo != null ? geo.split(",") : new String[0];
            if (latLongParts.length == 2) {
                Double lat = Double.valueOf(latLongParts[0]);
                Double lng = Double.valueOf(latLongParts[1]);
                return new Location(lat, lng);
            }
            // unknown geo location: fall back to a 0,0 location
            return new Location(0.0, 0.0);
        }

        @Override
        public String getRegion() {
            return region;
        }

        @Override
        public String getZipcode() {
            return zipcode;
        }

        @Override
        public String getCountry() {
            return country;
        }
    }

    /**
     * One site, as parsed and as stored. Each accessor that reaches into site_details or
     * common_info checks each level for null and returns null, false or -1 when a level is absent.
     */
    public static class Data implements com.dortanex.zdk.Site {
        @SerializedName("site_zuid")
        private final String site_zuid = null;
        @SerializedName("customer_zuid")
        private final String customer_zuid = null;
        @SerializedName("customer_name")
        private final String customer_name = null;
        @SerializedName("site_details")
        private final Details site_details = null;
        @SerializedName("created_at")
        private final String created_at = null;
        @SerializedName("updated_at")
        private final String updated_at = null;

        /**
         * Outside code cannot build a Data. Instances come from parsed responses and storage
         * reads.
         */
        private Data() {
        }

        public Date createdAt() {
            // Parsed again on each call, with whatever formats Utils.parseDate accepts.
            return Utils.parseDate(created_at);
        }

        public String customerId() {
            return customer_zuid;
        }

        public String customerName() {
            return customer_name;
        }

        public String description() {
            return site_details != null && site_details.common_info != null
                    ? site_details.common_info.description : null;
        }

        @Override
        public String getDescription() {
            return description();
        }

        @Override
        public String getName() {
            return name();
        }

        public String getShareLimit() {
            return site_details != null ? site_details.share_limit: null;
        }

        @Override
        public SiteDetails getSiteDetails() {
            return site_details;
        }

        @Override
        public String getTimeZone() {
            return site_details != null? site_details.timezone: null;
        }

        @Override
        public String getZuid() {
            return site_zuid;
        }

        public String id() {
            return site_zuid;
        }

        public boolean isAliceEnabled() {
            return site_details != null ? site_details.alice_site : false;
        }

        /**
         * With no site_details, -1 goes straight to Key.Type.valueOf. Otherwise lock_key_type is
         * passed, with -1 as its getNative default.
         */
        public Key.Type lockKeyType() {
            return Key.Type.valueOf(site_details != null ? Utils.getNative(site_details.lock_key_type, -1) : -1);
        }

        public String name() {
            return site_details != null && site_details.common_info != null
                    ? site_details.common_info.name : null;
        }

        /**
         * Returns -1 when site_details or common_info is missing. -1 is also the default given to
         * Utils.getNative for a null status.
         */
        public int status() {
            return site_details != null && site_details.common_info != null
                    ? Utils.getNative(site_details.common_info.status, -1) : -1;
        }

        public String type() {
            return site_details != null && site_details.common_info != null
                    ? site_details.common_info.type : null;
        }

        public Date updatedAt() {
            return Utils.parseDate(updated_at);
        }
    }
}

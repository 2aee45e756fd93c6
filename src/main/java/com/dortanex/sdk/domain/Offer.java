/*
 * Fetches offer records from the backend's offer routes and wraps each decoded record in a
 * read-only view behind the SDK's offer interface. Each fetch builds a route with Urls, wraps a
 * call to getOffersFromSource in a deferred Source, and the listener-based methods then filter the
 * returned Data array by Type before passing Offer wrappers to the caller. A successful network
 * read is saved under its route string, and cached reads look up that same key. Data and Feature
 * are filled by Gson from the response JSON, and their accessors turn raw strings into dates,
 * enums and defaults.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;
import com.dortanex.sdk.Request;
import com.dortanex.sdk.Source;
import com.dortanex.sdk.DortanexException;
import com.dortanex.sdk.internal.Action;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.zdk.Amenity;
import com.dortanex.zdk.CachePolicy;
import com.dortanex.zdk.ZDKErrorType;
import com.dortanex.zdk.DortanexManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Adapter over one decoded record: every interface getter reads the Data passed to the constructor
 * and substitutes a default where the record field is null.
 */
public class Offer implements com.dortanex.zdk.Offer {

    private static final String TAG = com.dortanex.sdk.domain.Offer.class.getSimpleName();

    /**
     * Set once in the constructor and never checked for null, so a null record fails on the first
     * getter call.
     */
    private final Data mData;

    public Offer(Data data) {
        mData = data;
    }

    /**
     * Fetches special and general offers for one reservation in a single request and splits them
     * into two lists. A special offer is kept only when its zuid is among the reservation's linked
     * offers. Every general offer is kept. Records of any other type, including UNKNOWN, are
     * dropped. Source errors are reported as UKNOWN_ERROR with the error's message.
     */
    public static void getAllOffers(com.dortanex.zdk.Reservation reservation, final DortanexManager.OnAllOffersFetchListener listener) {
        Source<Data[]> source = getGeneralAndSpecialOffers(reservation.getZuid());

        source
                .fromNetworkFallbackToLocalStore()
                .withSuccessListener(datas -> {
                    List<com.dortanex.zdk.Offer> specialOffers = new ArrayList<>();
                    List<com.dortanex.zdk.Offer> siteOffers = new ArrayList<>();
                    List<String> validOffers = reservation.getLinkedOffers();
                    for (Data data : datas) {
                        if (data.type() == Type.SPECIAL) { // Special Offer
                            Offer offer = new Offer(data);
                            // The match uses the record's raw zuid, so with linked offers {"a"}
                            // and special records "a" and "b", only "a" is kept.
                            if (validOffers.contains(offer.getZuid())) {
                                specialOffers.add(offer);
                            }
                        } else if (data.type() == Type.GENERAL) { // Site Offer
                            siteOffers.add(new Offer(data));
                        }
                    }
                    // The lists go to Offers in the constructor's order, special first, then site.
                    listener.onOffersFetched(new Offers(specialOffers, siteOffers));
                    return true;
                }).withErrorListener(error -> {
                    listener.onOffersFetchFailed(ZDKErrorType.registerError(ZDKErrorType.UKNOWN_ERROR.name(), error.getMessage()));
                    return false;
                });
    }

    /**
     * Unlike the reservation and site variants, this one reads with fromNetwork rather than
     * fromNetworkFallbackToLocalStore, and only GENERAL records pass the filter.
     */
    public static void getCustomerOffers(final DortanexManager.OnOffersFetchListener listener) {
        Source<Data[]> source = getGeneralOffers();
        Type[] acceptedTypes = {Type.GENERAL};

        requestOffers(source.fromNetwork(), acceptedTypes, listener);
    }

    /**
     * Nothing is fetched here. The route and policy are resolved inside invoke, so the request
     * runs only when the returned Source is executed. The other Source factories below follow the
     * same pattern.
     */
    private static Source<Data[]> getGeneralAndSpecialOffers(final String reservationZuid) {
        return Source.prepare(new Action<Data[]>() {

            @Override
            public Data[] invoke() {
                final String route = Urls.getGeneralAndSpecialOffersUrl(reservationZuid);
                // The policy is read from getSourceType at invoke time, not fixed when the Source
                // is prepared.
                final CachePolicy policy = getSourceType();

                return getOffersFromSource(route, policy);
            }
        });
    }

    private static Source<Data[]> getGeneralOffers() {
        return Source.prepare(new Action<Data[]>() {
            @Override
            public Data[] invoke() {
                // The bare base route, with no query, doubles as the cache key.
                final String route = Urls.URL_OFFERS_BASE;
                final CachePolicy policy = getSourceType();

                return getOffersFromSource(route, policy);
            }
        });
    }

    /**
     * Each reservation id becomes a repeated reservation_zuids[] parameter, and with no ids the
     * route has no query string. No type filtering is applied, so callers receive every record the
     * route returns.
     */
    public static Source<Data[]> getNotificationOffers(final String... reservationIds) {
        return Source.prepare(new Action<Data[]>() {
            @Override
            public Data[] invoke() {
                final String route = Urls.getNotificationOffersUrl(reservationIds);
                final CachePolicy policy = getSourceType();

                return getOffersFromSource(route, policy);
            }
        });
    }

    /**
     * The whole route is the cache key, so the same ids in a different order map to a different
     * cache entry.
     */
    public static Source<Data[]> getOffers(final String... offerIds) {
        return Source.prepare(new Action<Data[]>() {

            @Override
            public Data[] invoke() {
                final String route = Urls.getOffersUrl(offerIds);
                final CachePolicy policy = getSourceType();

                return getOffersFromSource(route, policy);
            }
        });
    }

    /**
     * Performs a GET as a READ_DEVICE transaction and decodes the response into
     * FindOffersResponseBody. Only a non-null offers array is saved under the route, so a response
     * without an "offers" key leaves any earlier cached copy in place.
     */
    private static Data[] getOffersFromNetwork(String route) {
        FindOffersResponseBody body = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.READ_DEVICE)
                .get(route, FindOffersResponseBody.class);

        Data[] offers = body.offers();

        if (offers != null) HelperLocator.storage().save(route, offers);

        return offers;
    }

    /**
     * Resolves one route under one policy and never returns null: it either returns an array or
     * throws. NETWORK_ONLY lets network errors propagate. CACHED_ONLY never touches the network.
     * CACHED_ELSE_NETWORKED uses the cache when it has an entry, otherwise the network, whose
     * result is then saved. An empty array counts as content everywhere; only null triggers a
     * fallback or the final exception.
     */
    private static Data[] getOffersFromSource(final String route, final CachePolicy policy) throws DortanexException {
        Data[] offers = null;

        switch (policy) {
            case NETWORK_ONLY:
                offers = getOffersFromNetwork(route);
                break;
            case CACHED_ONLY:
                offers = HelperLocator.storage().get(route, Data[].class);
                break;
            case NETWORK_ELSE_CACHED:
                // A null body from the network is turned into a DortanexException so it falls
                // through to the cached copy, the same as a failed request.
                try {
                    offers = getOffersFromNetwork(route);
                    if (offers == null) {
                        throw new DortanexException(new NullPointerException());
                    }
                } catch (DortanexException exception) {
                    // The caught exception is dropped. A cache miss here leaves offers null, which
                    // the check below reports.
                    offers = HelperLocator.storage().get(route, Data[].class);
                }
                break;
            case CACHED_ELSE_NETWORKED:
                offers = HelperLocator.storage().get(route, Data[].class);
                if (offers == null) {
                    offers = getOffersFromNetwork(route);
                }
                break;
            // Reached only for a CachePolicy constant that is not listed above.
            default:
                throw new IllegalStateException("Unknown data source type: " + policy);
        }

        // For example, CACHED_ONLY on "/v3/sites/abc/offers" with nothing stored throws "No
        // content: (CACHED_ONLY) /v3/sites/abc/offers".
        if (offers == null) {
            throw new NullPointerException("No content: (" + policy + ") " + route);
        } else {
            return offers;
        }
    }

    /**
     * Only SPECIAL records are kept, and unlike getAllOffers there is no check against the
     * reservation's linked offers.
     */
    public static void getReservationOffers(com.dortanex.zdk.Reservation reservation, final DortanexManager.OnOffersFetchListener listener) {
        Source<Data[]> source = getSpecialOffers(reservation.getZuid());
        Type[] acceptedTypes = {Type.SPECIAL};

        requestOffers(source.fromNetworkFallbackToLocalStore(), acceptedTypes, listener);
    }

    /**
     * Builds the site-specific route, so the cache entry is per site zuid.
     */
    private static Source<Data[]> getSiteGeneralOffers(final String siteZuid) {
        return Source.prepare(new Action<Data[]>() {

            @Override
            public Data[] invoke() {
                final String route = Urls.getSiteGeneralOffersUrl(siteZuid);
                final CachePolicy policy = getSourceType();

                return getOffersFromSource(route, policy);
            }
        });
    }

    public static void getSiteOffers(com.dortanex.zdk.Site site, final DortanexManager.OnOffersFetchListener listener) {
        Source<Data[]> source = getSiteGeneralOffers(site.getZuid());
        Type[] acceptedTypes = {Type.GENERAL};

        requestOffers(source.fromNetworkFallbackToLocalStore(), acceptedTypes, listener);
    }

    /**
     * Returns an unexecuted Source with no type filter, leaving both executing it and filtering by
     * type to the caller.
     */
    public static Source<Data[]> getSpecialAndUpgradeOffers(final String reservationId) {
        return Source.prepare(new Action<Data[]>() {

            @Override
            public Data[] invoke() {
                final String route = Urls.getSpecialAndUpgradeOffersUrl(reservationId);
                final CachePolicy policy = getSourceType();

                return getOffersFromSource(route, policy);
            }
        });
    }

    private static Source<Data[]> getSpecialOffers(final String reservationZuid) {
        return Source.prepare(new Action<Data[]>() {

            @Override
            public Data[] invoke() {
                final String route = Urls.getSpecialOffersUrl(reservationZuid);
                final CachePolicy policy = getSourceType();

                return getOffersFromSource(route, policy);
            }
        });
    }

    /**
     * Shared tail of the listener-based fetches. On success it keeps, in response order, each
     * record whose type() is in acceptedTypes and wraps it in an Offer. A missing or unrecognised
     * type string maps to UNKNOWN and is dropped unless UNKNOWN is accepted. An empty response
     * reaches onOffersFetched as an empty list, not as a failure.
     */
    private static void requestOffers(Request<Data[]> request, final Type[] acceptedTypes, final DortanexManager.OnOffersFetchListener listener) {
        request
                .withSuccessListener(datas -> {
                    List<com.dortanex.zdk.Offer> offers = new ArrayList<>();
                    for (Data data : datas) {
                        if (Arrays.asList(acceptedTypes).contains(data.type())) {
                            offers.add(new Offer(data));
                        }
                    }
                    listener.onOffersFetched(offers);
                    return true;
                })
                .withErrorListener(error -> {
                    listener.onOffersFetchFailed(ZDKErrorType.registerError(ZDKErrorType.UKNOWN_ERROR.name(), error.getMessage()));
                    return false;
                });

    }

    @Override
    public String getCaption() {
        return mData.caption();
    }

    @Override
    public String getDescription() {
        return mData.description();
    }

    @Override
    public Date getLastUpdate() {
        // When updated_at is absent the result is null and no parse is attempted.
        return mData.updated_at == null ? null : mData.updatedAt();
    }

    @Override
    public Amenity[] getOfferAmenities() {
        // Feature[] is returned as Amenity[] through array covariance. A missing list gives an
        // empty array instead of null.
        return mData.offer_features == null ? ArrayUtils.toArray(new Amenity[0]) : mData.offer_features;
    }

    @Override
    public com.dortanex.zdk.Price getPrice() {
        // A missing price yields Price.EMPTY, so callers get that value instead of null.
        return mData.price == null ? Price.EMPTY : mData.price;
    }

    @Override
    public String getProcessTitle() {
        return mData.processTitle();
    }

    @Override
    public String getProcessUriOverride() {
        return mData.processUriOverride();
    }

    @Override
    public String getScope() {
        Scope scope = mData.scope();
        // The result is the enum constant's name, for example "NIGHT". A missing or unrecognised
        // scope yields "UNKNOWN".
        return (scope != null) ? scope.toString() : Scope.UNKNOWN.toString();
    }

    @Override
    public String getSiteZuid() {
        // This is not always the raw site_zuid field: for nested offers, siteId takes the zuid
        // from the process URI.
        return mData.siteId();
    }

    @Override
    public String getTitle() {
        return mData.title();
    }

    @Override
    public String getType() {
        Type type = mData.type();
        // Gives the Type constant name, such as "SPECIAL", or "UNKNOWN" for a missing or
        // unrecognised value.
        return (type != null) ? type.toString() : Type.UNKNOWN.toString();
    }

    @Override
    public Date getValidFrom() {
        return mData.valid_from == null ? null : mData.validFrom();
    }

    @Override
    public Integer[] getValidStates() {
        // A missing list gives an empty Integer array rather than null.
        return mData.valid_states == null ? ArrayUtils.toArray(new Integer[0]) : mData.validStates();
    }

    @Override
    public Date getValidTo() {
        return mData.valid_to == null ? null : mData.validTo();
    }

    @Override
    public String getZuid() {
        // The raw field, which may be null. This is the value getAllOffers matches against the
        // linked offers.
        return mData.zuid;
    }

    @Override
    public boolean hasNestedOffers() {
        return mData.hasNestedOffers();
    }

    @Override
    public boolean isDirectToLink() {
        return mData.isDirectLink();
    }

    @Override
    public ResourceInfo getResourceInfo() {
        // When resource_info is missing, each call creates a new ResourceInfo, so no instance is
        // shared between calls.
        return mData.resource_info == null ? new ResourceInfo() : mData.resource_info;
    }

    /**
     * Gson target for the response envelope. Only the "offers" key is read, other keys are
     * ignored, and the field stays null when the key is absent.
     */
    private static class FindOffersResponseBody {

        @SerializedName("offers")
        private final Data[] offers = null;

        private Data[] offers() {
            return offers;
        }

    }

    /**
     * One amenity entry from offer_features, filled by Gson. The private constructor leaves
     * creation to Gson's reflection, which overwrites the null initialisers of the final fields.
     */
    public static class Feature implements Amenity {

        @SerializedName("description")
        private final String description = null;

        @SerializedName("icon_uri")
        private final String icon_uri = null;

        @SerializedName("title")
        private final String title = null;

        @SerializedName("zuid")
        private final String zuid = null;

        private Feature() {
        }

        /**
         * Returns the zuid, the same value as the JSON "zuid" key.
         */
        public String id() {
            return zuid;
        }

        public String description() {
            return description;
        }

        /**
         * Null-safe value equality over all four fields. The getClass test means an instance of a
         * subclass is never equal to a Feature.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Feature that = (Feature) o;

            if (!java.util.Objects.equals(description, that.description))
                return false;
            if (!java.util.Objects.equals(icon_uri, that.icon_uri))
                return false;
            if (!java.util.Objects.equals(title, that.title))
                return false;
            if (!java.util.Objects.equals(zuid, that.zuid))
                return false;

            return true;
        }

        @Override
        public String getIconUri() {
            return icon_uri;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public String iconUri() {
            return icon_uri;
        }

        public String title() {
            return title;
        }

    }

    /**
     * Raw offer record exactly as decoded from JSON. The accessors parse and apply defaults on
     * every call, and nothing is cached.
     */
    public static class Data {

        @SerializedName("active")
        private final Boolean active = null;

        @SerializedName("caption")
        private final String caption = null;

        @SerializedName("created_at")
        private final String created_at = null;

        @SerializedName("customer_zuid")
        private final String customer_zuid = null;

        @SerializedName("deleted_at")
        private final String deleted_at = null;

        @SerializedName("description")
        private final String description = null;

        @SerializedName("limit")
        private final String limit = null;

        @SerializedName("linked_offers")
        private final String[] linked_offers = null;

        @SerializedName("offer_features")
        private final Feature[] offer_features = null;

        @SerializedName("price")
        private final Price price = null;

        @SerializedName("process_title")
        private final String process_title = null;

        @SerializedName("process_uri_override")
        private final String process_uri_override = null;

        @SerializedName("product_code")
        private final String product_code = null;

        @SerializedName("relative_seconds_checkin")
        private final Integer relative_seconds_checkin = null;

        @SerializedName("relative_seconds_checkout")
        private final Integer relative_seconds_checkout = null;

        @SerializedName("resource_info")
        private final ResourceInfo resource_info = null;

        @SerializedName("scope")
        private final String scope = null;

        @SerializedName("site_zuid")
        private final String site_zuid = null;

        @SerializedName("sort_order")
        private final Integer sort_order = null;

        @SerializedName("title")
        private final String title = null;

        @SerializedName("type")
        private final String type = null;

        @SerializedName("sub_type")
        private final String sub_type = null;

        @SerializedName("updated_at")
        private final String updated_at = null;

        @SerializedName("valid_from")
        private final String valid_from = null;

        @SerializedName("valid_states")
        private final Integer[] valid_states = null;

        @SerializedName("valid_to")
        private final String valid_to = null;

        @SerializedName("zuid")
        private final String zuid = null;

        /**
         * Stays FALSE when the key is absent, because Gson runs the no-arg constructor and then
         * sets only the keys present in the JSON.
         */
        @SerializedName("direct_to_link")
        private final Boolean direct_to_link = Boolean.FALSE;

        private Data() {
        }

        public String caption() {
            return caption;
        }

        public Date checkInAt() {
            // A missing offset counts as 0 seconds.
            final int seconds = Utils.getNative(relative_seconds_checkin, 0);
            // The multiply is done in long: 3600 s becomes 3,600,000 ms, whereas an int multiply
            // would overflow beyond 2,147,483 s. The value is formatted and then parsed back
            // through Utils to produce the Date.
            return Utils.parseDate(Utils.formatDate(seconds * 1000L));
        }

        public Date checkOutAt() {
            final int seconds = Utils.getNative(relative_seconds_checkout, 0);
            return Utils.parseDate(Utils.formatDate(seconds * 1000L));
        }

        public Date createdAt() {
            return Utils.parseDate(created_at);
        }

        public String customerId() {
            return customer_zuid;
        }

        public Date deletedAt() {
            return Utils.parseDate(deleted_at);
        }

        public String description() {
            return description;
        }

        /**
         * Null-safe equality field by field, with array fields compared element by element through
         * Arrays.equals. sub_type and direct_to_link are not compared, so records that differ only
         * in those fields are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Data data = (Data) o;

            if (!java.util.Objects.equals(active, data.active))
                return false;
            if (!java.util.Objects.equals(caption, data.caption))
                return false;
            if (!java.util.Objects.equals(created_at, data.created_at))
                return false;
            if (!java.util.Objects.equals(customer_zuid, data.customer_zuid))
                return false;
            if (!java.util.Objects.equals(deleted_at, data.deleted_at))
                return false;
            if (!java.util.Objects.equals(description, data.description))
                return false;
            if (!java.util.Objects.equals(limit, data.limit))
                return false;
            if (!Arrays.equals(linked_offers, data.linked_offers))
                return false;
            if (!Arrays.equals(offer_features, data.offer_features))
                return false;
            if (!java.util.Objects.equals(price, data.price))
                return false;
            if (!java.util.Objects.equals(process_title, data.process_title))
                return false;
            if (!java.util.Objects.equals(process_uri_override, data.process_uri_override))
                return false;
            if (!java.util.Objects.equals(product_code, data.product_code))
                return false;
            if (!java.util.Objects.equals(relative_seconds_checkin, data.relative_seconds_checkin))
                return false;
            if (!java.util.Objects.equals(relative_seconds_checkout, data.relative_seconds_checkout))
                return false;
            if (!java.util.Objects.equals(resource_info, data.resource_info))
                return false;
            if (!java.util.Objects.equals(scope, data.scope))
                return false;
            if (!java.util.Objects.equals(site_zuid, data.site_zuid))
                return false;
            if (!java.util.Objects.equals(sort_order, data.sort_order))
                return false;
            if (!java.util.Objects.equals(title, data.title))
                return false;
            if (!java.util.Objects.equals(type, data.type))
                return false;
            if (!java.util.Objects.equals(updated_at, data.updated_at))
                return false;
            if (!java.util.Objects.equals(valid_from, data.valid_from))
                return false;
            if (!Arrays.equals(valid_states, data.valid_states))
                return false;
            if (!java.util.Objects.equals(valid_to, data.valid_to))
                return false;
            if (!java.util.Objects.equals(zuid, data.zuid))
                return false;

            return true;
        }

        public Feature[] features() {
            return Utils.ensureNotNull(offer_features, Feature.class);
        }

        public boolean hasFeatures() {
            return Utils.notEmpty(offer_features);
        }

        // Nested offers point to another site: "<scheme>://sites/<32 hex zuid>/..."
        public boolean hasNestedOffers() {
            if (process_uri_override == null) {
                return false;
            }

            final Pattern pattern = Pattern.compile(":\\/\\/sites\\/[0-9a-fA-F]{32}\\/");
            final Matcher matcher = pattern.matcher(process_uri_override);

            return matcher.find();
        }

        public String iconUri() {
            return (resource_info != null) ? resource_info.iconUri() : null;
        }

        public String id() {
            return zuid;
        }

        public String imageUri() {
            return (resource_info != null) ? resource_info.imageUri() : null;
        }

        public boolean isActive() {
            // A missing active flag counts as active.
            return Utils.getNative(active, true);
        }

        public boolean isAliceOffer() {
            // subType() falls back to OTHER, so the switch always has a constant to test, and only
            // the two ALICE values return true.
            switch (subType()) {
                case ALICE_MENU:
                case ALICE_SERVICE:
                    return true;
            }
            return false;
        }

        public boolean isDirectLink() {
            return direct_to_link;
        }

        /**
         * Enum.valueOf throws NullPointerException for a null name and IllegalArgumentException
         * for an unknown or differently cased one, and both map to UNKNOWN. For example, "room"
         * yields UNKNOWN, not ROOM. scope, subType and type below use the same rule.
         */
        public Limit limit() {
            try {
                return Limit.valueOf(limit);
            } catch (NullPointerException | IllegalArgumentException exception) {
                return Limit.UNKNOWN;
            }
        }

        public String[] linkedOfferIds() {
            return Utils.ensureNotNull(linked_offers, String.class);
        }

        public Price price() {
            return price == null ? Price.EMPTY : price;
        }

        public String processTitle() {
            return process_title;
        }

        public String processUriOverride() {
            return process_uri_override;
        }

        public String productCode() {
            return product_code;
        }

        public Scope scope() {
            try {
                return Scope.valueOf(scope);
            } catch (NullPointerException | IllegalArgumentException exception) {
                return Scope.UNKNOWN;
            }
        }

        public String siteId() {
            if (hasNestedOffers()) {
                // Site zuid is the path segment following "sites"
                return process_uri_override.replace("//", "/").split("/")[2];
            }
            return site_zuid;
        }

        public int sortOrder() {
            // A missing sort_order becomes Integer.MAX_VALUE, so it compares after any explicit
            // order.
            return Utils.getNative(sort_order, Integer.MAX_VALUE);
        }

        public SubType subType() {
            try {
                return SubType.valueOf(sub_type);
            } catch (NullPointerException | IllegalArgumentException exception) {
                return SubType.OTHER;
            }
        }

        public String thumbnailUri() {
            return (resource_info != null) ? resource_info.thumbnailUri() : null;
        }

        public String title() {
            return title;
        }

        public Type type() {
            try {
                return Type.valueOf(type);
            } catch (NullPointerException | IllegalArgumentException exception) {
                return Type.UNKNOWN;
            }
        }

        public Date updatedAt() {
            return Utils.parseDate(updated_at);
        }

        public Date validFrom() {
            return Utils.parseDate(valid_from);
        }

        public Integer[] validStates() {
            return Utils.ensureNotNull(valid_states, Integer.class);
        }

        public Date validTo() {
            return Utils.parseDate(valid_to);
        }

    }

    /**
     * The constants must match the JSON strings exactly, including case, or the accessors fall
     * back to their default constant.
     */
    public enum Limit {
        ROOM,
        PERSON,
        UNKNOWN
    }

    public enum Scope {
        NIGHT,
        STAY,
        UNKNOWN
    }

    public enum SubType {
        ALICE_SERVICE, ALICE_MENU, OTHER
    }

    public enum Type {
        ROOM, UPGRADE, GENERAL, SPECIAL, PRODUCT, NOTIFICATION, UNKNOWN
    }

    /**
     * Relative route templates, filled by String.format. A null id is rendered as the text "null".
     */
    static class Urls {

        static final String URL_OFFERS_BASE = "/v3/offers";
        static final String URL_OFFERS_SPECIAL_AND_UPGRADE = "/v3/offers?reservation_zuid=%s";
        static final String URL_RESERVATIONS_GENERAL_AND_SPECIAL_OFFERS = "/v3/reservations/%s/offers?type=special,general";
        static final String URL_RESERVATIONS_SPECIAL_OFFERS = "/v3/reservations/%s/offers?type=special";
        static final String URL_SITE_GENERAL_OFFER = "/v3/sites/%s/offers";

        static String getGeneralAndSpecialOffersUrl(String reservationZuid) {
            return String.format(URL_RESERVATIONS_GENERAL_AND_SPECIAL_OFFERS, reservationZuid);
        }

        static String getNotificationOffersUrl(String[] reservationIds) {
            final StringBuilder builder = new StringBuilder();
            // For example, ids {"a","b"} give
            // "/v3/notifications?reservation_zuids[]=a&reservation_zuids[]=b&", and an empty or
            // missing array gives "/v3/notifications".
            if (Utils.notEmpty(reservationIds)) {
                builder.append("?").append("reservation_zuids[]=");

                for (int index = 0; index < reservationIds.length; ++index) {
                    builder.append(String.format("%s", reservationIds[index]));
                    if ((index + 1) < reservationIds.length) {
                        builder.append("&").append("reservation_zuids[]=");
                    }
                }

                builder.append("&");
            }
            return String.format("/v3/notifications%s", builder.toString());
        }

        static String getOffersUrl(String[] offerIds) {
            final StringBuilder builder = new StringBuilder();
            // For example, {"x","y"} gives "/v3/offers?zuids[]=x&zuids[]=y&", with an ampersand
            // after every id.
            if (Utils.notEmpty(offerIds)) {
                builder.append("?");
                for (String offerId : offerIds) {
                    builder.append(String.format("zuids[]=%s", offerId)).append("&");
                }
            }
            return String.format("/v3/offers%s", builder.toString());
        }

        static String getSiteGeneralOffersUrl(String siteId) {
            return String.format(URL_SITE_GENERAL_OFFER, siteId);
        }

        static String getSpecialAndUpgradeOffersUrl(String reservationId) {
            return String.format(URL_OFFERS_SPECIAL_AND_UPGRADE, reservationId);
        }

        static String getSpecialOffersUrl(String reservationId) {
            return String.format(URL_RESERVATIONS_SPECIAL_OFFERS, reservationId);
        }

    }

}

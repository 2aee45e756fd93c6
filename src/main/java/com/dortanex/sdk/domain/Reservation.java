/*
 * Maps reservation JSON from the server onto Gson-annotated types (reservation data, guests,
 * folios, payments, rooms, links). It also offers static calls that build request bodies, send
 * them through NetworkHelper and cache the results. Read calls use the formatted request path as
 * the storage key and pick cache or network according to a CachePolicy. Long-running actions PUT
 * an action body to a transaction poll path and return the Transaction, and the check methods
 * later GET that same path. Payments start with a POST and are then polled by payment zuid, while
 * the key helpers only read the separate key storage.
 */
package com.dortanex.sdk.domain;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.dortanex.sdk.Request;
import com.dortanex.sdk.Source;
import com.dortanex.sdk.DortanexException;
import com.dortanex.sdk.internal.Action;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.NetworkClient;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.StorageClient;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.zdk.CachePolicy;
import com.dortanex.zdk.DepositInfo;
import com.dortanex.zdk.PaymentWindow;
import com.dortanex.zdk.RoomState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as a namespace: it has no instance fields and every method is static, so the only shared
 * state is what HelperLocator's stores and NetworkHelper hold.
 */
public class Reservation {
    private static final String TAG = "Reservation";

    // Url encoding types
    private static final String UTF8 = "UTF-8";


    /**
     * JSON field names written into request bodies; the constants are private, so only
     * Reservation's own body builders can use them even though the class is public.
     */
    public static class Labels {
        private static final String LABEL_ACTION = "action";
        private static final String LABEL_RESERVATION_ZUID = "reservation_zuid";
        private static final String LABEL_SITE_ZUID = "site_zuid";
        /**
         * The constant is named for a room product, but the JSON field it writes is
         * preferred_product_code, filled from Data.preferredProductCode().
         */
        private static final String LABEL_ROOM_PRODUCT_CODE = "preferred_product_code";
        private static final String LABEL_ROOM_NUMBER = "room_number";
        private static final String LABEL_NAME = "name";
        private static final String LABEL_EXTERNAL_REF = "external_reference";
        private static final String LABEL_INTERNAL_REF = "internal_reference";
        private static final String LABEL_SHARE_TOKEN = "share_token";
        private static final String LABEL_ISO_CURRENCY_CODE = "iso_currency_code";
        private static final String LABEL_DEPOSIT = "deposit";
        private static final String LABEL_PAYMENT_TYPE = "payment_operation";
        private static final String LABEL_CHECKIN_AT = "checkin_at";
        private static final String LABEL_CHECKOUT_AT = "checkout_at";
        private static final String LABEL_SIGNATURE = "signature";
        private static final String LABEL_PAYMENT_TOKEN = "token";
        private static final String LABEL_FIRST_NAME = "first_name";
        private static final String LABEL_LAST_NAME = "last_name";
        private static final String LABEL_PRIMARY_REFERENCE = "primary_reference";
        private static final String LABEL_PROPERTIES = "properties";
        private static final String LABEL_ADDITIONAL_GUESTS = "additional_guests";
        private static final String LABEL_PRIMARY_GUEST = "primary_guest";
        private static final String LABEL_PAYMENT_ZUID = "payment_zuid";
        private static final String LABEL_PAYMENT_WINDOWS = "payment_windows";
        private static final String LABEL_WINDOW_NUMBER = "window_number";
        private static final String LABEL_SUM = "sum";
    }

    /**
     * Values for the action field; most actions go to the same transaction poll path, so the
     * server can tell one PUT from another only by this string.
     */
    private static class Actions {
        private static final String ACTION_FIND = "find";
        private static final String ACTION_SHARE = "share";
        private static final String ACTION_FETCH = "fetch";
        private static final String ACTION_FETCH_AVAILABLE_ROOMS = "fetch_available_rooms";
        private static final String ACTION_FETCH_ROOM_STATE = "fetch_room_state";
        private static final String ACTION_CLAIM = "claim";
        private static final String ACTION_UNCLAIM = "unclaim";
        private static final String ACTION_UPDATE_PROFILES = "update_profiles";
        private static final String ACTION_GET_FOLIO = "get_folio";
        private static final String ACTION_CHECKIN = "checkin";
        private static final String ACTION_CHECKOUT = "checkout";
        private static final String ACTION_ASSIGN_ROOM = "assign_room";
        private static final String ACTION_UNASSIGN_ROOM = "unassign_room";
    }

    /**
     * Path templates whose %s slots are filled by String.format; the formatted path also serves as
     * the storage key, so two calls that format the same path share one cache entry.
     */
    private static class Urls {
        private static final String URL_RESERVATION_BASE    = "/v3/reservation/%s";
        private static final String URL_RESERVATIONS_BASE   = "/v3/reservations/%s";
        private static final String URL_KEYS_BASE           = "/v3/keys/%s";
        private static final String URL_SITES_BASE          = "/v3/sites/%s";
        private static final String URL_MY_RESERVATIONS     = "/v3/reservations";

        private static final String URL_FIND_SHARED_RESERVATION_BASE
                = "/v3/accounts/%s/identities/%s/codes/%s";

        private static final String URL_CHECK_REGISTER_PAYMENT_BASE
                = "/v3/payment/register/poll/%s";
        private static final String URL_CHECK_MAKE_PAYMENT_BASE
                = "/v3/payment/make/poll/%s";
        private static final String URL_START_REGISTER_PAYMENT_BASE
                = "/v3/payment/register/start";
        private static final String URL_START_MAKE_PAYMENT
                = "/v3/payment/make/start";

        private static final String URL_REGISTER_TOKEN_BASE = "/v3/payment/%s";

        private static final String URL_SIGNATURE_BASE = "/v3/reservations/%s/signature";

        /**
         * Builds the poll path for a transaction, e.g. id t1 gives /v3/reservation/transaction/t1.
         * The start methods PUT to it and the check methods GET it, so both sides must go through
         * this helper. The constant below it is read only when the method runs, so declaring it
         * afterwards is fine.
         */
        private static String getCheckReservationTransactionUrl(String transactionId) {
            return String.format(Locale.US, URL_CHECK_RESERVATION_TRANSACTION_BASE, transactionId);
        }
        private static final String URL_CHECK_RESERVATION_TRANSACTION_BASE
                = "/v3/reservation/transaction/%s";

        /**
         * The reference fills the first slot and the name fragment the second; callers URL-encode
         * both before formatting because they land in the query string.
         */
        private static final String URL_FIND_RESERVATIONS_BASE
                = "/v3/reservations?reference=%s&name_fragment=%s";
    }

    /**
     * Constant names must match Link object strings exactly, because lookups compare against
     * name(); UNKNOWN stands for any string without a match.
     */
    public enum LinkType {
        ACCOUNT, IDENTITY, DEVICE, PARTNER, CUSTOMER, SITE, DOOR, KEY, FOB, HARDWARE, ISSUE, UNKNOWN
    }

    /**
     * One entry of a reservation's object_links: an object type string and the zuid of that
     * object.
     */
    public static class Link {
        @SerializedName("object")   private final String    object      = null;
        @SerializedName("zuid")     private final String    zuid        = null;

        private Link() {}

        public String id() { return zuid; }

        /**
         * Converts the raw string with valueOf. A missing value (NullPointerException) or an
         * unlisted or differently cased one such as key (IllegalArgumentException) yields UNKNOWN.
         */
        public LinkType object() {
            try {
                return LinkType.valueOf(object);
            } catch (NullPointerException | IllegalArgumentException ignored) {
                return LinkType.UNKNOWN;
            }
        }
    }

    /**
     * One element of the rooms array in an available-rooms transaction result, exposed through the
     * zdk Room interface.
     */
    public static class Room implements com.dortanex.zdk.Room {
        @SerializedName("room_number")      private final String room_number    = null;
        @SerializedName("room_state")       private final String room_state     = null;

        @Override public String getRoomId() { return room_number; }

        /**
         * The null case is tested first and an unrecognised name is caught, so callers always get
         * a RoomState and never an exception; FOO, for example, gives UNKNOWN.
         */
        @Override public RoomState getRoomState() {
            try {
                return (room_state == null ? RoomState.UNKNOWN : RoomState.valueOf(room_state));
            } catch (IllegalArgumentException ignored) {
                return RoomState.UNKNOWN;
            }
        }
    }

    /**
     * Numbers are boxed so that an absent JSON field stays null; each getter passes 0 as the
     * fallback to Utils.getNative.
     */
    public static class TaxItem implements com.dortanex.zdk.Folio.TaxItem {
        @SerializedName("name")         private final String    name        = null;
        @SerializedName("amount")       private final Long      amount      = null;
        @SerializedName("percentage")   private final Double    percentage  = null;

        @Override public String getName() { return name; }

        @Override public double getPercentage() {
            return Utils.getNative(percentage, 0.0d);
        }

        @Override public long getAmount() {
            return Utils.getNative(amount, 0l);
        }
    }

    /**
     * Offers two accessor sets over the same fields, the zdk interface getters and shorter names;
     * price() returns as a boxed Long the same value getUnitPrice() returns.
     */
    public static class FolioItem implements com.dortanex.zdk.Folio.FolioItem {
        @SerializedName("description")  private final String    description = null;
        @SerializedName("unit_price")   private final Long      unit_price   = null;
        @SerializedName("product_code") private final String    product_code = null;
        @SerializedName("purchased_at") private final String    purchased_at = null;
        @SerializedName("quantity")     private final Long      quantity     = null;

        private FolioItem() {}

        @Override public String getDescription() { return description; }
        @Override public String getProductCode() { return product_code; }
        /**
         * purchased_at is kept as the raw string and handed to Utils.parseDate on every call, not
         * at load time.
         */
        @Override public Date   getPurchasedAt() { return Utils.parseDate(purchased_at); }
        @Override public long   getQuantity()    { return Utils.getNative(quantity, 0l); }

        @Override public long   getUnitPrice()   {
            return Utils.getNative(unit_price, 0l);
        }

        public Long             price()          {
            return Utils.getNative(unit_price, 0l);
        }
        public String           productCode()    { return product_code; }
        public Date             purchasedAt()    { return Utils.parseDate(purchased_at); }
        public long             quantity()       { return Utils.getNative(quantity, 0l); }
        public String           description()    { return description; }
    }

    /**
     * Body of the shared-reservation POST; Gson writes its one field as app_brand_name.
     */
    private static final class FindSharedReservationsRequestBody {
        @SerializedName("app_brand_name") private final String app_brand_name;

        private FindSharedReservationsRequestBody(String app_brand_name) {
            this.app_brand_name = app_brand_name;
        }
    }

    /**
     * Response of both find calls; reservationsWithOffers() passes the array through
     * Utils.ensureNotNull before callers test it with Utils.notEmpty.
     */
    private static final class FindReservationsResponseBody {
        @SerializedName("reservations_with_offers") private final DataBundle[] reservations_with_offers = null;

        private DataBundle[] reservationsWithOffers() {
            return Utils.ensureNotNull(reservations_with_offers, DataBundle.class);
        }
    }

    /**
     * Read by checkFetchRoomStateResponse from the transaction poll path; room_state stays a raw
     * string for callers to convert.
     */
    static final class FetchRoomStateResponseBody {
        @SerializedName("room_state") private final String room_state   = null;
        @SerializedName("info")       private final Info info           = null;

        Info info()     { return info; }
        String roomState()  { return room_state; }
    }

    /**
     * Read from the same poll path as the other transaction bodies, but typed for an
     * available-rooms result.
     */
    static final class FetchAvailableRoomsResponseBody {
        @SerializedName("rooms") private final Room[] rooms = null;
        @SerializedName("info")  private final Info   info  = null;

        Info info()    { return info; }
        Room[] rooms() { return Utils.ensureNotNull(rooms, Room.class); }
    }

    /**
     * Progress block of a polled transaction. done and success are primitives, so a field missing
     * from the JSON reads as false, and the reservation poll caches results only when success is
     * true.
     */
    static final class Info {
        @SerializedName("code")    private  String    code;
        @SerializedName("message") private  String    message;
        @SerializedName("success") private  boolean   success;
        @SerializedName("done")    private  boolean   done;

        String  getCode()   { return code; }
        String  getMessage(){ return message; }
        boolean isDone()    { return done; }
        boolean isSuccess() { return success; }
    }

    /**
     * Result of a polled reservation transaction; its reservations array is what
     * getAsyncReservationTransactionResponseInNetwork writes to storage.
     */
    static final class AsyncReservationsTransactionResponseBody {
        @SerializedName("reservations") private final Data[] reservations   = null;
        @SerializedName("info")         private final Info   info            = null;

        Info info()         { return info; }
        Data[] reservations() { return Utils.ensureNotNull(reservations, Data.class); }
    }

    /**
     * Used by both the start and the poll payment calls; getPaymentState() gives null rather than
     * throwing when no payment object came back.
     */
    static final class PaymentResponseBody {
        @SerializedName("payment")          private final Payment payment           = null;
        @SerializedName("operation_status") private final String  operation_status  = null;

        public String getOperationStatus() { return operation_status; }
        public Payment getPayment() { return payment; }
        public String getPaymentState() { return payment != null ? payment.getPaymentState() : null; }
    }


    /**
     * Wrapper around a single-reservation GET; fetchReservationInNetwork unwraps it and caches
     * only the inner Data.
     */
    static final class FetchReservationResponseBody {
        @SerializedName("reservation") private final Data reservation   = null;

        Data reservation() { return reservation; }
    }

    /**
     * A reservation as the server sends it. Dates stay raw strings and are parsed on each accessor
     * call, and optional numbers stay boxed so an absent value can be told apart from a sent one.
     */
    public static class Data {
        @SerializedName("zuid") private final String zuid = null;

        /**
         * The only non-final field, so setMainOffer can attach an offer after Gson has loaded the
         * object.
         */
        @SerializedName("main_offer")            private       Offer.Data     main_offer          = null;
        @SerializedName("accounts_and_states")   private final AccountState[] accounts_and_states = null;
        @SerializedName("additional_guests")     private final Guest[]        additional_guests   = null;
        @SerializedName("checkin_at")            private final String         checkin_at          = null;
        @SerializedName("checkout_at")           private final String         checkout_at         = null;
        @SerializedName("created_at")            private final String         created_at          = null;
        @SerializedName("pms_created_at")        private final String         pms_created_at      = null;
        @SerializedName("deleted_at")            private final String         deleted_at          = null;
        @SerializedName("estimated_arrival_at")  private final String         estimated_arrival_at= null;
        @SerializedName("guest")                 private final Guest          guest               = null;
        @SerializedName("note")                  private final String         note                = null;
        @SerializedName("object_links")          private final Link[]         object_links        = null;
        @SerializedName("preferred_product_code")private final String         preferred_product_code
                                                                                                 = null;
        @SerializedName("preferred_room_number") private final String         preferred_room_number
                                                                                                 = null;
        /**
         * Reference values keyed by reference type, read one at a time through reference(type).
         */
        @SerializedName("references")            private final Map<String,String>
                                                                             references          = null;
        @SerializedName("folio")                 private final Folio          folio               = null;
        @SerializedName("site_zuid")             private final String         site_zuid           = null;
        @SerializedName("state")                 private final String         state               = null;
        @SerializedName("updated_at")            private final String         updated_at          = null;
        @SerializedName("room_unit_id")          private final String         room_unit_id        = null;
        @SerializedName("properties")            private final Map<String,String>
                                                                             properties          = null;
        @SerializedName("number_of_adults")      private final Integer        number_of_adults    = null;
        @SerializedName("number_of_children")    private final Integer        number_of_children  = null;

        private Data() {}

        /**
         * Compares the parsed checkout time with the current clock in milliseconds; the test is
         * strict, so a checkout at exactly this millisecond does not yet count as expired.
         */
        public boolean isExpired() {
            return this.checkOutAt().getTime() < System.currentTimeMillis();
        }

        public boolean hasReferences() {
            return Utils.notEmpty(references);
        }

        /**
         * Returns null both when there are no references at all and when the given type has no
         * entry.
         */
        public String reference(String type) {
            return this.hasReferences() ? references.get(type) : null;
        }

        public Map<String,String> references() {
            return Utils.ensureNotNull(references);
        }

        /**
         * Compares the enum name exactly and case-sensitively with each link's raw object string;
         * a null type or a missing link array gives false.
         */
        public boolean hasLinkType(LinkType linkType) {
            if (object_links != null && linkType != null) {
                for (Link link : object_links) {
                    if (linkType.name().equals(link.object)) { return true; }
                }
            }
            return false;
        }

        /**
         * Collects, in list order, the zuids of every link whose object equals the type name. The
         * result is a fresh array, empty rather than null when nothing matches; a null type throws
         * at linkType.name().
         */
        public String[] getLinkedValues(LinkType linkType) {
            ArrayList<String> retVal = new ArrayList<>();
            String linkName = linkType.name();
            if (object_links != null) {
                for (Link link : object_links) {
                    if (linkName.equals(link.object)) {
                        retVal.add(link.zuid);
                    }
                }
            }
            // Sized from the list so that toArray fills this array in place instead of allocating
            // another.
            String[] retArray = new String[retVal.size()];
            retVal.toArray(retArray);
            return retArray;
        }
        public Date estimatedArrivalAt() {
            return Utils.parseDate(estimated_arrival_at);
        }

        public Guest[] getAdditionalGuests() {
            return Utils.ensureNotNull(additional_guests, Guest.class);
        }

        public String note() {
            return note;
        }
        public Date createdAt() {
            return Utils.parseDate(created_at);
        }
        public Date pmsCreatedAt() {
            return Utils.parseDate(pms_created_at);
        }
        public Date checkInAt() {
            return Utils.parseDate(checkin_at);
        }
        public Date checkOutAt() {
            return Utils.parseDate(checkout_at);
        }
        public Date deletedAt() {
            return Utils.parseDate(deleted_at);
        }
        /**
         * When no guest was sent, parses {} into a Guest whose fields are all null. Each call
         * builds a new one, so changes made to that fallback object are not kept.
         */
        public Guest guest() {
            return guest == null ? new Gson().fromJson("{}", Guest.class) : guest;
        }
        public Map<String,String> properties() {
            return Utils.ensureNotNull(properties);
        }
        public boolean hasFolioItems() {
            return folio != null && folio.hasFolioItems();
        }
        public Folio folio() {
            return folio;
        }
        /**
         * -1 is the fallback given to Utils.getNative, which keeps it apart from a real count of 0
         * adults; numberOfChildren below follows the same rule.
         */
        public int numberOfAdults() { return Utils.getNative(number_of_adults, -1); }
        public int numberOfChildren() { return Utils.getNative(number_of_children, -1); }

        public String id() { return zuid; }

        public String preferredProductCode() { return preferred_product_code; }

        /**
         * Turns an empty room number into null, so callers such as startFetchRoomStateAsynch see a
         * single no-room value.
         */
        public String preferredRoomNumber()
        {
            return Utils.isEmpty(preferred_room_number) ? null : preferred_room_number;
        }

        public String roomUnitId()
        {
            return room_unit_id;
        }

        /**
         * Lets callers attach an offer, for example one found in a DataBundle, to the reservation
         * after loading.
         */
        public void setMainOffer(Offer.Data mainOffer) {
            main_offer = mainOffer;
        }

        public Offer.Data mainOffer() {
            return main_offer;
        }

        public String siteId() {
            return site_zuid;
        }

        /**
         * @return when the reservation was last updated
         */
        public Date updatedAt() {
            return Utils.parseDate(updated_at);
        }

        /**
         * Converts the raw string by enum name; null or an unknown name becomes UNKNOWN instead of
         * throwing.
         */
        public State state() {
            try {
                return State.valueOf(state);
            } catch (NullPointerException | IllegalArgumentException ignored) {
                return State.UNKNOWN;
            }
        }

        /**
         * Equality looks only at checkin_at, checkout_at, guest, state and updated_at, so
         * reservations with different zuids can still be equal. Guest has no equals of its own, so
         * two separately parsed guests match only when both are null.
         */
        @Override public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            Data that = (Data) obj;

            // The double negation reads as: all five fields are equal.
            return !(!Objects.equals(checkin_at, that.checkin_at) ||
                     !Objects.equals(checkout_at, that.checkout_at) ||
                     !Objects.equals(guest, that.guest) ||
                     !Objects.equals(state, that.state) ||
                     !Objects.equals(updated_at, that.updated_at));
        }

        /**
         * Uses the usual multiplier of 31 over the same five fields that equals compares, with 0
         * for each null, so equal objects hash alike.
         */
        @Override public int hashCode() {
            int result = checkin_at != null ? checkin_at.hashCode() : 0;
            result = 31 * result + (checkout_at != null ? checkout_at.hashCode() : 0);
            result = 31 * result + (guest != null ? guest.hashCode() : 0);
            result = 31 * result + (state != null ? state.hashCode() : 0);
            result = 31 * result + (updated_at != null ? updated_at.hashCode() : 0);
            return result;
        }

        /**
         * A substring test on the breakfast property, so true gives true while a missing value, an
         * empty one or yes gives false. The test is case-sensitive, so TRUE also gives false.
         */
        public Boolean isBreakfastIncluded() {
            String breakfast = properties == null ? null : properties.get("breakfast");

            if (Utils.isEmpty(breakfast)) {
                return false;
            }

            return breakfast.contains("true");
        }

        public Boolean isSoftCheckin() {
            return hasCodeFrom(ImmutableList.of("SOFT_CHECKIN"));
        }

        /**
         * Scans the packages property, which holds JSON text, with a regex instead of parsing it;
         * it returns true when any code value appears in refCodes.
         */
        private Boolean hasCodeFrom(List<String> refCodes) {
            if (Utils.isEmpty(refCodes)) { return false; }

            String propPackage = properties == null ? null : properties.get("packages");

            if (Utils.isEmpty(propPackage)) { return false; }

            // Matches "code":"WORD" with no whitespace around the colon and only word characters
            // in the value. For [{"code":"SOFT_CHECKIN"}] group 2 is SOFT_CHECKIN, but "code":
            // "SOFT_CHECKIN" with a space does not match.
            Pattern packagePattern = Pattern.compile("(\"code\":)\"(\\w+)\"");

            Matcher matcher = packagePattern.matcher(propPackage);

            // Returns at the first code found in refCodes; group 2 is the word between the quotes.
            while (matcher.find()) {
                if (refCodes.contains(matcher.group(2))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Serves both the folio and the deposit view over one JSON object; the amounts are boxed Longs
     * with 0 as the Utils.getNative fallback.
     */
    public static class Folio implements com.dortanex.zdk.Folio, DepositInfo {
        @SerializedName("iso_currency_code")    private final String         iso_currency_code   = null;
        @SerializedName("deposit_amount")       private final Long           deposit_amount      = null;
        @SerializedName("paid_total")           private final Long           paid_total          = null;
        @SerializedName("folio_windows")        private final FolioWindowImpl[] folio_windows    = null;

        @Override public String         getCurrencyCode() { return iso_currency_code; }
        @Override public long           getDepositAmount(){ return Utils.getNative(deposit_amount, 0l); }
        @Override public long           getPaidTotal()    { return Utils.getNative(paid_total, 0l); }

        /**
         * A present array is wrapped by Arrays.asList, which gives a fixed-size list backed by the
         * array; only the absent case returns a growable empty ArrayList.
         */
        @Override public List<com.dortanex.zdk.Folio.FolioWindow> getWindows() {
            return folio_windows != null ? Arrays.asList(folio_windows) : new ArrayList<>();
        }


        /**
         * True as soon as any window holds folio items; an empty or absent window array gives
         * false.
         */
        public boolean hasFolioItems() {
            if (Utils.isEmpty(folio_windows)) { return false; }

            for (FolioWindowImpl fw : folio_windows) {
                if (fw.hasFolioItems()) { return true; }
            }
            return false;
        }
    }

    /**
     * One window of the folio with its own purchase lines and tax lines.
     */
    public static class FolioWindowImpl implements com.dortanex.zdk.Folio.FolioWindow {
        @SerializedName("window_number")    private final Long          window_number   = null;
        @SerializedName("folio_items")      private final FolioItem[]   folio_items     = null;
        @SerializedName("tax_items")        private final TaxItem[]     tax_items       = null;

        /**
         * Like Folio.getWindows, a present array comes back as a fixed-size Arrays.asList view and
         * an absent one as a new empty ArrayList; getTaxItems follows the same rule.
         */
        @Override public List<com.dortanex.zdk.Folio.FolioItem> getFolioItems() {
            return folio_items == null ? new ArrayList<>() : Arrays.asList(folio_items);
        }

        @Override public List<com.dortanex.zdk.Folio.TaxItem> getTaxItems() {
            return tax_items == null ? new ArrayList<>() : Arrays.asList(tax_items);
        }

        @Override public long getWindowNumber() {
            return Utils.getNative(window_number, 0l);
        }

        public boolean hasFolioItems() { return !Utils.isEmpty(folio_items); }
    }

    /**
     * A payment record as returned by the start and poll calls. redirect_url is filled from
     * payment_provider_verification_url and handed out by getVerificationUrl.
     */
    public static class Payment implements com.dortanex.zdk.Payment {
        @SerializedName("zuid")                         private final String zuid                       = null;
        @SerializedName("reservation_zuid")             private final String reservation_zuid           = null;
        @SerializedName("site_zuid")                    private final String site_zuid                  = null;
        @SerializedName("payment_state")                private final String payment_state              = null;
        @SerializedName("deposit")                      private final Boolean deposit                   = null;
        @SerializedName("total")                        private final Long    total                     = null;
        @SerializedName("payment_provider_verification_url")      private final String redirect_url   = null;
        @SerializedName("iso_currency_code")            private final String iso_currency_code          = null;
        @SerializedName("created_at")                   private final String created_at                 = null;
        @SerializedName("updated_at")                   private final String updated_at                 = null;

        @Override
        public String getZuid() {
            return zuid;
        }

        @Override
        public String getCurrency() {
            return iso_currency_code;
        }

        @Override
        public long getTotalAmount() {
            return Utils.getNative(total, 0l);
        }

        @Override
        public String getVerificationUrl() {
            return redirect_url;
        }

        /**
         * Raw state string that PaymentResponseBody.getPaymentState returns to pollers.
         */
        public String getPaymentState() { return payment_state; }
    }

    /**
     * properties is the one mutable field: addProperty or setProperties create it when it is
     * absent, and every other field stays as Gson filled it.
     */
    public static class Guest implements com.dortanex.zdk.Guest {

        @SerializedName("account_zuid")      private final String               account_zuid       = null;
        @SerializedName("identity_zuids")    private final String[]             identity_zuids     = null;
        @SerializedName("locale")            private final DortanexLocale         locale             = null;
        @SerializedName("loyalty_numbers")   private final String[]             loyalty_numbers    = null;
        @SerializedName("name")              private final String               name               = null;
        @SerializedName("organization")      private final String               organization       = null;
        @SerializedName("raw_identities")    private final String[]             raw_identities     = null;
        /**
         * LinkedTreeMap, the map type Gson itself builds for objects, keeps the properties in
         * insertion order.
         */
        @SerializedName("properties")        private LinkedTreeMap<String,String> properties = null;
        @SerializedName("primary_reference") private final String               primary_reference  = null;

        /**
         * No-argument constructor kept package-private, which still lets Gson build an empty guest
         * for Data.guest().
         */
        Guest() {}

        public String accountId() {
            return account_zuid;
        }
        public boolean hasIdentities() {
            return Utils.notEmpty(identity_zuids);
        }
        public String[] identityIds() {
            return Utils.ensureNotNull(identity_zuids, String.class);
        }
        public boolean hasLoyaltyNumbers() {
            return Utils.notEmpty(loyalty_numbers);
        }
        public String[] loyaltyNumbers() {
            return Utils.ensureNotNull(loyalty_numbers, String.class);
        }
        public boolean hasRawIdentities() {
            return Utils.notEmpty(raw_identities);
        }
        public String[] rawIdentities() {
            return Utils.ensureNotNull(raw_identities, String.class);
        }
        public DortanexLocale locale() {
            return locale;
        }
        public String organization() {
            return organization;
        }
        public String name() {
            return name;
        }

        /**
         * Prefers the first- and last-name property entries joined by one space, so Ann and Lee
         * give Ann Lee. If either entry is missing, name() is returned as is, which may be null.
         */
        @Override
        public String getFullName() {
            String fullName = name();

            if (properties != null &&
                properties.get(PROPERTY_KEY_FIRST_NAME_1) != null &&
                properties.get(PROPERTY_KEY_LAST_NAME_1) != null
                ) {
                fullName = String.format(
                        Locale.US,
                        "%s %s",
                        properties.get(PROPERTY_KEY_FIRST_NAME_1),
                        properties.get(PROPERTY_KEY_LAST_NAME_1));
            }

            return fullName;
        }

        @Override
        public Map<String, String> getProperties() {
            // Returns a new HashMap copy, so callers can change the result without touching the
            // guest; it is empty, not null, when there are no properties.
            Map<String, String> retVal = new HashMap<>();
            if (properties != null && !properties.isEmpty()) {
                for (String key : properties.keySet()) {
                    retVal.put(key, properties.get(key));
                }
            }
            return retVal;
        }

        /**
         * Ignores a null key or value without creating or changing the map.
         */
        @Override public void addProperty(String key, String value) {
            if (key == null || value == null) { return; }

            if (properties == null) {
                properties = new LinkedTreeMap<>();
            }

            properties.put(key, value);
        }

        /**
         * Replaces rather than merges: the map is cleared first, so an empty argument leaves the
         * guest with no properties.
         */
        @Override
        public void setProperties(Map<String, String> props) {
            if (properties == null) { properties = new LinkedTreeMap<>(); }
            properties.clear();
            if (Utils.notEmpty(props)) {
                for (String key : props.keySet()) {
                    properties.put(key, props.get(key));
                }
            }
        }
    }

    /**
     * Per-account claim entry of a reservation; claimState() falls back to -1 when claim_state is
     * absent.
     */
    private static class AccountState {
        @SerializedName("account_zuid") private final String     account_zuid    = null;
        @SerializedName("claim_state")  private final Integer    claim_state     = null;

        private String accountId() {
            return account_zuid;
        }
        private int claimState() {
            return Utils.getNative(claim_state, -1);
        }
    }

    /**
     * The numeric codes skip 2, so fromValue(2) finds no state and returns UNKNOWN; UNKNOWN itself
     * carries code 10.
     */
    public enum State {
        UNAUTHORIZED(0x0),
        AUTHORIZED(0x1),
        CHECKED_IN(0x3),
        INHOUSE(0x4),
        CHECKED_OUT(0x5),
        UNHANDLED_RESERVATION(0x6),
        PENDING_CHECKIN(0X7),
        PRE_CHECKED_IN(0X8),
        PENDING_CHECKOUT(0X9),
        UNKNOWN(0xa);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }

        /**
         * Scans values() in a line; any code without a match, such as 2 or -1, gives UNKNOWN
         * rather than null.
         */
        public static State fromValue(int value) {
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * One find result: a reservation, its main and linked offers, and a site. The site field is
     * not final, so getReservationBundle can fill it in after load.
     */
    public static class DataBundle {
        @SerializedName("linked_offers")   private final com.dortanex.sdk.domain.Offer.Data[]   linked_offers     = null;
        @SerializedName("main_offer")      private final com.dortanex.sdk.domain.Offer.Data     main_offer        = null;
        @SerializedName("site")                   private com.dortanex.sdk.domain.Site.Data     site              = null;

        @SerializedName("reservation")     private final com.dortanex.sdk.domain.Reservation.Data
                reservation = null;

        private DataBundle() {}

        public boolean hasLinkedOffers() {
            return Utils.notEmpty(linked_offers);
        }

        public Offer.Data[] linkedOffers() {
            return Utils.ensureNotNull(linked_offers, Offer.Data.class);
        }

        public com.dortanex.sdk.domain.Offer.Data mainOffer() {
            return main_offer;
        }

        public com.dortanex.sdk.domain.Site.Data getSite() {
            return site;
        }

        public void setSite(com.dortanex.sdk.domain.Site.Data site) {
            this.site = site;
        }

        public com.dortanex.sdk.domain.Reservation.Data reservation() {
            return reservation;
        }

        /**
         * Compares the linked offers element by element with Arrays.equals, then the main offer
         * and the reservation; the site is left out, so attaching a site does not change equality.
         */
        @Override public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            DataBundle that = (DataBundle) obj;
            if (!Arrays.equals(linked_offers, that.linked_offers)) {
                return false;
            } else if (!Objects.equals(main_offer, that.main_offer)) {
                return false;
            } else if (!Objects.equals(reservation, that.reservation)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Polls the path of a transaction started by a start method, reusing that Transaction so the
     * GET reads the path the action was PUT to. A successful result is also written to storage.
     */
    public static Source<Reservation.AsyncReservationsTransactionResponseBody>
            checkAsynchTransactionResponse(final Transaction transaction)
    {
        return Source.prepare(new Action<Reservation.AsyncReservationsTransactionResponseBody>() {

            @Override public Reservation.AsyncReservationsTransactionResponseBody invoke() {
                return getAsyncReservationTransactionResponseInNetwork(
                        Urls.getCheckReservationTransactionUrl(transaction.transactionId()),
                        transaction);
            }
        });
    }

    /**
     * Uses the same poll path as checkAsynchTransactionResponse but parses an available-rooms
     * result, and nothing is written to storage.
     */
    public static Source<Reservation.FetchAvailableRoomsResponseBody>
            checkFetchAvailableRoomsResponse(final Transaction transaction)
    {
        return Source.prepare(new Action<Reservation.FetchAvailableRoomsResponseBody>() {

            @Override public Reservation.FetchAvailableRoomsResponseBody invoke() {
                return NetworkHelper.getInstance()
                        .withTransaction(transaction)
                        .get(Urls.getCheckReservationTransactionUrl(transaction.transactionId()),
                             Reservation.FetchAvailableRoomsResponseBody.class);
            }
        });
    }

    /**
     * Room-state counterpart of checkFetchAvailableRoomsResponse; it also writes nothing to
     * storage.
     */
    public static Source<Reservation.FetchRoomStateResponseBody>
            checkFetchRoomStateResponse(final Transaction transaction)
    {
        return Source.prepare(new Action<Reservation.FetchRoomStateResponseBody>() {

            @Override public Reservation.FetchRoomStateResponseBody invoke() {
                return NetworkHelper.getInstance()
                        .withTransaction(transaction)
                        .get(Urls.getCheckReservationTransactionUrl(transaction.transactionId()),
                             Reservation.FetchRoomStateResponseBody.class);
            }
        });
    }

    /**
     * Polls a payment started by startMakePaymentAsynch by formatting its zuid into the make poll
     * path, sending the GET with an UPDATE_RESERVATION transaction type.
     */
    public static Source<Reservation.PaymentResponseBody>
    checkMakePaymentResponse(final String paymentZuid) {
        return Source.prepare(new Action<Reservation.PaymentResponseBody>() {
            @Override
            public Reservation.PaymentResponseBody invoke() {
                String url = String.format(Urls.URL_CHECK_MAKE_PAYMENT_BASE, paymentZuid);
                return NetworkHelper.getInstance()
                        .withTransaction(Transaction.Type.UPDATE_RESERVATION)
                        .get(url, Reservation.PaymentResponseBody.class);
            }
        });
    }

    /**
     * Register counterpart of checkMakePaymentResponse; it takes the zuid that
     * startRegisterPaymentAsynch resolves to.
     */
    public static Source<Reservation.PaymentResponseBody>
            checkRegisterPaymentResponse(final String paymentZuid) {
        return Source.prepare(new Action<Reservation.PaymentResponseBody>() {
            @Override
            public Reservation.PaymentResponseBody invoke() {
                String url = String.format(Urls.URL_CHECK_REGISTER_PAYMENT_BASE, paymentZuid);
                return NetworkHelper.getInstance()
                        .withTransaction(Transaction.Type.UPDATE_RESERVATION)
                        .get(url, Reservation.PaymentResponseBody.class);
            }
        });
    }

    /**
     * PUTs {"action":"claim"} to /v3/reservations/<id>, reads the response as Void, and returns
     * false once the PUT has returned.
     */
    public static Request<Boolean> claimReservation(String id) {
        return Request.enqueue(() -> {
            JsonObject body = new JsonObject();
            body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_CLAIM);

            String url = String.format(Urls.URL_RESERVATIONS_BASE, id);

            NetworkHelper
                    .getInstance()
                    .withTransaction(Transaction.Type.READ_RESERVATION)
                    .put(url, body, Void.class);

            return false;
        });
    }

    /**
     * Reads one reservation under the policy from getSourceType(), keyed by
     * /v3/reservation/<zuid>; getReservation formats the same key, so the two share one cache
     * entry.
     */
    public static Source<Reservation.Data> fetchReservation(final String reservationZuid) {
        return Source.prepare(new Action<Reservation.Data>() {
            @Override
            public Reservation.Data invoke() {
                final String url =
                        String.format(Urls.URL_RESERVATION_BASE, reservationZuid);
                return Reservation.fetchReservationInSource(url, getSourceType());
            }
        });
    }

    /**
     * Network step used by every policy: GET, unwrap, and save under the request path so a later
     * cached read finds it. A null reservation is not saved.
     */
    private static Reservation.Data
            fetchReservationInNetwork(String url) throws DortanexException {
        Reservation.Data data;
        Reservation.FetchReservationResponseBody responseBody = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.READ_RESERVATION)
                .get(url, Reservation.FetchReservationResponseBody.class);

        data = responseBody.reservation();
        if (data != null) {
            HelperLocator.storage().save(url, data);
        }
        return data;
    }

    /**
     * Tries cache and network in the order the policy names. NETWORK_ELSE_CACHED, for example,
     * falls back to stored data only when the network call throws DortanexException.
     */
    private static Reservation.Data
            fetchReservationInSource(String url, CachePolicy sourceType)
            throws DortanexException {
        Reservation.Data retVal = null;

        switch (sourceType) {
            case CACHED_ONLY:
                retVal = HelperLocator.storage().get(url, Reservation.Data.class);
                break;
            case CACHED_ELSE_NETWORKED:
                retVal = HelperLocator.storage().get(url, Reservation.Data.class);
                // A cache miss goes to the network, which also writes the fresh result back to the
                // cache.
                if (retVal == null) {
                    retVal = fetchReservationInNetwork(url);
                }
                break;
            case NETWORK_ELSE_CACHED:
                try {
                    retVal = fetchReservationInNetwork(url);
                } catch (DortanexException e) {
                    retVal = HelperLocator.storage().get(url, Reservation.Data.class);
                }
                break;
            case NETWORK_ONLY:
                retVal = fetchReservationInNetwork(url);
                break;
            default:
                throw new IllegalStateException("Unknown data source type: " + sourceType);
        }

        // Any policy that ends with nothing, such as CACHED_ONLY on an empty cache, throws
        // NullPointerException naming the policy and path, so callers never receive null.
        if (retVal == null) {
            throw new NullPointerException("No content: (" + sourceType + ") " + url);
        }

        return retVal;
    }

    /**
     * Searches by reference and name fragment under the current policy, using the full query path
     * as the cache key, so each distinct search is cached separately.
     */
    public static Source<DataBundle[]> findReservations(final String name, final String reference) {

        return Source.prepare(new Action<DataBundle[]>() {
            @Override public DataBundle[] invoke() {
                String url;
                try {
                    // URLEncoder turns spaces into plus signs, so reference AB 12 and name Ann
                    // give /v3/reservations?reference=AB+12&name_fragment=Ann.
                    url = String.format(Urls.URL_FIND_RESERVATIONS_BASE,
                            URLEncoder.encode(reference, UTF8),
                            URLEncoder.encode(name, UTF8));
                } catch (UnsupportedEncodingException e) {
                    // When UTF-8 is unsupported, the action returns null; this is the one way this
                    // call ends with null instead of an array or an exception.
                    return null;
                }
                CachePolicy cacheType = getSourceType();

                return findReservationsInSource(url, cacheType);
            }
        });
    }

    /**
     * Saves only a non-empty result, so an empty search leaves any older cached answer for the
     * same path in place.
     */
    private static DataBundle[]
            findReservationsInNetwork(String url) throws DortanexException {

        FindReservationsResponseBody responseBody = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.READ_RESERVATION)
                .get(url, FindReservationsResponseBody.class);

        DataBundle[] data = responseBody.reservationsWithOffers();
        if (Utils.notEmpty(data)) { HelperLocator.storage().save(url, data); }
        return data;
    }

    /**
     * Same policy switch as fetchReservationInSource, applied to bundle arrays.
     */
    private static DataBundle[]
    findReservationsInSource(String url, CachePolicy sourceType) throws DortanexException {
        DataBundle[] retVal = null;


        switch (sourceType) {
            case CACHED_ONLY:
                retVal = HelperLocator.storage().get(url, DataBundle[].class);
                break;
            case CACHED_ELSE_NETWORKED:
                retVal = HelperLocator.storage().get(url, DataBundle[].class);
                if (retVal == null) {
                    retVal = findReservationsInNetwork(url);
                }
                break;
            case NETWORK_ELSE_CACHED:
                try {
                    retVal = findReservationsInNetwork(url);
                } catch (DortanexException e) {
                    // if network fails, return cached values if they exist
                    retVal = HelperLocator.storage().get(url, DataBundle[].class);
                }
                break;
            case NETWORK_ONLY:
                retVal = findReservationsInNetwork(url);
                break;
            default:
                throw new IllegalStateException("Unknown data source type: " + sourceType);
        }

        if (retVal == null) {
            throw new NullPointerException("No content: (" + sourceType + ") " + url);
        }

        return retVal;
    }

    /**
     * The phone number and share code are URL-encoded into the path, so +4512 becomes %2B4512; the
     * account id is inserted as given.
     */
    public static Source<DataBundle[]>
            findSharedReservations(
                    final String accountId,
                    final String appBrandName,
                    final String phoneNumber,
                    final String shareCode) {
        return Source.prepare(new Action<DataBundle[]>() {
            @Override public DataBundle[] invoke() {
                String url;
                try {
                    url = String.format(Urls.URL_FIND_SHARED_RESERVATION_BASE,
                            accountId,
                            URLEncoder.encode(phoneNumber, UTF8),
                            URLEncoder.encode(shareCode, UTF8));
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
                CachePolicy cacheType = getSourceType();

                return findSharedReservationsInSource(url, cacheType, appBrandName);
            }
        });
    }

    /**
     * POSTs the app brand name in the body and caches a non-empty answer under the request path.
     */
    private static DataBundle[]
    findSharedReservationsInNetwork(String url, String appBrandName) throws DortanexException {

        FindReservationsResponseBody responseBody = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.READ_RESERVATION)
                .post(url, new FindSharedReservationsRequestBody(appBrandName), FindReservationsResponseBody.class);

        DataBundle[] data = responseBody.reservationsWithOffers();
        if (Utils.notEmpty(data)) {
            HelperLocator.storage().save(url, data);
        }
        return data;
    }

    /**
     * Handles only NETWORK_ONLY; any other policy from getSourceType() throws
     * IllegalStateException, and the cache entry written by the network step is never read here.
     */
    private static DataBundle[]
    findSharedReservationsInSource(String url, CachePolicy sourceType, String appBrandName)
            throws DortanexException {
        DataBundle[] retVal = null;

        switch (sourceType) {
            case NETWORK_ONLY:
                retVal = findSharedReservationsInNetwork(url, appBrandName);
                break;
            default:
                throw new IllegalStateException("Unknown data source type: " + sourceType);
        }

        return retVal;
    }

    /**
     * Returns one row of door names per KEY link whose key is already in key storage, in link
     * order. Three links with one key not stored give two rows, and nothing is fetched from the
     * network.
     */
    public static Request<String[][]> getAccessibleDoorNames(Data data) {
        return Request.enqueueLocal(() -> {
            String[] linkedZuids = data.getLinkedValues(LinkType.KEY);

            // A reservation with no KEY links yields an empty outer array rather than null.
            if (Utils.isEmpty(linkedZuids)) { return new String[0][0]; }

            ArrayList<Key.Data> keys = new ArrayList<>();

            for (String key : linkedZuids) {
                String url = String.format(Urls.URL_KEYS_BASE, key);

                Key.Data keyData =
                        HelperLocator
                                .keyStorage()
                                .get(url, Key.Data.class);

                if (keyData == null) { continue; }

                keys.add(keyData);
            }

            // Sized by the keys found, not by the links, so skipped keys leave no null rows.
            String[][] retVal = new String[keys.size()][];

            int count = 0;
            for (Key.Data keyData : keys) {
                retVal[count] = keyData.getDoorNames();
                count++;
            }

            return retVal;
        });
    }

    /**
     * Same lookup as getAccessibleDoorNames, run directly on the calling thread instead of being
     * wrapped in a Request.
     */
    public static String[][] getAccessibleDoorNamesSynchronous(Data data) {
        String[] linkedZuids = data.getLinkedValues(LinkType.KEY);

        if (Utils.isEmpty(linkedZuids)) { return new String[0][0]; }

        ArrayList<Key.Data> keys = new ArrayList<>();

        for (String key : linkedZuids) {
            String url = String.format(Urls.URL_KEYS_BASE, key);

            Key.Data keyData =
                    HelperLocator
                            .keyStorage()
                            .get(url, Key.Data.class);

            if (keyData == null) { continue; }

            keys.add(keyData);
        }

        String[][] retVal = new String[keys.size()][];

        int count = 0;
        for (Key.Data keyData : keys) {
            retVal[count] = keyData.getDoorNames();
            count++;
        }

        return retVal;
    }

    /**
     * GETs a transaction result. Only when info reports success and reservations are present does
     * it cache each reservation under /v3/reservation/<zuid> and the whole array under the poll
     * path.
     */
    private static AsyncReservationsTransactionResponseBody
            getAsyncReservationTransactionResponseInNetwork(
                    final String url,
                    final Transaction transaction)
            throws DortanexException
    {
        AsyncReservationsTransactionResponseBody responseBody =
                NetworkHelper.getInstance()
                        .withTransaction(transaction)
                        .get(url,
                             AsyncReservationsTransactionResponseBody.class);

        if (responseBody.info().isSuccess() && Utils.notEmpty(responseBody.reservations())) {
            StorageClient storage = HelperLocator.storage();

            for (Data reservation : responseBody.reservations()) {

                // This is the key fetchReservation and getReservation read, so a finished
                // transaction makes each reservation available under a cache-first policy.
                String cacheLocation = String.format(Urls.URL_RESERVATION_BASE, reservation.zuid);
                storage.save(cacheLocation, reservation);
            }

            storage.save(url, responseBody.reservations());
        }
        return responseBody;
    }

    /**
     * Returns the first KEY-linked key found in key storage, wrapped as a ZDKKey, or null when
     * none of them is stored.
     */
    public static com.dortanex.zdk.Key getKey(Reservation.Data data) {
        String[] linkedZuids = data.getLinkedValues(LinkType.KEY);

        // getLinkedValues builds an array on every call, so in practice the empty case is the one
        // this guard catches.
        if (linkedZuids == null || linkedZuids.length <= 0) { return null; }

        for (String key : linkedZuids) {
            String urlKey = String.format(Urls.URL_KEYS_BASE, key);
            Key.Data keyData = HelperLocator.keyStorage().get(urlKey, Key.Data.class);

            if (keyData == null) { continue; }
            return new ZDKKey(keyData);
        }
        return null;
    }

    /**
     * Reads the fixed /v3/reservations path under the current policy, and that fixed path is also
     * its cache key.
     */
    public static Source<DataBundle[]> getMyReservations() {
        return Source.prepare(new Action<DataBundle[]>() {
            @Override public DataBundle[] invoke() {

                CachePolicy cacheType = getSourceType();

                return findReservationsInSource(Urls.URL_MY_RESERVATIONS, cacheType);
            }
        });
    }

    /**
     * Copies each entry in as a string property; props must be non-null, which
     * startRegisterPaymentAsynch checks before calling.
     */
    private static JsonObject getPaymentPropertiesJson(Map<String, String> props) {
        JsonObject properties = new JsonObject();

        for (String key : props.keySet()) {
            properties.addProperty(key, props.get(key));

        }

        return properties;
    }

    /**
     * Turns each window into an object, so window 1 with sum 5000 becomes
     * {"window_number":1,"sum":5000}, in list order.
     */
    private static JsonArray getPaymentWindowsJson(List<PaymentWindow> pws) {
        JsonArray windows = new JsonArray();

        for (PaymentWindow pw : pws) {
            JsonObject paymentWindow = new JsonObject();
            paymentWindow.addProperty(Labels.LABEL_WINDOW_NUMBER, pw.getWindowNumber());
            paymentWindow.addProperty(Labels.LABEL_SUM, pw.getSum());

            windows.add(paymentWindow);
        }

        return windows;
    }

    /**
     * Same cache key and policy handling as fetchReservation, so either call can serve the other's
     * cached entry.
     */
    public static Source<Reservation.Data> getReservation(final String reservationZuid) {
        return Source.prepare(new Action<Reservation.Data>() {
            @Override public Reservation.Data invoke() {
                String cacheUrl = String.format(Urls.URL_RESERVATION_BASE, reservationZuid);
                return fetchReservationInSource(cacheUrl, getSourceType());
            }
        });
    }

    /**
     * Loads the bundles under /v3/reservations/<zuid> and attaches the site of the first bundle's
     * reservation; indexing bundle[0] needs at least one element with a reservation.
     */
    public static Source<DataBundle[]> getReservationBundle(final String reservationZuid) {
        return Source.prepare(new Action<DataBundle[]>() {
            @Override public DataBundle[] invoke() {
                String cacheLocation = String.format(Urls.URL_RESERVATIONS_BASE, reservationZuid);
                CachePolicy cacheType = getSourceType();
                DataBundle[] bundle = findReservationsInSource(cacheLocation, cacheType);

                String cacheLink = String.format(Urls.URL_SITES_BASE, bundle[0].reservation().siteId());

                // the site is always looked up in the cache first, whatever the reservation's policy
                CachePolicy cacheTypeSite = CachePolicy.CACHED_ELSE_NETWORKED;
                Site.Data site = Site.getSiteFromSource(cacheLink, cacheTypeSite);

                // Only the first bundle gets the site; any later elements keep whatever site they
                // were loaded with.
                bundle[0].setSite(site);

                return bundle;
            }
        });
    }

    /**
     * True as soon as the storage path of any KEY link exists in key storage; the loop condition
     * stops at the first hit.
     */
    public static Request<Boolean> hasSyncedKey(Reservation.Data data) {
        return Request.enqueueLocal(() -> {
            String[] links = data.getLinkedValues(LinkType.KEY);
            if (Utils.isEmpty(links)) { return false; }

            boolean hasSynced = false;
            for (int i = 0; i < links.length && !hasSynced; i++) {
                String keyCacheLocation = String.format(Urls.URL_KEYS_BASE, links[i]);
                hasSynced = HelperLocator.keyStorage().exists(keyCacheLocation);
            }

            return hasSynced;
        });
    }

    /**
     * Same check as hasSyncedKey, run on the calling thread, with an added guard that returns
     * false for a null reservation.
     */
    public static boolean hasSyncedKeySynchronous(Reservation.Data data) {
        if (data == null ) { return false; }

        String[] linkedValues = data.getLinkedValues(LinkType.KEY);
        if (Utils.isEmpty(linkedValues)) { return false; }

        boolean hasSynced = false;
        for (int i = 0; i < linkedValues.length && !hasSynced; i++) {
            String keyCacheLocation = String.format(Urls.URL_KEYS_BASE, linkedValues[i]);
            hasSynced = HelperLocator.keyStorage().exists(keyCacheLocation);
        }

        return hasSynced;
    }

    /**
     * True when any stored key linked to the reservation reports isReshareable(). Keys not in
     * storage are skipped, and the loop stops at the first shareable one.
     */
    public static Request<Boolean> hasSyncedShareableKey(Reservation.Data data) {
        return Request.enqueueLocal(() -> {
            String[] links = data.getLinkedValues(LinkType.KEY);
            if (Utils.isEmpty(links)) { return false; }

            boolean isShareable = false;
            for (int i = 0; i < links.length && !isShareable; i++) {
                String keyCacheLocation = String.format(Urls.URL_KEYS_BASE, links[i]);

                Key.Data keyData =
                        HelperLocator.keyStorage().get(keyCacheLocation, Key.Data.class);

                if (keyData == null) { continue; }

                isShareable = keyData.isReshareable();
            }

            return isShareable;
        });
    }

    /**
     * PUTs the signature under the signature label to /v3/reservations/<zuid>/signature and
     * returns false once the PUT has returned.
     */
    public static Request<Boolean> registerSignature(Reservation.Data data, String signatureFile) {
        return Request.enqueue(() -> {
            JsonObject body = new JsonObject();

            body.addProperty(Labels.LABEL_SIGNATURE, signatureFile);
            String url = String.format(Urls.URL_SIGNATURE_BASE, data.zuid);

            NetworkHelper
                    .getInstance()
                    .withTransaction(Transaction.Type.UPDATE_RESERVATION)
                    .put(url, body, Void.class);

            return false;
        });
    }

    /**
     * PUTs the token to /v3/payment/<paymentZuid>, where the zuid comes from
     * startRegisterPaymentAsynch, and returns false once the PUT has returned.
     */
    public static Request<Boolean> registerToken(String paymentZuid, String token) {
        return Request.enqueue(() -> {
            JsonObject body = new JsonObject();
            body.addProperty(Labels.LABEL_PAYMENT_TOKEN, token);

            String url = String.format(Urls.URL_REGISTER_TOKEN_BASE, paymentZuid);

            NetworkHelper
                    .getInstance()
                    .withTransaction(Transaction.Type.UPDATE_RESERVATION)
                    .put(url, body, Void.class);

            return false;
        });
    }

    /**
     * Builds the share body when called and PUTs it to /v3/reservations/<id> instead of the poll
     * path. The Transaction returned is the one the request ran under.
     */
    static Request<Transaction> share(final Reservation.Data data, final String shareId) {
        final JsonObject body = new JsonObject();
        final String reservationId = data.id();

        body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_SHARE);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, reservationId);
        body.addProperty(Labels.LABEL_SHARE_TOKEN, shareId);

        String url = String.format(Urls.URL_RESERVATIONS_BASE, reservationId);

        return startTransactionActionAsynchWithUrl(body, url);
    }

    /**
     * Sends assign_room with the room number to the transaction's poll path.
     */
    static Request<Transaction>
            startAssignRoomAsynch(final Reservation.Data data, final String roomNumber) {

        final JsonObject body = new JsonObject();
        body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_ASSIGN_ROOM);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, data.id());
        body.addProperty(Labels.LABEL_ROOM_NUMBER, roomNumber);
        return startTransactionActionAsynch(body);
    }

    /**
     * Check-in goes through the generic action builder, which copies any parameters into the body
     * as top-level fields.
     */
    static Request<Transaction>
            startCheckInAsynch(final Reservation.Data data,
                               final com.dortanex.zdk.Reservation.ReservationParameters parameters) {
        return startTransactionActionAsynch(data, Actions.ACTION_CHECKIN, parameters);
    }

    static Request<Transaction>
            startCheckOutAsynch(final Reservation.Data data,
                                final com.dortanex.zdk.Reservation.ReservationParameters parameters)
    {
        return startTransactionActionAsynch(data, Actions.ACTION_CHECKOUT, parameters);
    }

    /**
     * Sends the share action with the given token, as share() does, but to the transaction's own
     * poll path.
     */
    static Request<Transaction>
            startClaimKeyAsynch(final Reservation.Data data, final String shareToken) {

        final JsonObject body = new JsonObject();
        body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_SHARE);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, data.id());
        body.addProperty(Labels.LABEL_SHARE_TOKEN, shareToken);

        return startTransactionActionAsynch(body);
    }

    /**
     * Requests rooms for the reservation's preferred product code;
     * checkFetchAvailableRoomsResponse reads the result from the same poll path.
     */
    static Request<Transaction>
            startFetchAvailableRoomsAsynch(final Reservation.Data data) {
        final JsonObject body = new JsonObject();
        body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_FETCH_AVAILABLE_ROOMS);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, data.id());
        body.addProperty(Labels.LABEL_ROOM_PRODUCT_CODE,
                         data.preferredProductCode());
        return startTransactionActionAsynch(body);
    }

    /**
     * Passes null parameters, so the body holds only the action and the reservation zuid.
     */
    static Request<Transaction> startFetchFolioAsynch(final Reservation.Data data) {
        return startTransactionActionAsynch(data, Actions.ACTION_GET_FOLIO, null);
    }

    /**
     * Needs only a zuid, not a loaded Data, so a reservation can be requested before any copy of
     * it exists locally.
     */
    static Request<Transaction> startFetchReservationAsynch(final String zuid) {
        final JsonObject body = new JsonObject();

        body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_FETCH);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, zuid);

        return startTransactionActionAsynch(body);
    }

    /**
     * preferredRoomNumber() maps an empty room number to null, so the room field may carry no
     * value.
     */
    static Request<Transaction>
            startFetchRoomStateAsynch(final Reservation.Data data) {
        final JsonObject body = new JsonObject();
        body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_FETCH_ROOM_STATE);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, data.id());
        body.addProperty(Labels.LABEL_ROOM_NUMBER,
                         data.preferredRoomNumber());

        return startTransactionActionAsynch(body);
    }

    /**
     * Sends a find action whose fields come from queryParams, under a READ_RESERVATION transaction
     * rather than the UPDATE_RESERVATION type used by startTransactionActionAsynchWithUrl.
     */
    static Request<Transaction>
            startFindReservationsAsynch(final Map<String, String> queryParams) {

        return Request.enqueue(() -> {
            NetworkClient networkHelper =
                    NetworkHelper.getInstance().withTransaction(Transaction.Type.READ_RESERVATION);
            final Transaction transaction = networkHelper.getTransaction();

            JsonObject body = new JsonObject();
            body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_FIND);
            // Each entry is copied into the body and then removed through the iterator, so the
            // caller's map is empty afterwards and must support Iterator.remove. A key named
            // action would replace the find action.
            Iterator<Map.Entry<String, String>> itr = queryParams.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, String> q = itr.next();
                body.addProperty(q.getKey(), q.getValue());
                itr.remove();
            }

            // Takes the transaction id from the same client that sends the PUT, so the returned
            // Transaction polls the path the body went to.
            String url = Urls.getCheckReservationTransactionUrl(transaction.transactionId());
            networkHelper.put(url, body, Void.class);

            return transaction;
        });
    }

    /**
     * The body is built when this method is called, before the request is queued; the POST returns
     * the Payment, whose zuid checkMakePaymentResponse then polls.
     */
    static Request<Payment> startMakePaymentAsynch(String paymentZuid) {
        JsonObject body = new JsonObject();

        body.addProperty(Labels.LABEL_PAYMENT_ZUID, paymentZuid);

        return Request.enqueue(() -> {
            NetworkClient networkHelper =
                    NetworkHelper.getInstance().withTransaction(Transaction.Type.UPDATE_RESERVATION);

            PaymentResponseBody responseBody =
                    networkHelper.post(Urls.URL_START_MAKE_PAYMENT, body, PaymentResponseBody.class);

            return responseBody.getPayment();
        });
    }

    /**
     * Builds the whole body at call time and resolves only to the new payment's zuid, which
     * checkRegisterPaymentResponse and registerToken take.
     */
    static Request<String>
            startRegisterPaymentAsynch(
                    com.dortanex.zdk.Reservation.PaymentType paymentType,
                    Reservation.Data data,
                    List<PaymentWindow> windows,
                    Map<String, String> properties,
                    String isoCurrencyCode,
                    boolean isDeposit) {
        JsonObject body = new JsonObject();

        body.addProperty(Labels.LABEL_RESERVATION_ZUID, data.id());
        body.addProperty(Labels.LABEL_SITE_ZUID, data.siteId());
        body.addProperty(Labels.LABEL_ISO_CURRENCY_CODE, isoCurrencyCode);
        body.addProperty(Labels.LABEL_DEPOSIT, isDeposit);
        // payment_operation carries the enum constant's name() string.
        body.addProperty(Labels.LABEL_PAYMENT_TYPE, paymentType.name());

        // Windows are optional; a null list leaves payment_windows out of the body.
        if (windows != null) {
            body.add(Labels.LABEL_PAYMENT_WINDOWS, getPaymentWindowsJson(windows));
        }

        if (properties != null) {
            // Moves the provider transaction id out of properties into a top-level field. remove()
            // changes the caller's map, so a map holding only that entry ends up empty and no
            // properties object is sent.
            if (properties.containsKey("payment_provider_transaction_id")) {
                body.addProperty(
                        "payment_provider_transaction_id",
                        properties.remove("payment_provider_transaction_id"));
            }
        }

        if (properties != null && properties.size() > 0) {
            body.add(Labels.LABEL_PROPERTIES, getPaymentPropertiesJson(properties));
        }

        return Request.enqueue(() -> {
            NetworkClient networkHelper =
                    NetworkHelper.getInstance().withTransaction(Transaction.Type.UPDATE_RESERVATION);

            PaymentResponseBody responseBody = networkHelper
                    .post(Urls.URL_START_REGISTER_PAYMENT_BASE, body, PaymentResponseBody.class);

            // Reads the zuid straight from the returned payment object.
            return responseBody.getPayment().getZuid();
        });
    }

    /**
     * Common builder for actions that carry only an action name, the reservation zuid and optional
     * extra fields.
     */
    static Request<Transaction>
            startTransactionActionAsynch(
                    final Reservation.Data data, final String action,
                    final com.dortanex.zdk.Reservation.ReservationParameters parameters) {
        JsonObject body = new JsonObject();
        body.addProperty(Labels.LABEL_ACTION, action);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, data.id());
        // Check-in and check-out parameters go along as fields of the body, as the find fields do.
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.getParameters().entrySet()) {
                body.addProperty(parameter.getKey(), parameter.getValue());
            }
        }
        return startTransactionActionAsynch(body);
    }

    /**
     * Opens an UPDATE_RESERVATION transaction and PUTs the body. With a null url, the target is
     * that transaction's poll path, so id t1 gives /v3/reservation/transaction/t1.
     */
    static Request<Transaction>
            startTransactionActionAsynchWithUrl(
                    final JsonObject body, final String url) {
        return Request.enqueue(() -> {
            NetworkClient networkHelper =
                    NetworkHelper.getInstance().withTransaction(Transaction.Type.UPDATE_RESERVATION);
            // Takes the id from the client that will send the PUT, so the poll path and the
            // request belong to one transaction.
            final Transaction transaction = networkHelper.getTransaction();
            String transactionUrl = url == null
                    ? Urls.getCheckReservationTransactionUrl(transaction.transactionId())
                    : url;
            networkHelper.put(transactionUrl, body, Void.class);
            return transaction;
        });
    }

    /**
     * Mirror of startAssignRoomAsynch with the unassign_room action.
     */
    static Request<Transaction> startUnAssignRoomAsynch(final Reservation.Data data,
                                                        final String roomNumber) {

        final JsonObject body = new JsonObject();
        body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_UNASSIGN_ROOM);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, data.id());
        body.addProperty(Labels.LABEL_ROOM_NUMBER, roomNumber);
        return startTransactionActionAsynch(body);
    }

    /**
     * Sends the primary guest and every additional guest, each with its name, primary reference
     * and properties, as one update_profiles action.
     */
    static Request<Transaction> startUpdateAllProfilesAsynch(
            final Reservation.Data data, final List<Guest> dataAdditionalGuests) {
        final JsonObject body = new JsonObject();

        body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_UPDATE_PROFILES);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, data.id());

        JsonObject guest = new JsonObject();
        // Reads the guest's private fields directly; with no guest sent, both values are null.
        guest.addProperty(Labels.LABEL_NAME, data.guest().name);
        guest.addProperty(Labels.LABEL_PRIMARY_REFERENCE, data.guest().primary_reference);

        JsonObject properties = new JsonObject();
        // guest() returns an empty Guest when none was sent; getProperties() is empty when no
        // properties map was sent.
        Iterator<String> itr = data.guest().getProperties().keySet().iterator();
        while (itr.hasNext()) {
            String property = itr.next();
            properties.addProperty(property, data.guest().getProperties().get(property));
        }
        guest.add(Labels.LABEL_PROPERTIES, properties);

        JsonArray additionalGuests = new JsonArray();

        // dataAdditionalGuests must be non-null; an empty list sends an empty additional_guests
        // array.
        for (Guest g : dataAdditionalGuests) {
            JsonObject additionalGuest = new JsonObject();
            additionalGuest.addProperty(Labels.LABEL_NAME, g.name);
            additionalGuest.addProperty(Labels.LABEL_PRIMARY_REFERENCE, g.primary_reference);

            JsonObject additionalProperties = new JsonObject();
            // getProperties() returns a fresh copy on every call, so this loop and the lookup
            // below each work on their own copy.
            Iterator<String> addItr = g.getProperties().keySet().iterator();
            while (addItr.hasNext()) {
                String addProperty = addItr.next();
                additionalProperties.addProperty(addProperty, g.getProperties().get(addProperty));
            }
            additionalGuest.add(Labels.LABEL_PROPERTIES, additionalProperties);

            additionalGuests.add(additionalGuest);
        }

        body.add(Labels.LABEL_PRIMARY_GUEST, guest);
        body.add(Labels.LABEL_ADDITIONAL_GUESTS, additionalGuests);

        return startTransactionActionAsynch(body);
    }

    /**
     * Sends only the primary guest; unlike startUpdateAllProfilesAsynch, the body has no
     * additional_guests field.
     */
    static Request<Transaction> startUpdateProfilesAsynch(final Reservation.Data data) {
        final JsonObject body = new JsonObject();

        body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_UPDATE_PROFILES);
        body.addProperty(Labels.LABEL_RESERVATION_ZUID, data.id());

        JsonObject guest = new JsonObject();
        guest.addProperty(Labels.LABEL_NAME, data.guest().name);
        guest.addProperty(Labels.LABEL_PRIMARY_REFERENCE, data.guest().primary_reference);

        JsonObject properties = new JsonObject();
        // As in startUpdateAllProfilesAsynch, a guest or properties map that was not sent is
        // read as empty.
        Iterator<String> itr = data.guest().getProperties().keySet().iterator();
        while (itr.hasNext()) {
            String property = itr.next();
            properties.addProperty(property, data.guest().getProperties().get(property));
        }
        guest.add(Labels.LABEL_PROPERTIES, properties);

        body.add(Labels.LABEL_PRIMARY_GUEST, guest);

        return startTransactionActionAsynch(body);
    }

    /**
     * Mirror of claimReservation: PUTs {"action":"unclaim"} to /v3/reservations/<id> and returns
     * false once the PUT has returned.
     */
    public static Request<Boolean> unclaimReservation(String id) {
        return Request.enqueue(() -> {
            JsonObject body = new JsonObject();
            body.addProperty(Labels.LABEL_ACTION, Actions.ACTION_UNCLAIM);

            String url = String.format(Urls.URL_RESERVATIONS_BASE, id);

            NetworkHelper
                    .getInstance()
                    .withTransaction(Transaction.Type.READ_RESERVATION)
                    .put(url, body, Void.class);
            return false;
        });
    }

    /**
     * Shortcut that passes a null url, so the body goes to the new transaction's own poll path.
     */
    static Request<Transaction> startTransactionActionAsynch(final JsonObject body) {
        return startTransactionActionAsynchWithUrl(body, null);
    }
}

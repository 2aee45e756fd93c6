/*
 * Loads one door from the /v3/doors endpoint and exposes it as a com.dortanex.zdk.Door holding
 * only its zuid and title. getByZuid calls NetworkHelper directly, not through a Request, so the
 * GET blocks the calling thread under the READ_DOOR transaction type. NetworkHelper maps the JSON
 * into the nested DoorResponseBody classes, and then only the door zuid and the common_info name
 * are copied out. Missing parts of the response turn into empty strings rather than null, while a
 * null body gives no door at all.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.Transaction;

import java.util.List;

/**
 * Represents a Door.
 */
class ZDKDoor implements com.dortanex.zdk.Door {

    /**
     * Get door by zuid
     *
     * @param zuid the zuid of the door
     * @return found door by zuid, or null if none was returned
     */
    static ZDKDoor getByZuid(String zuid) {
        final String url = String.format(URL_DOORS_BASE, zuid);
        DoorResponseBody doorResponseBody =
                NetworkHelper.getInstance()
                        .withTransaction(Transaction.Type.READ_DOOR)
                        .get(url, DoorResponseBody.class);
        // A non-null body without a door object still gives a door, with zuid "" and title "",
        // because the getters below substitute empty strings.
        if (doorResponseBody != null) {
            return new ZDKDoor(doorResponseBody.getDoorZuid(), doorResponseBody.getTitle());
        }
        return null;
    }

    public static final class DoorResponseBody {

        /**
         * Gson sets this final field by reflection; the null initializer only satisfies the
         * compiler and is what remains when the "door" key is absent.
         */
        @SerializedName("door")
        private final Door door = null;

        public DoorResponseBody() {
            // default empty constructor needed for gson
        }

        public String getDoorZuid() {
            return door == null ? "" : door.doorZuid;
        }

        /**
         * Walks door, door_details and common_info and returns "" at the first missing level; for
         * example, a door that has door_details but no common_info gives "".
         */
        public String getTitle() {
            return door == null
                    || door.doorDetails == null
                    || door.doorDetails.commonInfo == null
                    ? ""
                    : door.doorDetails.commonInfo.getName();
        }

        public static final class DoorDetails {

            @SerializedName("common_info")
            private final CommonInfo commonInfo = null;

            @SerializedName("address_info")
            private final AddressInfo addressInfo = null;

            @SerializedName("contact_info")
            private final ContactInfo contactInfo = null;

            @SerializedName("resource_info")
            private final ResourceInfo resourceInfo = null;

            @SerializedName("reference")
            private final String reference = null;

            @SerializedName("buttons")
            private final List<Object> buttons = null;

            @SerializedName("door_type")
            private final Integer doorType = null;

            public DoorDetails() {
                // default empty constructor needed for gson
            }
        }

        public static final class Door {

            @SerializedName("door_zuid")
            private final String doorZuid = null;

            @SerializedName("customer_zuid")
            private final String customerZuid = null;

            @SerializedName("customer_name")
            private final String customerName = null;

            @SerializedName("site_zuid")
            private final String siteZuid = null;

            @SerializedName("site_name")
            private final String siteName = null;

            @SerializedName("door_details")
            private final DoorDetails doorDetails = null;

            @SerializedName("created_at")
            private final String createdAt = null;

            @SerializedName("updated_at")
            private final String updatedAt = null;

            @SerializedName("associated_door_zuids")
            private final List<Object> associatedDoorZuids = null;

            @SerializedName("primary_door_zuids")
            private final List<Object> primaryDoorZuids = null;

            public Door() {
                // default empty constructor needed for gson
            }
        }
    }

    private final String title;

    private final String zuid;

    /**
     * Path template filled with the door zuid by String.format; for example, zuid abc gives
     * /v3/doors/abc.
     */
    private static final String URL_DOORS_BASE = "/v3/doors/%s";

    /**
     * getByZuid builds instances from the parsed zuid and title; both fields are fixed after
     * construction.
     */
    ZDKDoor(String zuid, String title) {
        this.zuid = zuid;
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getZuid() {
        return zuid;
    }
}

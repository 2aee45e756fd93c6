/*
 * Four header strings that Gson parses from the customer's app_asset_info object, exposed through
 * com.dortanex.zdk.CustomerAssetInfo. Each is null when its key is absent.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;

public class CustomerAssetInfo implements com.dortanex.zdk.CustomerAssetInfo {
    @SerializedName("findreservation_header")
    private final String findReservationHeader = null;

    @SerializedName("keytutorial_header")
    private final String keyTutorialHeader = null;

    @SerializedName("error_header")
    private final String errorHeader = null;

    @SerializedName("discover_header")
    private final String discoverHeader = null;

    @Override
    public String getDiscoverHeader() {
        return discoverHeader;
    }

    @Override
    public String getErrorHeader() {
        return errorHeader;
    }

    @Override
    public String getFindReservationHeader() {
        return findReservationHeader;
    }

    @Override
    public String getKeyTutorialHeader() {
        return keyTutorialHeader;
    }

    /**
     * Not called in this class; instances come from Gson deserialization.
     */
    private CustomerAssetInfo() {
    }
}

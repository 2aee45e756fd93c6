/*
 * Customer record whose app_asset_info object getAssets returns as a CustomerAssetInfo, or null
 * when it is absent.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;

public class Customer implements com.dortanex.zdk.Customer
{
    @SerializedName("app_asset_info")
    private final CustomerAssetInfo customer_asset_info = null;

    @Override
    public com.dortanex.zdk.CustomerAssetInfo getAssets() {
        return customer_asset_info;
    }

    private Customer() {
    }
}

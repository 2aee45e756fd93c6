/*
 * Exposes the customer's asset info, a set of header strings.
 */
package com.dortanex.zdk;

public interface Customer {
    CustomerAssetInfo getAssets();
}

/*
 * Read-only header strings for discover, error, key tutorial and find-reservation screens.
 */
package com.dortanex.zdk;

public interface CustomerAssetInfo {
    String getDiscoverHeader();

    String getErrorHeader();

    String getKeyTutorialHeader();

    String getFindReservationHeader();
}

/*
 * Image, thumbnail and icon URIs for a resource.
 */
package com.dortanex.zdk;

public interface ResourceInfo {
    String getImageUri();

    String getThumbnailUri();

    String getIconUri();
}

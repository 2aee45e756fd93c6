/*
 * Holds the three image URIs of a resource as Gson fills them, and compares instances by value.
 * The fields start as null, so any key missing from the JSON reads back as null. The public
 * interface getters and the package-private short accessors return the same three fields.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ResourceInfo implements com.dortanex.zdk.ResourceInfo {

    @SerializedName("header_image_uri")
    private final String header_image_uri = null;
    @SerializedName("thumbnail_image_uri")
    private final String thumbnail_image_uri = null;
    @SerializedName("icon_image_uri")
    private final String icon_image_uri = null;
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a plain ResourceInfo, even with the same three URIs.
        if (o == null || getClass() != o.getClass()) return false;
        ResourceInfo that = (ResourceInfo) o;
        if (!Objects.equals(header_image_uri, that.header_image_uri)) return false;
        if (!Objects.equals(thumbnail_image_uri, that.thumbnail_image_uri)) return false;
        return Objects.equals(icon_image_uri, that.icon_image_uri);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal instances hash alike, and null URIs
        // are allowed.
        return Objects.hash(header_image_uri, thumbnail_image_uri, icon_image_uri);
    }


    @Override
    public String getIconUri() {
        return icon_image_uri;
    }

    @Override
    public String getImageUri() {
        return header_image_uri;
    }

    @Override
    public String getThumbnailUri() {
        return thumbnail_image_uri;
    }

    String iconUri() {
        return icon_image_uri;
    }

    String imageUri() {
        return header_image_uri;
    }

    String thumbnailUri() {
        return thumbnail_image_uri;
    }
}

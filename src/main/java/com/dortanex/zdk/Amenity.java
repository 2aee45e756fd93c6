/*
 * Read-only amenity with a title and an icon URI.
 */
package com.dortanex.zdk;

public interface Amenity {
    String getTitle();

    String getIconUri();
}

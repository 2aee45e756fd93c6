/*
 * A site with name, description, zuid, details and time zone string.
 */
package com.dortanex.zdk;

public interface Site {
    String getName();

    String getDescription();

    String getZuid();

    SiteDetails getSiteDetails();

    String getTimeZone();
}

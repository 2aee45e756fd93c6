package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * The device's locale as sent to and received from the server.
 */
public class DortanexLocale {
    @SerializedName("language")
    private final String language;

    @SerializedName("country")
    private final String country;

    public DortanexLocale() {
        // Read once, at construction. A later change of the default locale does not show here.
        this.language = Locale.getDefault().getLanguage();
        this.country = Locale.getDefault().getCountry();
    }
}

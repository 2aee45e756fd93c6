/*
 * Contact details filled by Gson and exposed through com.dortanex.zdk.ContactInfo; each getter
 * returns null when its key is absent.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;

public class ContactInfo implements com.dortanex.zdk.ContactInfo {
    @SerializedName("person")
    private final String person = null;

    @SerializedName("phone1")
    private final String phone1 = null;

    @SerializedName("email")
    private final String email = null;

    @SerializedName("uri")
    private final String uri = null;

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPerson() {
        return person;
    }

    /**
     * Reads the phone1 key, the only phone number mapped here.
     */
    @Override
    public String getPhone() {
        return phone1;
    }

    @Override
    public String getUri() {
        return uri;
    }
}

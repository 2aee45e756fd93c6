/*
 * Read-only contact details: a person, phone, email and URI.
 */
package com.dortanex.zdk;

public interface ContactInfo {
    String getPerson();

    String getPhone();

    String getEmail();

    String getUri();
}

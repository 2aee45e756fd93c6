/*
 * Guest details held as a string-to-string property map, with the constants below as its keys.
 */
package com.dortanex.zdk;

import java.util.Map;

public interface Guest {

    /**
     * Property map keys; name, phone and address fields come in numbered variants, and each
     * variant is its own key.
     */
    public static final String PROPERTY_KEY_FIRST_NAME_1 = "firstname1";
    public static final String PROPERTY_KEY_FIRST_NAME_2 = "firstname2";
    public static final String PROPERTY_KEY_LAST_NAME_1 = "lastname1";
    public static final String PROPERTY_KEY_LAST_NAME_2 = "lastname2";
    public static final String PROPERTY_KEY_EMAIL = "email";
    public static final String PROPERTY_KEY_PHONE_1 = "phone1";
    public static final String PROPERTY_KEY_PHONE_2 = "phone2";
    public static final String PROPERTY_KEY_NATIONALITY = "nationality";
    public static final String PROPERTY_KEY_PASSPORT_NBR = "passport_nbr";
    public static final String PROPERTY_KEY_ADDRESS_1 = "address1";
    public static final String PROPERTY_KEY_ADDRESS_2 = "address2";
    public static final String PROPERTY_KEY_ADDRESS_3 = "address3";
    public static final String PROPERTY_KEY_CITY = "city";
    public static final String PROPERTY_KEY_STATE = "state";
    public static final String PROPERTY_KEY_ZIP = "zip";
    public static final String PROPERTY_KEY_COUNTRY = "country";

    /**
     * Sets a single entry, while setProperties supplies the whole map at once.
     */
    void addProperty(String propertyKey, String propertyValue);

    void setProperties(Map<String, String> properties);

    Map<String,String> getProperties();

    /**
     * The full name has its own getter, separate from the name keys in the property map.
     */
    String getFullName();
}

package com.dortanex.sdk.keystore;

/**
 * A key held by a vendor keystore on this device, as uploaded with a key sync.
 */
public class LocalKey {
    public String dortanex_key_zuid;
    /**
     * Boolean rather than boolean, so it can be left null.
     */
    public Boolean dormakaba_ambiance;
    public int key_type;
    public String third_party_content;
    public String third_party_key_identifier;
    public String dtstart;
    public String dtend;
}

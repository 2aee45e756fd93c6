package com.telmerex.mobile.sdk.card;

/** The states of the emulated card and the file key types a reader authenticates with. */
public final class CardTypes {

    /**
     * Private, so the class is only a holder for the two enums.
     */
    private CardTypes() {
    }

    /** A file is selected, challenged with one of its keys, or authenticated with its RO, RW or WO key. */
    public enum CardState {
        /**
         * The state after select-file, before any challenge or authentication.
         */
        eLC_State_file_selected,
        eLC_State_challenged,
        eLC_State_file_ro_authenticated,
        eLC_State_file_rw_authenticated,
        eLC_State_file_wo_authenticated
    }

    /**
     * The key a reader authenticates with grants read-only, read-write or write-only access;
     * Unknown matches none of them.
     */
    public enum KeyType {
        eLC_KeyType_RO,
        eLC_KeyType_RW,
        eLC_KeyType_WO,
        eLC_KeyType_Unknown
    }
}

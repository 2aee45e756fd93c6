package com.brivilix.android.digitalkey;

/**
 * Called once the user has answered a dialog shown by {@link Utils}.
 */
public interface Callback {
    /**
     * The object is the dialog whose button was pressed.
     */
    void onCallback(Object object);
}

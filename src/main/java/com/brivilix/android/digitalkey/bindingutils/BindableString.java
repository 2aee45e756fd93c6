package com.brivilix.android.digitalkey.bindingutils;

import androidx.databinding.BaseObservable;

/**
 * An observable text for two-way data binding; null when never set.
 */
public class BindableString extends BaseObservable {
    private String value;

    public String get() {
        return value;
    }

    public void set(String value) {
        // Notifies only on a real change, which stops two-way binding from looping between view
        // and value.
        if (value == null ? this.value != null : !value.equals(this.value)) {
            this.value = value;
            notifyChange();
        }
    }

    /**
     * True when the text has a character other than white space.
     */
    public boolean hasValue() {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * True when there is no text at all (white space counts as text).
     */
    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }
}

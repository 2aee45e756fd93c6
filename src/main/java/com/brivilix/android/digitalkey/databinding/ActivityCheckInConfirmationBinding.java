/*
 * Keeps four EditTexts in step with a CheckInConfirmationState. Typing flows from a view into the
 * state's text through the watchers added in the constructor. A change to any of the eight
 * observed strings marks the binding dirty, and the framework then runs executeBindings, which
 * writes each text and error back into its field. A text is rewritten only when it differs from
 * the field's content, so a value that came from that field does not loop back.
 */
package com.brivilix.android.digitalkey.databinding;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.brivilix.android.digitalkey.CheckInConfirmationState;
import com.brivilix.android.digitalkey.R;
import com.brivilix.android.digitalkey.bindingutils.BindableString;
import com.brivilix.android.digitalkey.bindingutils.TextWatcherAdapter;

/**
 * Binding of layout activity_check_in_confirmation (what the data-binding compiler would generate):
 * each of the four fields is bound two-way to its text in {@link CheckInConfirmationState}, and
 * shows the state's matching error text as the field's error.
 */
public class ActivityCheckInConfirmationBinding extends ViewDataBinding {
    public final EditText checkInFirstName;
    public final EditText checkInLastName;
    public final EditText checkInDepartureDate;
    public final EditText checkInConfirmationNumber;
    private final EditText[] fields;
    private CheckInConfirmationState checkInConfirmationState;
    private boolean dirty;

    public ActivityCheckInConfirmationBinding(DataBindingComponent bindingComponent, View root) {
        // 8 is the number of observed objects, a text and an error for each of the four fields,
        // registered by index in setCheckInConfirmationState.
        super(bindingComponent, root, 8);
        setRootTag(root);
        checkInFirstName = root.findViewById(R.id.check_in_first_name);
        checkInLastName = root.findViewById(R.id.check_in_last_name);
        checkInDepartureDate = root.findViewById(R.id.check_in_departure_date);
        checkInConfirmationNumber = root.findViewById(R.id.check_in_confirmation_number);
        fields = new EditText[]{checkInFirstName, checkInLastName, checkInDepartureDate, checkInConfirmationNumber};
        for (int i = 0; i < fields.length; i++) {
            final int field = i;
            // view to state; added before any other watcher, so these see the new value
            fields[i].addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (checkInConfirmationState != null) {
                        // Index 2*field picks the field's text, not its error. For example, field
                        // 1 (last name) maps to values()[2], lastName.
                        values()[2 * field].set(s.toString());
                    }
                }
            });
        }
    }

    /** Texts and errors in field order: firstName, firstNameError, lastName, ... */
    private BindableString[] values() {
        // A new array is built on each call from the current state, so it follows a state swapped
        // in later; it needs that state to be non-null.
        CheckInConfirmationState s = checkInConfirmationState;
        return new BindableString[]{s.firstName, s.firstNameError, s.lastName, s.lastNameError,
                s.departureDate, s.departureDateError, s.confirmationNumber, s.confirmationNumberError};
    }

    public void setCheckInConfirmationState(CheckInConfirmationState state) {
        checkInConfirmationState = state;
        BindableString[] values = values();
        for (int i = 0; i < values.length; i++) {
            // Slot i matches the array position, so a later change to any of these strings reaches
            // onFieldChange.
            updateRegistration(i, values[i]);
        }
        invalidateAll();
    }

    public CheckInConfirmationState getCheckInConfirmationState() {
        return checkInConfirmationState;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any CheckInConfirmationState is accepted, whatever the variableId.
        if (variable instanceof CheckInConfirmationState) {
            setCheckInConfirmationState((CheckInConfirmationState) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Every change counts, whatever its slot, and returning true asks the framework to
        // schedule a rebind.
        dirty = true;
        return true;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        if (checkInConfirmationState == null) {
            return;
        }
        BindableString[] values = values();
        for (int i = 0; i < fields.length; i++) {
            // A null text shows as an empty field. Comparing with the current text keeps an equal
            // value from being set again over the field's own content.
            String text = values[2 * i].get() == null ? "" : values[2 * i].get();
            if (!text.equals(fields[i].getText().toString())) {
                fields[i].setText(text);
            }
            // A null error clears the field's error mark.
            fields[i].setError(values[2 * i + 1].get());
        }
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }
}

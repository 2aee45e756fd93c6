/*
 * Holds the check-in form's values and error texts as bindable strings, checks them, and builds
 * the key-value map used for the reservation lookup. Each check clears all four errors first, sets
 * a message for each rule that fails, and returns true only if none failed. The rules require a
 * first name, a last name, and at least one of confirmation number and departure date.
 */
package com.brivilix.android.digitalkey;

import static android.content.ContentValues.TAG;

import android.content.res.Resources;
import android.util.Log;

import com.brivilix.android.digitalkey.bindingutils.BindableString;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CheckInConfirmationState {

    public BindableString firstName = new BindableString();
    public BindableString firstNameError = new BindableString();

    public BindableString lastName = new BindableString();
    public BindableString lastNameError = new BindableString();

    public BindableString departureDate = new BindableString();
    public BindableString departureDateError = new BindableString();

    public BindableString confirmationNumber = new BindableString();
    public BindableString confirmationNumberError = new BindableString();

    /**
     * Set only through setSelectedDate from the date picker. getCheckInState formats it whenever
     * departureDate has text.
     */
    public Date selectedDate;

    public void reset() {
        firstName.set(null);
        firstNameError.set(null);
        lastName.set(null);
        lastNameError.set(null);
        departureDate.set(null);
        departureDateError.set(null);
        confirmationNumber.set(null);
        confirmationNumberError.set(null);
    }

    public void resetAllErrors() {
        firstNameError.set(null);
        lastNameError.set(null);
        departureDateError.set(null);
        confirmationNumberError.set(null);
    }

    public void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * Called on every keystroke. It tests the names and the confirmation number with hasValue but
     * the date with isEmpty, whereas validateAllFields uses isEmpty for all four.
     */
    public boolean validate(Resources resources) {
        resetAllErrors();
        boolean valid = true;
        if (!firstName.hasValue()) {
            firstNameError.set("First name is required");
            valid = false;
        }

        if (!lastName.hasValue()) {
            Log.d(TAG, "validate:"+lastName.get());
            lastNameError.set("Last name is required");
            valid = false;
        }

        if (!confirmationNumber.hasValue() &&  departureDate.isEmpty()) {
            // A single space gives the date field a non-null error with no visible words, so the
            // message text appears only under the confirmation number.
            departureDateError.set(" ");
            confirmationNumberError.set("Please enter any one of the above fields");
            valid = false;
        }
        return valid;
    }

    /**
     * Called on the button tap. It uses the same three rules and messages as validate.
     */
    public boolean validateAllFields() {
        resetAllErrors();
        boolean valid = true;
        if (firstName.isEmpty()) {
            firstNameError.set("First name is required");
            valid = false;
        }

        if (lastName.isEmpty()) {
            Log.d(TAG, "validate:"+lastName.get());
            lastNameError.set("Last name is required");
            valid = false;
        }

        if (confirmationNumber.isEmpty() && departureDate.isEmpty()) {
            departureDateError.set(" ");
            confirmationNumberError.set("Please enter any one of the above fields");
            valid = false;
        }
        return valid;
    }

    /**
     * Both names must hold text, because trim is called on their values, and the button calls this
     * only after validateAllFields passes. Names are trimmed but the confirmation number is not,
     * and an empty optional field is sent as "NA".
     */
    public HashMap<String, String> getCheckInState(){
        HashMap<String, String> checkInData = new HashMap<String, String>();
        checkInData.put("firstName", firstName.get().trim());
        checkInData.put("lastName", lastName.get().trim());
        checkInData.put("confirmationId", confirmationNumber.isEmpty()?"NA":confirmationNumber.get());
        // The date comes from selectedDate rather than from the field text, so both must refer to
        // the same pick.
        checkInData.put("departureDate", departureDate.isEmpty()? "NA" : formatDate(selectedDate));
        return checkInData;
    }

    public String formatDate(Date selectedDate){
        String myFormat = "yyyy-MM-dd";
        // Locale.US keeps the digits ASCII whatever the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        return sdf.format(selectedDate);
    }
}

package com.brivilix.android.digitalkey;

/**
 * The guest and stay of a reservation (Gson); dates are "yyyy-MM-dd".
 */
public class ReservationDetails {
    private String firstName;
    private String lastName;
    /**
     * The date stays a string. Parse it with "yyyy-MM-dd" before comparing.
     */
    private String arrivalDate;
    private String departureDate;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getArrivalDate() {
        return arrivalDate;
    }

    public String getDepartureDate() {
        return departureDate;
    }
}

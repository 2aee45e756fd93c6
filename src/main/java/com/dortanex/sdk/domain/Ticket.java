/*
 * Loads the tickets of one reservation at a site, from the network or from storage, as the cache
 * policy decides. getTickets wraps the work in an Action for Source. The path its invoke builds
 * serves as both the request path and the storage key. Unlike the lookups in Site, a miss here
 * comes back as null rather than as an exception.
 */
package com.dortanex.sdk.domain;

import com.google.gson.annotations.SerializedName;
import com.dortanex.sdk.Source;
import com.dortanex.sdk.DortanexException;
import com.dortanex.sdk.internal.Action;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.NetworkHelper;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.zdk.CachePolicy;

import java.util.Date;

public class Ticket {
    private static final String TAG = Ticket.class.getSimpleName();

    public static Source<Data[]> getTickets(final String siteZuid, final String reservationZuid) {
        return Source.prepare(new Action<Data[]>() {
            @Override
            public Data[] invoke() {
                // For site "s1" and reservation "r9" this gives
                // "/v3/sites/s1/reservations/r9/tickets". A null id is inserted as "null".
                String path = String.format("/v3/sites/%s/reservations/%s/tickets", siteZuid, reservationZuid);
                CachePolicy cachePolicy = getSourceType();
                return getTicketsFromSource(path, cachePolicy);
            }
        });
    }

    /**
     * Sent as a READ_RESERVATION transaction. An array that Utils.notEmpty rejects is still
     * returned but not saved, so an earlier stored list for this path stays in place.
     */
    private static Data[] getTicketsFromNetwork(String reference) throws DortanexException {
        GetTicketsResponseBody response = NetworkHelper.getInstance()
                .withTransaction(Transaction.Type.READ_RESERVATION)
                .get(reference, GetTicketsResponseBody.class);
        Data[] data = response.getTickets();
        if (Utils.notEmpty(data))
            HelperLocator.storage().save(reference, data);
        return data;
    }

    /**
     * There is no final null check. CACHED_ONLY returns null on a miss. NETWORK_ELSE_CACHED
     * returns the cache read, possibly null, after any exception or null response.
     * CACHED_ELSE_NETWORKED returns whatever the network gives. Request errors reach the caller
     * under NETWORK_ONLY and CACHED_ELSE_NETWORKED.
     */
    private static Data[] getTicketsFromSource(String path, CachePolicy which) throws DortanexException {
        // CACHED_ELSE_NETWORKED goes on to the cache read below.
        switch (which) {
            case NETWORK_ONLY:
                return getTicketsFromNetwork(path);
            case CACHED_ONLY:
                return HelperLocator.storage().get(path, Data[].class);
            case NETWORK_ELSE_CACHED:
                try {
                    Data[] data = getTicketsFromNetwork(path);
                    // Throwing sends a null result into the catch, so it gets the same cache read
                    // as a request that failed.
                    if (data == null) throw new Exception();
                    return data;
                } catch (Exception e) {
                    return HelperLocator.storage().get(path, Data[].class);
                }
            case CACHED_ELSE_NETWORKED:
                break;
            default:
                throw new IllegalStateException("Unknown data source type: " + which);
        }
        // If the cache misses, the network is called.
        Data[] data = HelperLocator.storage().get(path, Data[].class);
        if (data != null) return data;
        return getTicketsFromNetwork(path);
    }

    private static class GetTicketsResponseBody {
        @SerializedName("tickets")
        private final Data[] tickets = null;

        private Data[] getTickets() {
            return tickets;
        }
    }

    /**
     * One ticket as parsed from the "tickets" array. The private constructor leaves parsing and
     * storage reads as the only way to get one.
     */
    public static class Data {
        @SerializedName("dateCreated")
        private final String dateCreated = null;
        @SerializedName("facilityId")
        private final Long facilityId = null;
        @SerializedName("facilityName")
        private final String facilityName = null;
        @SerializedName("id")
        private final Long id = null;
        @SerializedName("info")
        private final String info = null;
        @SerializedName("status")
        private final String status = null;
        /**
         * Gson matches the JSON text against the constant names "MenuOrder" and "ServiceRequest".
         * A string naming no constant leaves ticketType null.
         */
        @SerializedName("ticketType")
        private final TicketType ticketType = null;

        private Data() {
        }

        public Date getDateCreated() {
            // Parsed from the raw dateCreated string on every call through Utils.parseDate.
            return Utils.parseDate(dateCreated);
        }

        public Long getFacilityId() {
            return facilityId;
        }

        public String getFacilityName() {
            return facilityName;
        }

        public Long getId() {
            return id;
        }

        public String getInfo() {
            return info;
        }

        public String getStatus() {
            return status;
        }

        public TicketType getTicketType() {
            return ticketType;
        }

        public enum TicketType {
            MenuOrder, ServiceRequest
        }
    }
}

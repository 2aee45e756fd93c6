/*
 * Runs the manager's site, offer, door, phone and push calls against the server that the rule
 * starts, and checks what each call returns. Each asynchronous call reports through an Outcome
 * that is turned into the listener type it expects. The test then reads the result back with
 * value() or error(). Some tests also look at the server's state directly: they take the code from
 * a stored SMS record, change the ticket list, or check an account's confirmed identities. The
 * site test stops the server partway through, so its last step can only use data that the earlier
 * fetches cached. The default-values test uses Gson alone and never calls the server.
 */
package com.dortanex.sdk.domain;

import static com.dortanex.zdk.StandInRule.RESERVATION;
import static com.dortanex.zdk.StandInRule.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortanex.sdk.DortanexException;
import com.dortanex.zdk.CachePolicy;
import com.dortanex.zdk.CustomerSites;
import com.dortanex.zdk.DortanexManager;
import com.dortanex.zdk.StandInRule;
import com.dortanex.zdk.StandInRule.Outcome;
import com.dortanex.zdk.ZDKErrorType;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import standin.State;

/**
 * Sites, offers, doors, tickets, phone verification and the push token against the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {
    /**
     * The rule gives each test a manager that is already set up (standIn.manager) and a running
     * server (standIn.server), and both are used throughout.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Turns offers into their titles, in the same order, so assertions compare plain string lists.
     * An empty offer list gives an empty list.
     */
    private static List<String> titles(List<com.dortanex.zdk.Offer> offers) {
        List<String> titles = new ArrayList<>();
        for (com.dortanex.zdk.Offer offer : offers) {
            titles.add(offer.getTitle());
        }
        return titles;
    }

    @Test
    public void sitesAreTheBrandsCustomers() {
        Outcome site = new Outcome();
        // NETWORK_ONLY makes the manager ask the server. The site the listener received is then
        // read from site.value().
        standIn.manager.fetchSite(CachePolicy.NETWORK_ONLY, SITE, site.as(DortanexManager.OnFetchSiteListener.class));
        com.dortanex.zdk.Site harbour = site.value();
        assertEquals("Harbour Hotel", harbour.getName());
        assertEquals("SE", harbour.getSiteDetails().getAddressInfo().getCountry());

        Outcome sites = new Outcome();
        standIn.manager.fetchSites(CachePolicy.NETWORK_ONLY, sites.as(DortanexManager.OnFetchSitesListener.class));
        assertEquals(2, sites.<List<com.dortanex.zdk.Site>>value().size());
        Outcome customerSites = new Outcome();
        // CACHED_ELSE_NETWORKED lets the customer sites come from the cache the two earlier
        // fetches may have filled, and from the server otherwise.
        standIn.manager.fetchCustomerSites(CachePolicy.CACHED_ELSE_NETWORKED, customerSites.as(DortanexManager.OnFetchCustomerSitesListener.class));
        CustomerSites fetched = customerSites.value();
        assertEquals("Find your stay", fetched.getCustomer().getAssets().getFindReservationHeader());
        assertEquals(2, fetched.sites().length);

        Outcome unknown = new Outcome();
        // A reservation id passed where a site id belongs matches no site, so the listener gets
        // UKNOWN_ERROR instead of a value.
        standIn.manager.fetchSite(CachePolicy.NETWORK_ONLY, RESERVATION, unknown.as(DortanexManager.OnFetchSiteListener.class));
        assertEquals(ZDKErrorType.UKNOWN_ERROR, unknown.error());

        // Once the server is stopped, NETWORK_ELSE_CACHED can only answer with site data stored by
        // the earlier fetches, so the name still matches.
        standIn.server.stop();
        Outcome offline = new Outcome();
        standIn.manager.fetchSite(CachePolicy.NETWORK_ELSE_CACHED, SITE, offline.as(DortanexManager.OnFetchSiteListener.class));
        assertEquals("Harbour Hotel", offline.<com.dortanex.zdk.Site>value().getName());
    }

    @Test
    public void payloadsWithoutOptionalValuesReadAsDefaults() {
        // Parsing an empty object must still give a geo location that is not null, with latitude
        // 0.0, rather than throwing.
        Gson gson = new Gson();
        assertEquals(0.0, gson.fromJson("{}", AddressInfo.class).getGeoLocation().getLatitude(), 0);
        Price price = gson.fromJson("{'price': null, 'tax': null}", Price.class);
        assertEquals("", price.asString());
        // With price and tax both null, asNumber() plus tax() must equal getTotalValue() plus
        // getTaxValue(), so the two pairs of accessors agree on the defaults.
        assertEquals(price.asNumber() + price.tax(), price.getTotalValue() + price.getTaxValue(), 0);
        String icon = "{'icon_image_uri': 'icon.png'}";
        // Two ResourceInfo objects parsed from the same JSON collapse to one entry in the HashSet,
        // so equals and hashCode compare content.
        assertEquals(1, new HashSet<>(Arrays.asList(gson.fromJson(icon, ResourceInfo.class), gson.fromJson(icon, ResourceInfo.class))).size());

        // The default locale is changed for the check and restored in finally, so later tests do
        // not run under ENGLISH even if the assertion fails.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        try {
            assertNull(new Price().getISOCurrencyCode());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void offersAreChosenByReservationSiteAndCustomer() {
        Outcome fetched = new Outcome();
        // The reservation is fetched first because each offer call below takes the reservation
        // object.
        standIn.manager.fetchReservation(CachePolicy.NETWORK_ONLY, RESERVATION, fetched.as(DortanexManager.OnFetchReservationListener.class));
        com.dortanex.zdk.Reservation reservation = fetched.value();

        Outcome all = new Outcome();
        // getAllOffers splits its result into special offers and site offers, and here each holds
        // one title.
        standIn.manager.getAllOffers(reservation, all.as(DortanexManager.OnAllOffersFetchListener.class));
        com.dortanex.zdk.Offers offers = all.value();
        assertEquals(List.of("Late checkout"), titles(offers.getSpecialOffers()));
        assertEquals(List.of("Breakfast buffet"), titles(offers.getSiteOffers()));
        Outcome special = new Outcome();
        standIn.manager.getReservationOffers(reservation, special.as(DortanexManager.OnOffersFetchListener.class));
        // The reservation offers hold two titles, while the special offers of getAllOffers hold
        // only the first of them.
        assertEquals(List.of("Late checkout", "Spa evening"), titles(special.value()));
        Outcome customer = new Outcome();
        standIn.manager.getCustomerOffers(customer.as(DortanexManager.OnOffersFetchListener.class));
        assertEquals(List.of("Breakfast buffet", "Ski pass"), titles(customer.value()));

        Outcome siteOffers = new Outcome();
        standIn.manager.fetchSite(CachePolicy.NETWORK_ONLY, SITE, siteOffers.as(DortanexManager.OnFetchSiteListener.class));
        Outcome general = new Outcome();
        // siteOffers.value() is the Site fetched just above, and its offers hold only the general
        // title.
        standIn.manager.getSiteOffers(siteOffers.value(), general.as(DortanexManager.OnOffersFetchListener.class));
        assertEquals(List.of("Breakfast buffet"), titles(general.value()));
    }

    @Test
    public void doorsAndTicketsComeFromTheServer() {
        // getDoorByZuid answers directly, with no listener, and throws DortanexException for an id
        // it cannot find.
        assertEquals("Room 101", standIn.manager.getDoorByZuid("D0000000000000000000000000000101").getTitle());
        try {
            standIn.manager.getDoorByZuid(SITE);
            fail("an unknown door was found");
        } catch (DortanexException e) {
            // The thrown exception carries the server's status as the string "404".
            assertEquals("404", e.getErrorCode());
        }

        // getTickets returns a request, and StandInRule.result runs it and returns its value, here
        // an array with one ticket.
        Ticket.Data[] tickets = StandInRule.result(Ticket.getTickets(SITE, RESERVATION).fromNetwork());
        assertEquals(1, tickets.length);
        assertEquals(Ticket.Data.TicketType.MenuOrder, tickets[0].getTicketType());
        assertEquals("Two coffees", tickets[0].getInfo());
        // The ticket is removed straight from the server's state. The next fetch then gets an
        // empty array even though it may fall back to the local store, so a network answer with no
        // tickets is what it uses.
        standIn.server.state().list("tickets").remove(0);
        assertEquals(0, StandInRule.result(Ticket.getTickets(SITE, RESERVATION).fromNetworkFallbackToLocalStore()).length);
    }

    @Test
    public void aPhoneIsVerifiedWithTheCodeSentToIt() {
        Outcome invalid = new Outcome();
        // A number with too few digits is refused with INVALID_PHONE_NUMBER, and the error types
        // are compared by name.
        standIn.manager.requestSMSChallenge("12345", invalid.as(DortanexManager.OnPhoneVerificationListener.class));
        assertEquals(ZDKErrorType.INVALID_PHONE_NUMBER.name(), invalid.error().name());
        Outcome requested = new Outcome();
        // The server files the SMS under the number with its spaces and dash removed and its plus
        // sign kept, which is the form the record lookup below uses.
        standIn.manager.requestSMSChallenge("+46 70-123 45 67", requested.as(DortanexManager.OnPhoneVerificationListener.class));
        requested.value();
        JsonElement sms = standIn.record("sms", "to", "+46701234567").get("text");
        // The code is what is left after every non-digit is removed from the SMS text, so the text
        // must hold no other digits.
        String code = sms.getAsString().replaceAll("\\D", "");

        Outcome wrong = new Outcome();
        // The wrong code is chosen so that it differs from the real one: "000000", or "111111" if
        // the real code is "000000".
        standIn.manager.verifyPhone(code.equals("000000") ? "111111" : "000000", wrong.as(DortanexManager.OnPhoneVerificationListener.class));
        assertEquals(ZDKErrorType.INVALID_RESPONSE_CODE.name(), wrong.error().name());
        Outcome right = new Outcome();
        standIn.manager.verifyPhone(code, right.as(DortanexManager.OnPhoneVerificationListener.class));
        right.value();
        // The account of the first session is the one that verified, and its confirmed identities
        // must now hold the number in digits-only form.
        String account = State.text(standIn.server.state().list("sessions").get(0).getAsJsonObject(), "account_zuid");
        assertTrue(standIn.record("accounts", "account_zuid", account).get("confirmed_identities").toString().contains("+46701234567"));

        Outcome landline = new Outcome();
        // A number of another country and kind also gets an SMS record, filed in the same
        // digits-only form.
        standIn.manager.requestSMSChallenge("+39 06 6982 1234", landline.as(DortanexManager.OnPhoneVerificationListener.class));
        landline.value();
        assertNotNull(standIn.record("sms", "to", "+390669821234"));
    }

    @Test
    public void thePushTokenIsStoredOnThisDevice() {
        Outcome sent = new Outcome();
        // The token is sent for this device's own zuid, so fetching the device again from the
        // network returns it as pushReference.
        standIn.manager.updatePushToken("push-token-1", standIn.manager.getDeviceZuid(), sent.as(DortanexManager.OnPushTokenSentListener.class));
        sent.value();
        assertEquals("push-token-1", StandInRule.result(Device.getDevice().fromNetwork()).pushReference());
    }
}

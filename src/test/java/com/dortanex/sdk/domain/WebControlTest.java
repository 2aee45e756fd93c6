/*
 * Checks that each Dortanex.build...Data request resolves to a Bundle whose "url" is the expected
 * page and whose "headers" name only Authorization, with the stored auth token under that key.
 * Most expected URLs are built from the server URL, the account id and the ids given to the
 * builder.
 */
package com.dortanex.sdk.domain;

import static com.dortanex.zdk.StandInRule.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.dortanex.sdk.Request;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.zdk.StandInRule;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The web-control bundles of Dortanex once the SDK is set up.
 */
@RunWith(RobolectricTestRunner.class)
public class WebControlTest {
    /**
     * The rule sets up the SDK against its server, so an account id and an auth token already
     * exist when the test runs.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void bundlesGiveTheirPageUnderTheWebControlRootWithTheSessionToken() {
        String root = standIn.server.url();
        // Account.getAccountId returns a request, and result runs it to get the id.
        String account = result(Account.getAccountId());
        Gson gson = new Gson();
        Reservation.Data reservation = gson.fromJson("{'zuid': 'R1'}", Reservation.Data.class);
        // LinkedHashMap keeps the pages in the order they are added, so the loop checks them in
        // that order.
        Map<Request<Bundle>, String> pages = new LinkedHashMap<>();
        pages.put(Dortanex.buildCheckInWebControlData(reservation), root + "/checkin/" + account + "/R1");
        pages.put(Dortanex.buildCheckOutWebControlData(reservation), root + "/checkout/" + account + "/R1");
        pages.put(Dortanex.buildClaimOfferWebControlData(reservation, gson.fromJson("{'zuid': 'O1'}", Offer.Data.class)), root + "/add_offer/" + account + "/R1/O1");
        // With process_uri_override set, the override replaces the root and path, and the account,
        // reservation and offer ids follow after "?", joined by "&".
        pages.put(Dortanex.buildClaimOfferWebControlData(reservation, gson.fromJson("{'zuid': 'O2', 'process_uri_override': 'https://shop.example/buy'}", Offer.Data.class)),
                "https://shop.example/buy?" + account + "&R1&O2");
        pages.put(Dortanex.buildCreateKeyControlData("R1"), root + "/create_key/" + account + "/R1");
        pages.put(Dortanex.buildFaqWebControlData(), root + "/about/faq/");
        pages.put(Dortanex.buildPolicyWebControlData(), root + "/about/gdpr/");
        pages.put(Dortanex.buildTermsWebControlData(), root + "/about/terms_and_conditions/");
        // The new-reservation page puts the site id before the account, the reverse of the order
        // in the pages above.
        pages.put(Dortanex.buildNewReservationWebControlData(gson.fromJson("{'site_zuid': 'S1'}", Site.Data.class)), root + "/new_reservation/S1/" + account);
        // Several reservations go into one "reservations" query parameter, joined by commas.
        pages.put(Dortanex.buildSelectMultipleReservationWebControlData(Arrays.asList("R1", "R2")), root + "/select_reservation/" + account + "?reservations=R1,R2");
        // The ticket details page uses a fixed path segment, takes no account id, and carries the
        // ticket number in the fragment.
        pages.put(Dortanex.buildTicketDetailsWebControlData("C1", "R1", 7L), root + "/alice/sites/C1/reservations/R1/#ticket7");

        // The token is read from storage under "auth_token", where the SDK's setup left it.
        String token = HelperLocator.storage().get("auth_token", String.class);
        for (Map.Entry<Request<Bundle>, String> page : pages.entrySet()) {
            Bundle bundle = result(page.getKey());
            assertEquals(page.getValue(), bundle.getString("url"));
            // "headers" lists header names only, and each header's value is stored in the Bundle
            // under its own name.
            assertArrayEquals(new String[]{"Authorization"}, bundle.getStringArray("headers"));
            assertEquals(token, bundle.getString("Authorization"));
        }
    }
}

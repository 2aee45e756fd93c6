/*
 * Tests the reservation calls of DortanexManager and com.dortanex.zdk.Reservation against the
 * server of StandInRule, where RESERVATION and SITE name seeded records. Each call reports through
 * a listener interface. Outcome.as makes an Outcome into that listener, and value or error returns
 * what it received. Tests change the server's JSON records to set up a case, then compare the
 * SDK's view with the records it leaves behind. fetch and find wrap the lookups, register picks a
 * payment kind, and steps drives the main looper for the polling tests.
 */
package com.dortanex.sdk.domain;

import static com.dortanex.zdk.StandInRule.RESERVATION;
import static com.dortanex.zdk.StandInRule.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortanex.sdk.internal.Utils;
import com.dortanex.zdk.CachePolicy;
import com.dortanex.zdk.DepositInfo;
import com.dortanex.zdk.Folio;
import com.dortanex.zdk.Guest;
import com.dortanex.zdk.Payment;
import com.dortanex.zdk.PaymentWindow;
import com.dortanex.zdk.Room;
import com.dortanex.zdk.RoomState;
import com.dortanex.zdk.DortanexManager;
import com.dortanex.zdk.ErrorType;
import com.dortanex.zdk.StandInRule;
import com.dortanex.zdk.StandInRule.Outcome;
import com.dortanex.zdk.ZDKErrorType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.State;

/**
 * The reservation jobs of DortanexManager against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationJobsTest {
    /**
     * A second site and a reservation on it, both present in the server data.
     */
    private static final String OTHER_SITE = "5000000000000000000000000000000B";
    private static final String OTHER_RESERVATION = "E0000000000000000000000000000002";

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Fetches RESERVATION under the given cache policy and returns the reservation, while
     * fetchFails returns the error instead.
     */
    private com.dortanex.zdk.Reservation fetch(CachePolicy policy) {
        Outcome fetched = new Outcome();
        standIn.manager.fetchReservation(policy, RESERVATION, fetched.as(DortanexManager.OnFetchReservationListener.class));
        return fetched.value();
    }

    private ErrorType fetchFails(CachePolicy policy) {
        Outcome fetched = new Outcome();
        standIn.manager.fetchReservation(policy, RESERVATION, fetched.as(DortanexManager.OnFetchReservationListener.class));
        return fetched.error();
    }

    @Test
    public void fetchReservationReadsTheServerOrTheStoreAsItsPolicySays() {
        // The local store starts empty, so a cache-only fetch fails. cached-else-networked then
        // loads from the server and fills the store.
        assertNotNull(fetchFails(CachePolicy.CACHED_ONLY));
        assertEquals("Ada Lovelace", fetch(CachePolicy.CACHED_ELSE_NETWORKED).getGuest().getFullName());
        JsonObject reservation = standIn.record("reservations", "zuid", RESERVATION);
        // A note added on the server reaches only fetches that go to the network. Both cache-first
        // policies still read the stored copy without it.
        reservation.addProperty("note", "Arrives late");

        assertNull(fetch(CachePolicy.CACHED_ONLY).getNotes());
        assertNull(fetch(CachePolicy.CACHED_ELSE_NETWORKED).getNotes());
        assertEquals("Arrives late", fetch(CachePolicy.NETWORK_ELSE_CACHED).getNotes());
        // With the server record removed, network-else-cached falls back to the stored copy, which
        // now has the note. network-only reports RESERVATION_NOT_FOUND.
        standIn.server.state().list("reservations").remove(reservation);
        assertEquals("Arrives late", fetch(CachePolicy.NETWORK_ELSE_CACHED).getNotes());
        assertEquals(ZDKErrorType.RESERVATION_NOT_FOUND.name(), fetchFails(CachePolicy.NETWORK_ONLY).name());
    }

    @Test
    public void fetchUpdatedReservationRunsTheFetchTransaction() {
        standIn.record("reservations", "zuid", RESERVATION).addProperty("note", "Arrives late");
        Outcome fetched = new Outcome();
        // fetchUpdatedReservation returns the server's copy and also updates the store, as the
        // cache-only fetch after it shows.
        standIn.manager.fetchUpdatedReservation(RESERVATION, fetched.as(DortanexManager.OnFetchReservationListener.class));
        assertEquals("Arrives late", fetched.<com.dortanex.zdk.Reservation>value().getNotes());
        assertEquals("Arrives late", fetch(CachePolicy.CACHED_ONLY).getNotes());

        Outcome unknown = new Outcome();
        standIn.manager.fetchUpdatedReservation("E0000000000000000000000000000009", unknown.as(DortanexManager.OnFetchReservationListener.class));
        assertEquals(ZDKErrorType.RESERVATION_NOT_FOUND.getCode(), unknown.error().getCode());
    }

    /**
     * Hands the search call a fresh listener and returns the list it received.
     */
    private List<com.dortanex.zdk.Reservation> find(java.util.function.Consumer<DortanexManager.OnFindReservationsListener> finding) {
        Outcome found = new Outcome();
        finding.accept(found.as(DortanexManager.OnFindReservationsListener.class));
        return found.value();
    }

    @Test
    public void findReservationsMatchesEveryGivenField() {
        DortanexManager manager = standIn.manager;
        // The same stay dates as the seeded reservation.
        Date checkin = Utils.parseDate("2026-06-01T14:00:00Z");
        Date checkout = Utils.parseDate("2026-06-03T11:00:00Z");

        // Without a site, the confirmation search finds RESERVATION. Limited to OTHER_SITE it
        // finds nothing. The PMS search there matches lower-case names. A last-name-only search
        // finds both reservations.
        assertEquals(RESERVATION, find(l -> manager.findReservationsWithConfirmationReference("Ada", "Lovelace", "CONF-77", checkin, checkout, l)).get(0).getZuid());
        assertTrue(find(l -> manager.findReservationsWithConfirmationReference(OTHER_SITE, "Ada", "Lovelace", "CONF-77", checkin, checkout, l)).isEmpty());
        assertEquals(OTHER_RESERVATION, find(l -> manager.findReservationsWithPMSReference(OTHER_SITE, "ada", "lovelace", "PMS-2002", l)).get(0).getZuid());
        assertEquals(2, find(l -> manager.findReservations(new DortanexManager.FindParameters().setLastName("Lovelace"), l)).size());
    }

    @Test
    public void fetchReservationsGivesTheClaimedOnesWithTheirRoom() {
        // Once claimed, the reservation is the only one listed, with its room title. The
        // cache-only pass after the network one shows that the listing was stored.
        StandInRule.result(Reservation.claimReservation(RESERVATION));
        for (CachePolicy policy : new CachePolicy[]{CachePolicy.NETWORK_ONLY, CachePolicy.CACHED_ONLY}) {
            Outcome fetched = new Outcome();
            standIn.manager.fetchReservations(policy, fetched.as(DortanexManager.OnFetchReservationsListener.class));
            List<com.dortanex.zdk.Reservation> mine = fetched.value();
            assertEquals(1, mine.size());
            assertEquals("Double room", mine.get(0).getRoomInfo().getTitle());
        }
    }

    @Test
    public void aSharedReservationIsClaimedWithItsShareToken() {
        Outcome shared = new Outcome();
        // Sharing with an address lets that address claim the reservation.
        fetch(CachePolicy.NETWORK_ONLY).share("friend@example.com", shared.as(com.dortanex.zdk.Reservation.OnReservationShareListener.class));
        shared.value();

        Outcome claimed = new Outcome();
        standIn.manager.fetchSharedReservation(RESERVATION, "friend@example.com", claimed.as(DortanexManager.OnFetchReservationListener.class));
        assertEquals(RESERVATION, claimed.<com.dortanex.zdk.Reservation>value().getZuid());
        // The claim adds the session's account to accounts_and_states. A different address is
        // refused with INVALID_SHARE_TOKEN.
        String account = State.text(standIn.server.state().list("sessions").get(0).getAsJsonObject(), "account_zuid");
        assertTrue(standIn.record("reservations", "zuid", RESERVATION).get("accounts_and_states").toString().contains(account));

        Outcome refused = new Outcome();
        standIn.manager.fetchSharedReservation(RESERVATION, "stranger@example.com", refused.as(DortanexManager.OnFetchReservationListener.class));
        assertEquals("INVALID_SHARE_TOKEN", refused.error().name());
    }

    @Test
    public void checkInAndCheckOutChangeTheReservationsState() {
        com.dortanex.zdk.Reservation reservation = fetch(CachePolicy.NETWORK_ONLY);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("estimated_arrival", "15:30");
        Outcome checkedIn = new Outcome();
        // Parameters passed to check-in come back in the reservation's properties.
        reservation.checkIn(new com.dortanex.zdk.Reservation.ReservationParameters(parameters), checkedIn.as(com.dortanex.zdk.Reservation.OnCheckInListener.class));
        checkedIn.value();
        assertEquals(com.dortanex.zdk.Reservation.ReservationState.CHECKED_IN, reservation.getReservationState());
        assertEquals("15:30", reservation.getProperties().get("estimated_arrival"));

        Outcome again = new Outcome();
        // A second check-in is refused as INVALID_STATE.
        reservation.checkIn(new com.dortanex.zdk.Reservation.ReservationParameters(null), again.as(com.dortanex.zdk.Reservation.OnCheckInListener.class));
        assertEquals("INVALID_STATE", again.error().name());

        Outcome checkedOut = new Outcome();
        // Check-out marks the server record CHECKED_OUT and frees room 101.
        reservation.checkOut(new com.dortanex.zdk.Reservation.ReservationParameters(null), checkedOut.as(com.dortanex.zdk.Reservation.OnCheckOutListener.class));
        checkedOut.value();
        assertEquals("CHECKED_OUT", State.text(standIn.record("reservations", "zuid", RESERVATION), "state"));
        assertFalse(standIn.record("rooms", "room_number", "101").has("reservation_zuid"));
    }

    @Test
    public void guestUpdatesReachTheServerAndFetchCurrentReadsItBack() {
        com.dortanex.zdk.Reservation reservation = fetch(CachePolicy.NETWORK_ONLY);
        Guest guest = reservation.getGuest();
        // updateGuest changes the full name in the SDK's own object.
        guest.addProperty(Guest.PROPERTY_KEY_FIRST_NAME_1, "Augusta");
        guest.addProperty(Guest.PROPERTY_KEY_LAST_NAME_1, "King");
        Outcome updated = new Outcome();
        reservation.updateGuest(guest, updated.as(com.dortanex.zdk.Reservation.OnReservationGuestUpdateListener.class));
        updated.value();
        assertEquals("Augusta King", reservation.getGuest().getFullName());

        Guest additional = reservation.getAdditionalGuests().get(0);
        additional.addProperty(Guest.PROPERTY_KEY_EMAIL, "charles@example.com");
        Outcome all = new Outcome();
        // updateAllGuests writes both the main guest and the additional guest to the server
        // record.
        reservation.updateAllGuests(Arrays.asList(reservation.getGuest(), additional), all.as(com.dortanex.zdk.Reservation.OnReservationGuestUpdateListener.class));
        all.value();
        JsonObject stored = standIn.record("reservations", "zuid", RESERVATION);
        assertEquals("King", stored.getAsJsonObject("guest").getAsJsonObject("properties").get("lastname1").getAsString());
        assertTrue(stored.getAsJsonArray("additional_guests").toString().contains("charles@example.com"));

        // fetchCurrent reads a note added on the server into the same reservation object.
        stored.addProperty("note", "Quiet room");
        Outcome current = new Outcome();
        reservation.fetchCurrent(current.as(com.dortanex.zdk.Reservation.OnReservationFetchListener.class));
        current.value();
        assertEquals("Quiet room", reservation.getNotes());
    }

    @Test
    public void profilesAreSentForAGuestWithoutPropertiesOrWithoutAGuest() {
        // Builds the data with Gson from single-quoted JSON, which Gson's lenient reading accepts.
        // One guest has no properties and the other data has no guest, and both profile updates
        // must still finish and reach the transactions.
        Reservation.Data noProperties = new Gson().fromJson("{'zuid': '" + RESERVATION + "', 'guest': {'name': 'Ada King'}}", Reservation.Data.class);
        StandInRule.result(Reservation.startUpdateProfilesAsynch(noProperties));
        Reservation.Data noGuest = new Gson().fromJson("{'zuid': '" + RESERVATION + "'}", Reservation.Data.class);
        StandInRule.result(Reservation.startUpdateAllProfilesAsynch(noGuest, Arrays.asList(noProperties.guest())));
        assertTrue(standIn.server.state().list("transactions").toString().contains("Ada King"));
    }

    /**
     * Runs the main looper in 100 ms steps, slowly enough for the stand-in to answer a step's
     * checks before the next, so polls started 500 ms apart stay apart.
     */
    private static void steps(int count) throws InterruptedException {
        // Each step moves the looper clock 100 ms and sleeps 100 ms of real time. For example, 5
        // steps give 500 ms and 40 steps give 4 s.
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void pollsRunningAtOnceEachReachTheirListener() throws InterruptedException {
        // A fetch poll is started, then five steps later a find poll, so both are running at once.
        // Each listener must get its own result.
        Outcome fetched = new Outcome();
        standIn.manager.fetchUpdatedReservation(RESERVATION, fetched.as(DortanexManager.OnFetchReservationListener.class));
        steps(5);
        Outcome found = new Outcome();
        standIn.manager.findReservations(new DortanexManager.FindParameters().setLastName("Lovelace"), found.as(DortanexManager.OnFindReservationsListener.class));
        steps(40);
        assertEquals(2, found.<List<?>>value().size());
        assertEquals(RESERVATION, fetched.<com.dortanex.zdk.Reservation>value().getZuid());

        // The same check with a check-in poll and a room-state fetch.
        com.dortanex.zdk.Reservation reservation = fetch(CachePolicy.NETWORK_ONLY);
        Outcome checkedIn = new Outcome();
        reservation.checkIn(new com.dortanex.zdk.Reservation.ReservationParameters(null), checkedIn.as(com.dortanex.zdk.Reservation.OnCheckInListener.class));
        steps(5);
        Outcome roomState = new Outcome();
        reservation.fetchRoomState(roomState.as(com.dortanex.zdk.Reservation.OnFetchRoomStateListener.class));
        steps(40);
        checkedIn.value();
        assertNotNull(roomState.value());
    }

    @Test
    public void roomsAreListedAssignedAndReleased() {
        com.dortanex.zdk.Reservation reservation = fetch(CachePolicy.NETWORK_ONLY);
        Outcome available = new Outcome();
        // Rooms 102 and 103 are offered, in that order.
        reservation.fetchAvailableRooms(available.as(com.dortanex.zdk.Reservation.OnFetchAvailableRoomsListener.class));
        List<Room> rooms = available.value();
        assertEquals(Arrays.asList("102", "103"), Arrays.asList(rooms.get(0).getRoomId(), rooms.get(1).getRoomId()));

        Outcome assigned = new Outcome();
        // Assigning 102 puts the reservation on that room, and its state reads INSPECTED.
        reservation.assignRoom(rooms.get(0), assigned.as(com.dortanex.zdk.Reservation.OnReservationUpdateListener.class));
        assigned.value();
        assertEquals("102", reservation.getAssignedRoomId());
        assertEquals(RESERVATION, State.text(standIn.record("rooms", "room_number", "102"), "reservation_zuid"));
        Outcome roomState = new Outcome();
        reservation.fetchRoomState(roomState.as(com.dortanex.zdk.Reservation.OnFetchRoomStateListener.class));
        assertEquals(RoomState.INSPECTED, roomState.value());

        Outcome released = new Outcome();
        // Unassigning clears both sides, and fetching the room state then fails with
        // ROOM_NOT_FOUND.
        reservation.unassignRoom(released.as(com.dortanex.zdk.Reservation.OnReservationUpdateListener.class));
        released.value();
        assertFalse(reservation.hasRoomAssigned());
        assertFalse(standIn.record("rooms", "room_number", "102").has("reservation_zuid"));
        Outcome noRoom = new Outcome();
        reservation.fetchRoomState(noRoom.as(com.dortanex.zdk.Reservation.OnFetchRoomStateListener.class));
        assertEquals("ROOM_NOT_FOUND", noRoom.error().name());
    }

    @Test
    public void theFolioComesFromTheServerThenFromTheStore() {
        com.dortanex.zdk.Reservation reservation = fetch(CachePolicy.NETWORK_ONLY);
        Outcome cachedMiss = new Outcome();
        // The store has no folio before any network fetch, so cache-only fails.
        reservation.fetchFolio(CachePolicy.CACHED_ONLY, cachedMiss.as(com.dortanex.zdk.Reservation.OnFetchFolioListener.class));
        cachedMiss.error();
        // After the network fetch, cache-only returns the same first item, "Room night" at 12000.
        for (CachePolicy policy : new CachePolicy[]{CachePolicy.NETWORK_ONLY, CachePolicy.CACHED_ONLY}) {
            Outcome folio = new Outcome();
            reservation.fetchFolio(policy, folio.as(com.dortanex.zdk.Reservation.OnFetchFolioListener.class));
            Folio.FolioItem item = folio.<Folio>value().getWindows().get(0).getFolioItems().get(0);
            assertEquals("Room night", item.getDescription());
            assertEquals(12000, item.getUnitPrice());
        }
        Outcome deposit = new Outcome();
        // cached-else-networked also yields deposit info in EUR.
        reservation.fetchDepositInfo(CachePolicy.CACHED_ELSE_NETWORKED, deposit.as(com.dortanex.zdk.Reservation.OnFetchDepositInfoListener.class));
        assertEquals("EUR", deposit.<DepositInfo>value().getCurrencyCode());
    }

    private void register(com.dortanex.zdk.Reservation reservation, long amount, String currency, boolean deposit, Outcome registered) {
        // A deposit goes through registerDepositPayment. Any other payment pays the whole amount
        // as one PaymentWindow built from 0 and the amount.
        com.dortanex.zdk.Reservation.OnReservationPaymentRegisterListener listener = registered.as(com.dortanex.zdk.Reservation.OnReservationPaymentRegisterListener.class);
        if (deposit) {
            reservation.registerDepositPayment(amount, currency, listener);
        } else {
            reservation.registerPayment(com.dortanex.zdk.Reservation.PaymentType.PAY, Arrays.asList(new PaymentWindow(0, amount)), currency, listener);
        }
    }

    @Test
    public void registeredPaymentsAreMadeIntoTheFolio() {
        com.dortanex.zdk.Reservation reservation = fetch(CachePolicy.NETWORK_ONLY);
        for (boolean deposit : new boolean[]{false, true}) {
            Outcome registered = new Outcome();
            // Both registrations get a verification url under the server's /provider/ path and are
            // then made. Afterwards the folio holds 24000 paid and a 5000 deposit.
            register(reservation, deposit ? 5000 : 24000, "EUR", deposit, registered);
            Payment payment = registered.value();
            assertTrue(payment.getVerificationUrl().startsWith(standIn.server.url() + "/provider/"));
            Outcome made = new Outcome();
            reservation.makePayment(payment.getZuid(), made.as(com.dortanex.zdk.Reservation.OnReservationUpdateListener.class));
            made.value();
        }
        JsonObject folio = standIn.record("reservations", "zuid", RESERVATION).getAsJsonObject("folio");
        assertEquals(24000, folio.get("paid_total").getAsLong());
        assertEquals(5000, folio.get("deposit_amount").getAsLong());

        Outcome wrongCurrency = new Outcome();
        // Registering in USD fails with UKNOWN_ERROR.
        register(reservation, 24000, "USD", false, wrongCurrency);
        assertEquals(ZDKErrorType.UKNOWN_ERROR, wrongCurrency.error());
        Outcome unregistered = new Outcome();
        // Entry 2 is the payment record after the two that were made. Making it fails with 409.
        reservation.makePayment(standIn.server.state().list("payments").get(2).getAsJsonObject().get("zuid").getAsString(),
                unregistered.as(com.dortanex.zdk.Reservation.OnReservationUpdateListener.class));
        assertEquals("409", unregistered.error().getCode());
    }

    @Test
    public void aPmsThatNeverAnswersEndsThePollsWithATimeout() {
        com.dortanex.zdk.Reservation reservation = fetch(CachePolicy.NETWORK_ONLY);
        // With pms_online false the site's calls go unanswered. Check-in, payment registration and
        // fetchUpdatedReservation each end with TIME_OUT_ERROR.
        standIn.record("sites", "site_zuid", SITE).addProperty("pms_online", false);

        Outcome checkIn = new Outcome();
        reservation.checkIn(new com.dortanex.zdk.Reservation.ReservationParameters(null), checkIn.as(com.dortanex.zdk.Reservation.OnCheckInListener.class));
        assertEquals(ZDKErrorType.TIME_OUT_ERROR.getCode(), checkIn.error().getCode());
        Outcome payment = new Outcome();
        register(reservation, 100, "EUR", false, payment);
        assertEquals(ZDKErrorType.TIME_OUT_ERROR.getCode(), payment.error().getCode());
        Outcome fetched = new Outcome();
        standIn.manager.fetchUpdatedReservation(RESERVATION, fetched.as(DortanexManager.OnFetchReservationListener.class));
        assertEquals(ZDKErrorType.TIME_OUT_ERROR.getCode(), fetched.error().getCode());
    }

    @Test
    public void anUnreachableServerIsAConnectionError() {
        com.dortanex.zdk.Reservation reservation = fetch(CachePolicy.NETWORK_ONLY);
        // Once the server is stopped, both a reservation call and a manager call report
        // CONNECTION_ERROR.
        standIn.server.stop();

        Outcome checkIn = new Outcome();
        reservation.checkIn(new com.dortanex.zdk.Reservation.ReservationParameters(null), checkIn.as(com.dortanex.zdk.Reservation.OnCheckInListener.class));
        assertEquals(ZDKErrorType.CONNECTION_ERROR, checkIn.error());
        Outcome sites = new Outcome();
        standIn.manager.fetchSites(CachePolicy.NETWORK_ONLY, sites.as(DortanexManager.OnFetchSitesListener.class));
        assertEquals(ZDKErrorType.CONNECTION_ERROR, sites.error());
    }
}

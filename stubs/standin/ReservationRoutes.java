package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer.Call;
import standin.StandInServer.Failure;

/**
 * Stand-in server (see StandInServer), routes of the SDK's reservation jobs: reservations and their bundles, claims and shares, the
 * reservation transactions (PUT /v3/reservation/transaction/{id}, then polled GET until done),
 * signatures, tickets, payments (register and make, each started and polled) and the payment
 * provider's page. Lists: reservations, rooms (room_number, product_code, room_state and the
 * reservation_zuid holding it), transactions, payments, signatures, tickets. A site's PMS answers
 * after pms_polls polls, and never while its pms_online is false.
 */
public final class ReservationRoutes {
    /**
     * Fields of an action's request that are not check-in or check-out parameters.
     */
    private static final List<String> ACTION_FIELDS = Arrays.asList("action", "reservation_zuid");

    private ReservationRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "/v3/reservation/{reservation}", call -> SdkRoutes.wrap("reservation", view(call.state(), reservation(call, call.param("reservation")))));
        server.route("GET", "/v3/reservations", ReservationRoutes::myReservations);
        server.route("GET", "/v3/reservations/{reservation}", call -> bundles(call.state(), reservation(call, call.param("reservation"))));
        server.route("PUT", "/v3/reservations/{reservation}", ReservationRoutes::claimOrShare);
        server.route("PUT", "/v3/reservations/{reservation}/signature", ReservationRoutes::signature);
        server.route("GET", "/v3/sites/{site}/reservations/{reservation}/tickets", ReservationRoutes::tickets);
        server.route("PUT", "/v3/reservation/transaction/{transaction}", ReservationRoutes::startTransaction);
        server.route("GET", "/v3/reservation/transaction/{transaction}", ReservationRoutes::transaction);
        server.route("POST", "/v3/payment/register/start", ReservationRoutes::registerPayment);
        server.route("GET", "/v3/payment/register/poll/{payment}", call -> pollPayment(call, "REGISTER_PENDING"));
        server.route("POST", "/v3/payment/make/start", ReservationRoutes::makePayment);
        server.route("GET", "/v3/payment/make/poll/{payment}", call -> pollPayment(call, "PMS_PAYMENT_PENDING"));
        server.route("PUT", "/v3/payment/{payment}", ReservationRoutes::cardToken);
        server.route("GET", "/provider/{payment}", ReservationRoutes::providerPage);
    }

    /**
     * A transaction the PMS refuses: its code (e.g. a ZDKErrorType name) and message.
     */
    private static final class Refusal extends RuntimeException {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static JsonObject reservation(Call call, String zuid) {
        SdkRoutes.session(call);
        JsonObject reservation = call.state().find("reservations", "zuid", zuid);
        if (reservation == null) {
            throw new Failure(404, "Unknown reservation " + zuid);
        }
        return reservation;
    }

    /**
     * The reservation as the client reads it: its main offer in full, without the share tokens.
     */
    private static JsonObject view(State state, JsonObject reservation) {
        JsonObject view = reservation.deepCopy();
        view.remove("share_tokens");
        view.add("main_offer", state.find("offers", "zuid", State.text(reservation, "main_offer_zuid")));
        return view;
    }

    private static JsonObject bundles(State state, JsonObject... reservations) {
        JsonArray bundles = new JsonArray();
        for (JsonObject reservation : reservations) {
            JsonObject bundle = new JsonObject();
            JsonObject view = view(state, reservation);
            bundle.add("reservation", view);
            bundle.add("main_offer", view.get("main_offer"));
            JsonArray linked = new JsonArray();
            JsonElement mainOffer = view.get("main_offer");
            if (mainOffer != null && mainOffer.isJsonObject() && mainOffer.getAsJsonObject().has("linked_offers")) {
                for (JsonElement zuid : mainOffer.getAsJsonObject().getAsJsonArray("linked_offers")) {
                    linked.add(state.find("offers", "zuid", zuid.getAsString()));
                }
            }
            bundle.add("linked_offers", linked);
            bundle.add("site", state.find("sites", "site_zuid", State.text(reservation, "site_zuid")));
            bundles.add(bundle);
        }
        return SdkRoutes.wrap("reservations_with_offers", bundles);
    }

    /**
     * The reservations the asking account has claimed.
     */
    private static JsonElement myReservations(Call call) {
        String account = State.text(SdkRoutes.session(call), "account_zuid");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement reservation : call.state().list("reservations")) {
            if (claimIndex(reservation.getAsJsonObject(), account) >= 0) {
                mine.add(reservation.getAsJsonObject());
            }
        }
        return bundles(call.state(), mine.toArray(new JsonObject[0]));
    }

    private static int claimIndex(JsonObject reservation, String account) {
        JsonArray claims = reservation.has("accounts_and_states") ? reservation.getAsJsonArray("accounts_and_states") : new JsonArray();
        for (int i = 0; i < claims.size(); i++) {
            if (account.equals(State.text(claims.get(i).getAsJsonObject(), "account_zuid"))) {
                return i;
            }
        }
        return -1;
    }

    private static void claim(JsonObject reservation, String account) {
        if (claimIndex(reservation, account) < 0) {
            if (!reservation.has("accounts_and_states")) {
                reservation.add("accounts_and_states", new JsonArray());
            }
            JsonObject claim = new JsonObject();
            claim.addProperty("account_zuid", account);
            claim.addProperty("claim_state", 1);
            reservation.getAsJsonArray("accounts_and_states").add(claim);
        }
    }

    /**
     * Claim or unclaim for the asking account, or share: the share token (e.g. the guest's e-mail)
     * is kept, and a later "share" transaction with it claims the reservation.
     */
    private static JsonElement claimOrShare(Call call) {
        JsonObject reservation = reservation(call, call.param("reservation"));
        String account = State.text(SdkRoutes.session(call), "account_zuid");
        switch (SdkRoutes.required(call.body(), "action")) {
            case "claim":
                claim(reservation, account);
                break;
            case "unclaim":
                if (claimIndex(reservation, account) >= 0) {
                    reservation.getAsJsonArray("accounts_and_states").remove(claimIndex(reservation, account));
                }
                break;
            case "share":
                if (!reservation.has("share_tokens")) {
                    reservation.add("share_tokens", new JsonArray());
                }
                reservation.getAsJsonArray("share_tokens").add(SdkRoutes.required(call.body(), "share_token"));
                break;
            default:
                throw new Failure(400, "Unknown action " + State.text(call.body(), "action"));
        }
        return new JsonObject();
    }

    /**
     * Keeps a signature that is a PNG image, with the size its header gives.
     */
    private static JsonElement signature(Call call) {
        JsonObject reservation = reservation(call, call.param("reservation"));
        byte[] png = Base64.getMimeDecoder().decode(SdkRoutes.required(call.body(), "signature"));
        byte[] magic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        if (png.length < 24 || !ByteBuffer.wrap(png, 0, 8).equals(ByteBuffer.wrap(magic))) {
            throw new Failure(400, "The signature is not a PNG image");
        }
        JsonObject signature = new JsonObject();
        signature.addProperty("reservation_zuid", State.text(reservation, "zuid"));
        signature.addProperty("width", ByteBuffer.wrap(png).getInt(16));
        signature.addProperty("height", ByteBuffer.wrap(png).getInt(20));
        signature.addProperty("bytes", png.length);
        signature.addProperty("signed_at", SdkRoutes.now());
        call.state().list("signatures").add(signature);
        return new JsonObject();
    }

    private static JsonElement tickets(Call call) {
        JsonObject reservation = reservation(call, call.param("reservation"));
        if (!call.param("site").equals(State.text(reservation, "site_zuid"))) {
            throw new Failure(404, "The reservation is not at site " + call.param("site"));
        }
        JsonArray tickets = new JsonArray();
        for (JsonElement ticket : call.state().list("tickets")) {
            if (call.param("reservation").equals(State.text(ticket.getAsJsonObject(), "reservation_zuid"))) {
                tickets.add(ticket);
            }
        }
        return SdkRoutes.wrap("tickets", tickets);
    }

    /**
     * Remembers the transaction's request and asker; the action runs when the PMS answers.
     */
    private static JsonElement startTransaction(Call call) {
        JsonObject session = SdkRoutes.session(call);
        if (call.state().find("transactions", "transaction_id", call.param("transaction")) != null) {
            throw new Failure(409, "Transaction " + call.param("transaction") + " exists");
        }
        SdkRoutes.required(call.body(), "action");
        JsonObject transaction = new JsonObject();
        transaction.addProperty("transaction_id", call.param("transaction"));
        transaction.addProperty("account_zuid", State.text(session, "account_zuid"));
        transaction.add("request", call.body());
        transaction.addProperty("polls", 0);
        call.state().list("transactions").add(transaction);
        return new JsonObject();
    }

    /**
     * Not done until the reservation's PMS answers; then the action runs once and its answer is
     * kept for later polls.
     */
    private static JsonElement transaction(Call call) {
        JsonObject customer = SiteRoutes.customer(call);
        JsonObject transaction = call.state().find("transactions", "transaction_id", call.param("transaction"));
        if (transaction == null) {
            throw new Failure(404, "Unknown transaction " + call.param("transaction"));
        }
        if (transaction.has("answer")) {
            return transaction.get("answer");
        }
        JsonObject request = transaction.getAsJsonObject("request");
        JsonObject reservation = call.state().find("reservations", "zuid", State.text(request, "reservation_zuid"));
        JsonObject answer = new JsonObject();
        if (!pmsAnswers(call.state(), reservation, transaction)) {
            answer.add("info", info(false, true, null, null));
            return answer;
        }
        try {
            answer = perform(call.state(), State.text(request, "action"), request, reservation, State.text(transaction, "account_zuid"), customer);
            answer.add("info", info(true, true, null, null));
        } catch (Refusal refusal) {
            answer.add("info", info(true, false, refusal.code, refusal.getMessage()));
        }
        transaction.add("answer", answer);
        return answer;
    }

    /**
     * Counts this poll of the record; true once the PMS of the reservation's site has answered.
     */
    private static boolean pmsAnswers(State state, JsonObject reservation, JsonObject polled) {
        int polls = polled.get("polls").getAsInt() + 1;
        polled.addProperty("polls", polls);
        JsonObject site = reservation == null ? null : state.find("sites", "site_zuid", State.text(reservation, "site_zuid"));
        return site == null || site.get("pms_online").getAsBoolean() && polls >= site.get("pms_polls").getAsInt();
    }

    private static JsonObject info(boolean done, boolean success, String code, String message) {
        JsonObject info = new JsonObject();
        info.addProperty("done", done);
        info.addProperty("success", success);
        info.addProperty("code", code);
        info.addProperty("message", message);
        return info;
    }

    private static JsonObject perform(State state, String action, JsonObject request, JsonObject reservation, String account, JsonObject customer) {
        JsonObject answer = new JsonObject();
        JsonArray reservations = new JsonArray();
        answer.add("reservations", reservations);
        if ("find".equals(action)) {
            for (JsonElement candidate : state.list("reservations")) {
                JsonObject site = state.find("sites", "site_zuid", State.text(candidate.getAsJsonObject(), "site_zuid"));
                if (SiteRoutes.ofCustomer(site, customer) && matches(candidate.getAsJsonObject(), request)) {
                    reservations.add(view(state, candidate.getAsJsonObject()));
                }
            }
            return answer;
        }
        if (reservation == null) {
            throw new Refusal("RESERVATION_NOT_FOUND", "No reservation " + State.text(request, "reservation_zuid"));
        }
        String reservationState = State.text(reservation, "state");
        switch (action) {
            case "fetch":
            case "get_folio":
                break;
            case "checkin":
                if ("CHECKED_IN".equals(reservationState) || "INHOUSE".equals(reservationState) || "CHECKED_OUT".equals(reservationState)) {
                    throw new Refusal("INVALID_STATE", "Cannot check in a reservation that is " + reservationState);
                }
                setState(reservation, "CHECKED_IN", request);
                break;
            case "checkout":
                if (!"CHECKED_IN".equals(reservationState) && !"INHOUSE".equals(reservationState)) {
                    throw new Refusal("INVALID_STATE", "Cannot check out a reservation that is " + reservationState);
                }
                setState(reservation, "CHECKED_OUT", request);
                release(state, reservation);
                break;
            case "update_profiles":
                updateGuest(reservation.getAsJsonObject("guest"), request.getAsJsonObject("primary_guest"));
                JsonArray additional = request.has("additional_guests") ? request.getAsJsonArray("additional_guests") : new JsonArray();
                for (int i = 0; i < additional.size() && i < reservation.getAsJsonArray("additional_guests").size(); i++) {
                    updateGuest(reservation.getAsJsonArray("additional_guests").get(i).getAsJsonObject(), additional.get(i).getAsJsonObject());
                }
                break;
            case "share":
                JsonArray tokens = reservation.has("share_tokens") ? reservation.getAsJsonArray("share_tokens") : new JsonArray();
                if (!tokens.contains(request.get("share_token"))) {
                    throw new Refusal("INVALID_SHARE_TOKEN", "The reservation was not shared with this token");
                }
                claim(reservation, account);
                break;
            case "assign_room":
                JsonObject room = room(state, reservation, State.text(request, "room_number"));
                if (room == null || room.has("reservation_zuid") && !State.text(reservation, "zuid").equals(State.text(room, "reservation_zuid"))) {
                    throw new Refusal("ROOM_NOT_AVAILABLE", "Room " + State.text(request, "room_number") + " is not available");
                }
                release(state, reservation);
                room.addProperty("reservation_zuid", State.text(reservation, "zuid"));
                reservation.addProperty("preferred_room_number", State.text(room, "room_number"));
                break;
            case "unassign_room":
                release(state, reservation);
                reservation.remove("preferred_room_number");
                break;
            case "fetch_available_rooms":
                JsonArray rooms = new JsonArray();
                for (JsonElement element : state.list("rooms")) {
                    JsonObject free = element.getAsJsonObject();
                    if (State.text(reservation, "site_zuid").equals(State.text(free, "site_zuid")) && !free.has("reservation_zuid")
                            && (State.text(request, "preferred_product_code") == null || State.text(request, "preferred_product_code").equals(State.text(free, "product_code")))) {
                        rooms.add(free);
                    }
                }
                answer.add("rooms", rooms);
                break;
            case "fetch_room_state":
                JsonObject assigned = room(state, reservation, State.text(request, "room_number"));
                if (assigned == null) {
                    throw new Refusal("ROOM_NOT_FOUND", "No room " + State.text(request, "room_number"));
                }
                answer.add("room_state", assigned.get("room_state"));
                break;
            default:
                throw new Refusal("UNKNOWN_ACTION", "Unknown action " + action);
        }
        reservations.add(view(state, reservation));
        return answer;
    }

    /**
     * Every field of the find request must match: names against the guest's first and last name,
     * references against the reservation's, dates by day.
     */
    private static boolean matches(JsonObject reservation, JsonObject request) {
        JsonObject guest = reservation.getAsJsonObject("guest").getAsJsonObject("properties");
        JsonObject references = reservation.getAsJsonObject("references");
        for (Map.Entry<String, JsonElement> field : request.entrySet()) {
            String wanted = field.getValue().getAsString();
            String have;
            switch (field.getKey()) {
                case "action":
                    continue;
                case "first_name":
                    have = State.text(guest, "firstname1");
                    break;
                case "last_name":
                    have = State.text(guest, "lastname1");
                    break;
                case "external_reference":
                    have = State.text(references, "external");
                    break;
                case "internal_reference":
                    have = State.text(references, "internal");
                    break;
                case "checkin_at":
                case "checkout_at":
                    have = State.text(reservation, field.getKey());
                    have = have == null ? null : have.substring(0, 10);
                    wanted = wanted.substring(0, 10);
                    break;
                default:
                    have = State.text(reservation, field.getKey());
            }
            if (have == null || !have.toLowerCase(Locale.ROOT).equals(wanted.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The new state; the request's other fields (check-in or check-out parameters) join the
     * reservation's properties.
     */
    private static void setState(JsonObject reservation, String newState, JsonObject request) {
        reservation.addProperty("state", newState);
        reservation.addProperty("updated_at", SdkRoutes.now());
        for (Map.Entry<String, JsonElement> field : request.entrySet()) {
            if (!ACTION_FIELDS.contains(field.getKey())) {
                reservation.getAsJsonObject("properties").add(field.getKey(), field.getValue());
            }
        }
    }

    private static void updateGuest(JsonObject guest, JsonObject update) {
        for (String field : new String[]{"name", "primary_reference", "properties"}) {
            if (update.has(field)) {
                guest.add(field, update.get(field));
            }
        }
    }

    private static JsonObject room(State state, JsonObject reservation, String number) {
        for (JsonElement element : state.list("rooms")) {
            JsonObject room = element.getAsJsonObject();
            if (State.text(reservation, "site_zuid").equals(State.text(room, "site_zuid")) && number != null && number.equals(State.text(room, "room_number"))) {
                return room;
            }
        }
        return null;
    }

    private static void release(State state, JsonObject reservation) {
        for (JsonElement room : state.list("rooms")) {
            if (State.text(reservation, "zuid").equals(State.text(room.getAsJsonObject(), "reservation_zuid"))) {
                room.getAsJsonObject().remove("reservation_zuid");
            }
        }
    }

    /**
     * A payment of the windows' sum; the provider page that verifies it is on this server.
     */
    private static JsonElement registerPayment(Call call) {
        JsonObject reservation = reservation(call, SdkRoutes.required(call.body(), "reservation_zuid"));
        long total = 0;
        for (JsonElement window : call.body().has("payment_windows") ? call.body().getAsJsonArray("payment_windows") : new JsonArray()) {
            total += window.getAsJsonObject().get("sum").getAsLong();
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("zuid", State.newZuid());
        payment.addProperty("reservation_zuid", State.text(reservation, "zuid"));
        payment.addProperty("site_zuid", State.text(reservation, "site_zuid"));
        payment.addProperty("payment_state", "REGISTER_PENDING");
        payment.addProperty("payment_operation", State.text(call.body(), "payment_operation"));
        payment.add("deposit", call.body().get("deposit"));
        payment.addProperty("total", total);
        payment.addProperty("iso_currency_code", State.text(call.body(), "iso_currency_code"));
        payment.addProperty("payment_provider_verification_url", "http://" + call.header("Host") + "/provider/" + State.text(payment, "zuid"));
        payment.addProperty("created_at", SdkRoutes.now());
        payment.addProperty("polls", 0);
        call.state().list("payments").add(payment);
        return paymentAnswer(payment, "ONGOING");
    }

    private static JsonObject payment(Call call, String zuid) {
        SdkRoutes.session(call);
        JsonObject payment = call.state().find("payments", "zuid", zuid);
        if (payment == null) {
            throw new Failure(404, "Unknown payment " + zuid);
        }
        return payment;
    }

    private static JsonElement makePayment(Call call) {
        JsonObject payment = payment(call, SdkRoutes.required(call.body(), "payment_zuid"));
        if (!"REGISTER_SUCCEEDED".equals(State.text(payment, "payment_state"))) {
            throw new Failure(409, "The payment is " + State.text(payment, "payment_state"));
        }
        payment.addProperty("payment_state", "PMS_PAYMENT_PENDING");
        payment.addProperty("polls", 0);
        return paymentAnswer(payment, "ONGOING");
    }

    /**
     * Ongoing while the payment waits in this state for the PMS; then registering succeeds for a
     * positive sum in the folio's currency, and making a payment adds it to the folio.
     */
    private static JsonElement pollPayment(Call call, String pending) {
        JsonObject payment = payment(call, call.param("payment"));
        if (!pending.equals(State.text(payment, "payment_state"))) {
            return paymentAnswer(payment, "DONE");
        }
        JsonObject reservation = call.state().find("reservations", "zuid", State.text(payment, "reservation_zuid"));
        if (!pmsAnswers(call.state(), reservation, payment)) {
            return paymentAnswer(payment, "ONGOING");
        }
        JsonObject folio = reservation.getAsJsonObject("folio");
        long total = payment.get("total").getAsLong();
        if (pending.equals("REGISTER_PENDING")) {
            boolean valid = total > 0 && State.text(folio, "iso_currency_code").equals(State.text(payment, "iso_currency_code"));
            payment.addProperty("payment_state", valid ? "REGISTER_SUCCEEDED" : "REGISTER_FAILED");
        } else {
            String sum = payment.get("deposit").getAsBoolean() ? "deposit_amount" : "paid_total";
            folio.addProperty(sum, folio.get(sum).getAsLong() + total);
            payment.addProperty("payment_state", "PMS_PAYMENT_COMPLETE");
        }
        payment.addProperty("updated_at", SdkRoutes.now());
        return paymentAnswer(payment, "DONE");
    }

    private static JsonObject paymentAnswer(JsonObject payment, String operationStatus) {
        JsonObject answer = SdkRoutes.wrap("payment", payment);
        answer.addProperty("operation_status", operationStatus);
        return answer;
    }

    /**
     * Keeps the card token that the provider's page gave for this payment.
     */
    private static JsonElement cardToken(Call call) {
        JsonObject payment = payment(call, call.param("payment"));
        if (!payment.has("provider_token") || !payment.get("provider_token").equals(call.body().get("token"))) {
            throw new Failure(400, "Unknown card token");
        }
        payment.addProperty("card_token", State.text(payment, "provider_token"));
        return new JsonObject();
    }

    /**
     * The payment provider's page (plain HTML): accepting leads to /accept/paycard/{card token} on
     * this host, declining to /cancel.
     */
    private static JsonElement providerPage(Call call) {
        JsonObject payment = call.state().find("payments", "zuid", call.param("payment"));
        if (payment == null) {
            throw new Failure(404, "Unknown payment " + call.param("payment"));
        }
        if (!payment.has("provider_token")) {
            payment.addProperty("provider_token", State.newZuid());
        }
        String root = "http://" + call.header("Host");
        return new JsonPrimitive(String.format(Locale.US, "<html><body><p>Pay %.2f %s</p>"
                        + "<a id=\"accept\" href=\"%s/accept/paycard/%s\">Pay</a> <a id=\"cancel\" href=\"%s/cancel\">Cancel</a></body></html>",
                payment.get("total").getAsLong() / 100.0, State.text(payment, "iso_currency_code"),
                root, State.text(payment, "provider_token"), root));
    }
}

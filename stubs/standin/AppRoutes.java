package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import standin.StandInServer.Call;

/**
 * Stand-in for the hotel app's back end (tokens, property config, reservations, keys, joiners, card
 * images). Lists: app_properties (tenant, propertyId, clientId, contextId, ui overrides,
 * permissions), app_constants (the shared uiConstants and backendConstants), app_reservations (by
 * confirmationId), app_guests (a guId of a reservation, owner or joiner, with the guest's key),
 * app_tokens, app_blob_tokens, app_transactions, app_id_proofs (each validateUser request). Failures answer {"errorMsgKey": key} (a key of the config), as the app expects.
 * createKey makes the key at the SDK's server (SdkRoutes) for the asking device and the room's door.
 */
public final class AppRoutes {
    private static final int KEY_DORTANEX_V2 = 5;
    private static final int KEY_ACTIVE = 2;
    private static final String DIGITALKEY = "/wbe-digitalkey-service/tenants/{tenant}/context/{property}";
    private static final String SUBSCRIPTION = "/wbe-subscription-service/tenants/{tenant}";

    private AppRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "/wbe-admin-service/generatetoken/tenants/{tenant}/propertyId/{property}/appName/cico", AppRoutes::token);
        server.route("GET", "/wbe-admin-service/generateAzureBlobStorageSAS", AppRoutes::blobToken);
        server.route("GET", "/wbe-property-service/property/tenants/{tenant}/propertyId/{property}/appName/digitalkey", AppRoutes::config);
        server.route("GET", DIGITALKEY + "/getReservationDetails", AppRoutes::reservation);
        server.route("PUT", DIGITALKEY + "/validateUser", AppRoutes::validateUser);
        server.route("POST", "/wbe-digitalkey-service/tenants/{tenant}/storeTransactions", AppRoutes::storeTransaction);
        server.route("POST", SUBSCRIPTION + "/context/{property}/createKey", AppRoutes::createKey);
        server.route("POST", SUBSCRIPTION + "/propertyId/{property}/reservation", AppRoutes::updateReservation);
        server.route("POST", SUBSCRIPTION + "/context/{property}/generateGuId", AppRoutes::generateGuId);
        server.context("/images/", exchange -> image(server.state(), exchange));
    }

    private static JsonElement token(Call call) {
        if (property(call) == null) {
            return error("errormsginvalidproperty");
        }
        JsonObject token = new JsonObject();
        token.addProperty("token", State.newZuid());
        token.addProperty("propertyId", call.param("property"));
        call.state().list("app_tokens").add(token);
        return token;
    }

    /**
     * A query string that opens the card images for ten minutes.
     */
    private static JsonElement blobToken(Call call) {
        JsonObject blob = new JsonObject();
        blob.addProperty("sig", State.newZuid());
        blob.addProperty("expires", System.currentTimeMillis() + 600_000);
        call.state().list("app_blob_tokens").add(blob);
        return answer("token", "sv=2020-08-04&se=" + blob.get("expires") + "&sig=" + State.text(blob, "sig"));
    }

    /**
     * The property's config for a token it issued: credentials, the merged constants (the
     * property's ui overrides win), the card image URLs and the feature permissions.
     */
    private static JsonElement config(Call call) {
        JsonObject property = property(call);
        JsonObject token = call.state().find("app_tokens", "token", call.header("token"));
        if (property == null || token == null || !call.param("property").equals(State.text(token, "propertyId"))) {
            return error("errormsginvalidtoken");
        }
        JsonObject constants = call.state().list("app_constants").get(0).getAsJsonObject().deepCopy();
        for (String name : property.getAsJsonObject("ui").keySet()) {
            constants.getAsJsonObject("uiConstants").add(name, property.getAsJsonObject("ui").get(name));
        }
        String images = "http://" + call.header("Host") + "/images/" + call.param("property") + "/";
        JsonObject urls = answer("URL_CARD_IMAGE", images + "card");
        urls.addProperty("URL_CARD_DETAIL_IMAGE", images + "detail");
        JsonObject config = answer("ClientId", State.text(property, "clientId"));
        config.addProperty("Success", true);
        config.addProperty("Nonce", State.newZuid());
        config.addProperty("ApiUserName", "app-" + call.param("tenant") + "-" + call.param("property"));
        config.addProperty("ContextId", State.text(property, "contextId"));
        config.add("rGuestMessages", wrap("digitalKeyMsg", constants));
        config.add("UrlMap", urls);
        config.add("permissions", wrap("digitalKeyPermissions", property.get("permissions")));
        return config;
    }

    /**
     * The guest's reservation, for a device the SDK's server knows (errormsgdeviceid for another
     * deviceId header); with check-in data (names and a confirmation number or departure date, "NA"
     * when not given) only when they match it.
     */
    private static JsonElement reservation(Call call) {
        JsonObject guest = guest(call, first(call, "guId"));
        if (guest == null) {
            return error("errormsginvalidguid");
        }
        if (call.header("deviceId") != null && !knownDevice(call.state(), call.header("deviceId"))) {
            return error("errormsgdeviceid");
        }
        JsonObject reservation = reservationOf(call, guest);
        if (!call.query("lastName").isEmpty() && !(same(call, "firstName", reservation) && same(call, "lastName", reservation)
                && ("NA".equals(first(call, "confirmationId")) || first(call, "confirmationId").equals(State.text(reservation, "confirmationId")))
                && ("NA".equals(first(call, "departureDate")) || first(call, "departureDate").equals(State.text(reservation, "departureDate"))))) {
            return error("INFO_ReservationNotFound");
        }
        JsonObject details = new JsonObject();
        for (String field : new String[]{"firstName", "lastName", "arrivalDate", "departureDate"}) {
            details.add(field, reservation.get(field));
        }
        String room = State.text(reservation, "roomNo");
        JsonObject roomDetails = answer("roomNo", room);
        JsonArray rooms = new JsonArray();
        if (!room.isEmpty()) {
            rooms.add(room);
        }
        roomDetails.add("roomList", rooms);
        JsonObject answer = wrap("reservationDetails", details);
        answer.add("roomDetails", roomDetails);
        answer.add("keyZuid", guest.get("keyZuid"));
        answer.add("isCheckedOut", reservation.get("isCheckedOut"));
        answer.add("isVerified", reservation.get("isVerified"));
        if (reservation.getAsJsonArray("joinerDetails").size() > 0) {
            answer.add("joinerDetails", reservation.get("joinerDetails"));
        }
        return answer;
    }

    /**
     * Verifies the guest when the pictures are there and the names are the reservation's: for an ID
     * those its barcode (sent as backImage) gives, for a passport those sent.
     */
    private static JsonElement validateUser(Call call) {
        JsonObject guest = guest(call, first(call, "guId"));
        if (guest == null) {
            return error("errormsginvalidguid");
        }
        JsonObject reservation = reservationOf(call, guest);
        JsonObject body = call.body();
        call.state().list("app_id_proofs").add(body);
        String barcode = State.text(body, "backImage");
        boolean valid = State.text(reservation, "firstName").equalsIgnoreCase(barcode == null ? State.text(body, "firstName") : aamva(barcode, "DAC"))
                && State.text(reservation, "lastName").equalsIgnoreCase(barcode == null ? State.text(body, "lastName") : aamva(barcode, "DCS"))
                && State.text(body, "frontImage") != null && !State.text(body, "frontImage").isEmpty()
                && State.text(body, "selfie") != null && !State.text(body, "selfie").isEmpty();
        reservation.addProperty("isVerified", valid || reservation.get("isVerified").getAsBoolean());
        JsonObject answer = answer(valid ? "successMsgKey" : "errorMsgKey", valid ? "INFO_VerificationSuccess" : "INFO_VerificationFailed");
        answer.addProperty("success", valid);
        return answer;
    }

    /**
     * The value of an AAMVA element (DCS family name, DAC first name): the rest of its line.
     */
    private static String aamva(String barcode, String element) {
        for (String line : barcode.split("[\r\n]+")) {
            if (line.trim().startsWith(element)) {
                return line.trim().substring(element.length()).trim();
            }
        }
        return null;
    }

    private static JsonElement storeTransaction(Call call) {
        if (guest(call, State.text(call.body(), "guId")) == null) {
            return error("errormsginvalidguid");
        }
        call.state().list("app_transactions").add(call.body());
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    /**
     * Gives the asking device a key to the door of the reservation's room, at the SDK's server.
     */
    private static JsonElement createKey(Call call) {
        JsonObject guest = guest(call, first(call, "guId"));
        if (guest == null) {
            return error("errormsginvalidguid");
        }
        JsonObject reservation = reservationOf(call, guest);
        String device = State.text(call.body(), "device_zuid");
        JsonObject door = null;
        for (JsonElement element : call.state().list("doors")) {
            if (State.text(element.getAsJsonObject(), "title").equals("Room " + State.text(reservation, "roomNo"))) {
                door = element.getAsJsonObject();
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        if (reservation.get("isCheckedOut").getAsBoolean()) {
            answer.addProperty("errorMsgKey", "INFO_CheckedOutReservation");
        } else if (door == null) {
            answer.addProperty("errorMsgKey", "INFO_RoomNotReady");
        } else if (!knownDevice(call.state(), device)) {
            answer.addProperty("errorMsgKey", "errormsgdeviceid");
        } else {
            JsonObject key = SdkRoutes.createKey(call.state(), device, State.text(call.body(), "site_zuid"),
                    KEY_DORTANEX_V2, KEY_ACTIVE, State.text(door, "door_zuid"));
            guest.add("keyZuid", key.get("key_zuid"));
            answer.addProperty("success", true);
            answer.addProperty("successMsgKey", "INFO_KeyCreated");
            answer.add("key_zuid", key.get("key_zuid"));
        }
        return answer;
    }

    /**
     * Adds the joiner names sent to the guest's reservation.
     */
    private static JsonElement updateReservation(Call call) {
        JsonObject guest = guest(call, State.text(call.body(), "guId"));
        if (guest == null) {
            return error("errormsginvalidguid");
        }
        JsonArray joiners = reservationOf(call, guest).getAsJsonArray("joinerDetails");
        if (call.body().has("joinerDetails")) {
            for (JsonElement joiner : call.body().getAsJsonArray("joinerDetails")) {
                if (!joiners.contains(joiner)) {
                    joiners.add(joiner);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    /**
     * A new guest id for a joiner of the owner's reservation, in a reservation link for the app.
     */
    private static JsonElement generateGuId(Call call) {
        JsonObject owner = guest(call, first(call, "guId"));
        if (owner == null || "yes".equals(State.text(owner, "isJoiner"))) {
            return error("errormsginvalidguid");
        }
        JsonObject joiner = answer("guId", State.newZuid());
        joiner.add("confirmationId", owner.get("confirmationId"));
        joiner.addProperty("isJoiner", "yes");
        joiner.addProperty("keyZuid", "");
        call.state().list("app_guests").add(joiner);
        String link = "digitalkey://reservation?guId=" + State.text(joiner, "guId") + "&domain=" + encode("http://" + call.header("Host"))
                + "&tenant=" + encode(call.param("tenant")) + "&propertyId=" + encode(call.param("property"))
                + "&isJoiner=yes&source=app&firstName=" + encode(first(call, "firstName")) + "&lastName=" + encode(first(call, "lastName"));
        JsonObject answer = answer("shortLink", link);
        answer.addProperty("success", true);
        return answer;
    }

    /**
     * GET /images/{property}/card|detail?...&sig=: a picture in the property's theme colour (the
     * detail picture darker), for a blob token that has not expired.
     */
    private static void image(State state, HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        byte[] body = new byte[0];
        int status = 403;
        synchronized (state) {
            JsonObject blob = state.find("app_blob_tokens", "sig", query.substring(query.indexOf("sig=") + 4));
            JsonObject property = path.length == 4 ? state.find("app_properties", "propertyId", path[2]) : null;
            if (blob != null && blob.get("expires").getAsLong() > System.currentTimeMillis() && property != null) {
                Color color = Color.decode("#" + State.text(property.getAsJsonObject("ui"), "COLOR_AppThemeBg"));
                BufferedImage picture = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = picture.getGraphics();
                graphics.setColor("detail".equals(path[3]) ? color.darker() : color);
                graphics.fillRect(0, 0, 320, 200);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(picture, "png", png);
                body = png.toByteArray();
                status = 200;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "image/png" : "text/plain");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject property(Call call) {
        JsonObject property = call.state().find("app_properties", "propertyId", call.param("property"));
        return property != null && call.param("tenant").equals(State.text(property, "tenant")) ? property : null;
    }

    private static JsonObject guest(Call call, String guId) {
        return call.state().find("app_guests", "guId", guId);
    }

    private static JsonObject reservationOf(Call call, JsonObject guest) {
        return call.state().find("app_reservations", "confirmationId", State.text(guest, "confirmationId"));
    }

    private static boolean knownDevice(State state, String deviceZuid) {
        for (JsonElement account : state.list("accounts")) {
            for (JsonElement device : account.getAsJsonObject().getAsJsonArray("devices")) {
                if (String.valueOf(deviceZuid).equals(State.text(device.getAsJsonObject(), "device_zuid"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean same(Call call, String field, JsonObject reservation) {
        return first(call, field).trim().equalsIgnoreCase(State.text(reservation, field));
    }

    private static String first(Call call, String name) {
        return call.query(name).isEmpty() ? null : call.query(name).get(0);
    }

    private static String encode(String text) {
        return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8);
    }

    private static JsonObject error(String key) {
        return answer("errorMsgKey", key);
    }

    private static JsonObject answer(String name, String value) {
        JsonObject answer = new JsonObject();
        answer.addProperty(name, value);
        return answer;
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject wrapper = new JsonObject();
        wrapper.add(name, value);
        return wrapper;
    }
}

package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.StandInServer.Call;
import standin.StandInServer.Failure;

/**
 * Stand-in server (see StandInServer), routes of the SDK's site jobs: the sites and customer of the asking app's brand (its Z-Branding
 * header), one site, offers and doors. Lists: customers (with their brand), sites, offers (each
 * of a customer and a site), doors.
 */
public final class SiteRoutes {
    private SiteRoutes() {
    }

    static void register(StandInServer server) {
        server.route("GET", "/v3/sites", SiteRoutes::sites);
        server.route("GET", "/v3/sites/{site}", call -> SdkRoutes.wrap("site", site(call)));
        server.route("GET", "/v3/sites/{site}/offers", call -> offers(call, site(call), null));
        server.route("GET", "/v3/reservations/{reservation}/offers", SiteRoutes::reservationOffers);
        server.route("GET", "/v3/offers", SiteRoutes::customerOffers);
        server.route("GET", "/v3/doors/{door}", SiteRoutes::door);
    }

    /**
     * The site (or offer) belongs to the customer of the asking brand.
     */
    static boolean ofCustomer(JsonObject site, JsonObject customer) {
        return site != null && customer != null && State.text(customer, "customer_zuid").equals(State.text(site, "customer_zuid"));
    }

    static JsonObject customer(Call call) {
        SdkRoutes.session(call);
        return call.state().find("customers", "brand", call.header("Z-Branding"));
    }

    private static JsonElement sites(Call call) {
        JsonObject customer = customer(call);
        JsonArray sites = new JsonArray();
        for (JsonElement site : call.state().list("sites")) {
            if (ofCustomer(site.getAsJsonObject(), customer)) {
                sites.add(site);
            }
        }
        JsonObject answer = SdkRoutes.wrap("sites", sites);
        answer.add("customer", customer);
        return answer;
    }

    private static JsonObject site(Call call) {
        JsonObject customer = customer(call);
        JsonObject site = call.state().find("sites", "site_zuid", call.param("site"));
        if (!ofCustomer(site, customer)) {
            throw new Failure(404, "Unknown site " + call.param("site"));
        }
        return site;
    }

    /**
     * The offers of the site (all sites when null) of the given types (all when null).
     */
    private static JsonElement offers(Call call, JsonObject site, List<String> types) {
        JsonArray offers = new JsonArray();
        for (JsonElement element : call.state().list("offers")) {
            JsonObject offer = element.getAsJsonObject();
            if ((site == null || State.text(site, "site_zuid").equals(State.text(offer, "site_zuid")))
                    && (types == null || types.contains(State.text(offer, "type").toLowerCase(Locale.ROOT)))) {
                offers.add(offer);
            }
        }
        return SdkRoutes.wrap("offers", offers);
    }

    /**
     * The offers at the reservation's site, of the types in the query (e.g. type=special,general).
     */
    private static JsonElement reservationOffers(Call call) {
        SdkRoutes.session(call);
        JsonObject reservation = call.state().find("reservations", "zuid", call.param("reservation"));
        if (reservation == null) {
            throw new Failure(404, "Unknown reservation " + call.param("reservation"));
        }
        List<String> types = call.query("type").isEmpty() ? null : Arrays.asList(call.query("type").get(0).split(","));
        return offers(call, call.state().find("sites", "site_zuid", State.text(reservation, "site_zuid")), types);
    }

    /**
     * The offers of the brand's customer; only those named by zuids[] when the query has any.
     */
    private static JsonElement customerOffers(Call call) {
        JsonObject customer = customer(call);
        JsonArray offers = new JsonArray();
        for (JsonElement offer : offers(call, null, null).getAsJsonObject().getAsJsonArray("offers")) {
            String zuid = State.text(offer.getAsJsonObject(), "zuid");
            if (ofCustomer(offer.getAsJsonObject(), customer)
                    && (call.query("zuids[]").isEmpty() || call.query("zuids[]").contains(zuid))) {
                offers.add(offer);
            }
        }
        return SdkRoutes.wrap("offers", offers);
    }

    private static JsonElement door(Call call) {
        SdkRoutes.session(call);
        JsonObject door = call.state().find("doors", "door_zuid", call.param("door"));
        if (door == null) {
            throw new Failure(404, "Unknown door " + call.param("door"));
        }
        JsonObject commonInfo = SdkRoutes.wrap("name", door.get("title"));
        JsonObject answer = new JsonObject();
        answer.addProperty("door_zuid", State.text(door, "door_zuid"));
        answer.addProperty("site_zuid", State.text(door, "site_zuid"));
        answer.add("door_details", SdkRoutes.wrap("common_info", commonInfo));
        return SdkRoutes.wrap("door", answer);
    }
}

package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Objects;

import standin.StandInServer.Call;
import standin.StandInServer.Failure;

/**
 * Routes of the SDK's account jobs beside creation and login: the identity lookup, logout, the
 * password change, phone verification (the code goes to the sms list, this stand-in's outbox) and
 * the device update (push token). Lists: accounts and sessions (SdkRoutes), identity_challenges,
 * sms.
 */
public final class AccountRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountRoutes() {
    }

    static void register(StandInServer server) {
        server.route("POST", "/identity/lookup", AccountRoutes::lookup);
        server.route("POST", "/v3/logout", AccountRoutes::logout);
        server.route("PUT", "/v3/accounts/{account}/password", AccountRoutes::changePassword);
        server.route("POST", "/v3/accounts/{account}/identity", AccountRoutes::addIdentity);
        server.route("POST", "/v3/accounts/{account}/identity/{identity}/confirm", AccountRoutes::confirmIdentity);
        server.route("POST", "/v3/accounts/{account}/devices/{device}", AccountRoutes::updateDevice);
    }

    /**
     * The account known by this value: its zuid, name or a confirmed identity; an empty answer
     * when there is none.
     */
    private static JsonElement lookup(Call call) {
        String value = SdkRoutes.required(call.body(), "value");
        JsonObject answer = new JsonObject();
        for (JsonElement element : call.state().list("accounts")) {
            JsonObject account = element.getAsJsonObject();
            JsonObject commonInfo = account.getAsJsonObject("common_info");
            boolean known = value.equals(State.text(account, "account_zuid")) || commonInfo != null && value.equals(State.text(commonInfo, "name"));
            for (JsonElement identity : account.getAsJsonArray("confirmed_identities")) {
                if (value.equals(State.text(identity.getAsJsonObject(), "identity"))) {
                    known = true;
                    answer.addProperty("identity", State.text(identity.getAsJsonObject(), "identityZuid"));
                }
            }
            if (known) {
                answer.addProperty("account", State.text(account, "account_zuid"));
                answer.addProperty("confirmed", String.valueOf(answer.has("identity")));
                return answer;
            }
        }
        return answer;
    }

    /**
     * Ends the sessions of the asking account's device.
     */
    private static JsonElement logout(Call call) {
        JsonObject session = SdkRoutes.session(call);
        if (!Objects.equals(State.text(session, "device_zuid"), State.text(call.body(), "device_zuid"))) {
            throw new Failure(403, "Another device");
        }
        JsonArray sessions = call.state().list("sessions");
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (State.text(session, "device_zuid").equals(State.text(sessions.get(i).getAsJsonObject(), "device_zuid"))) {
                sessions.remove(i);
            }
        }
        return new JsonObject();
    }

    private static JsonObject ownAccount(Call call) {
        if (!call.param("account").equals(State.text(SdkRoutes.session(call), "account_zuid"))) {
            throw new Failure(403, "Another account");
        }
        return call.state().find("accounts", "account_zuid", call.param("account"));
    }

    /**
     * Takes the new password when the old one is the account's; the session gets a new token.
     */
    private static JsonElement changePassword(Call call) {
        JsonObject account = ownAccount(call);
        if (!Objects.equals(State.text(account, "password"), State.text(call.body(), "old_password"))) {
            throw new Failure(403, "Wrong password");
        }
        account.addProperty("password", SdkRoutes.required(call.body(), "new_password"));
        account.addProperty("password_generation", account.get("password_generation").getAsInt() + 1);
        account.addProperty("updated_at", SdkRoutes.now());
        JsonObject session = SdkRoutes.session(call);
        session.addProperty("token", State.newZuid());
        JsonObject answer = new JsonObject();
        answer.addProperty("auth_token", State.text(session, "token"));
        return answer;
    }

    /**
     * A phone identity waiting for its confirmation code, which is sent by SMS.
     */
    private static JsonElement addIdentity(Call call) {
        JsonObject account = ownAccount(call);
        JsonObject challenge = new JsonObject();
        challenge.addProperty("identityZuid", State.newZuid());
        challenge.addProperty("account_zuid", State.text(account, "account_zuid"));
        challenge.addProperty("identity", SdkRoutes.required(call.body(), "identity"));
        challenge.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
        call.state().list("identity_challenges").add(challenge);
        JsonObject sms = new JsonObject();
        sms.addProperty("to", State.text(challenge, "identity"));
        sms.addProperty("text", "Your code: " + State.text(challenge, "code"));
        call.state().list("sms").add(sms);
        return SdkRoutes.wrap("identityZuid", challenge.get("identityZuid"));
    }

    /**
     * The right code confirms the identity; a wrong one is answered with an error.
     */
    private static JsonElement confirmIdentity(Call call) {
        JsonObject account = ownAccount(call);
        JsonObject challenge = call.state().find("identity_challenges", "identityZuid", call.param("identity"));
        if (challenge == null || !call.param("account").equals(State.text(challenge, "account_zuid"))) {
            throw new Failure(404, "Unknown identity " + call.param("identity"));
        }
        JsonObject answer = SdkRoutes.wrap("identityZuid", challenge.get("identityZuid"));
        answer.addProperty("account", State.text(account, "account_zuid"));
        boolean confirmed = State.text(challenge, "code").equals(State.text(call.body(), "proof"));
        answer.addProperty("confirmed", String.valueOf(confirmed));
        if (!confirmed) {
            answer.addProperty("error", "Wrong code");
            return answer;
        }
        JsonObject identity = new JsonObject();
        identity.add("identityZuid", challenge.get("identityZuid"));
        identity.add("identity", challenge.get("identity"));
        account.getAsJsonArray("confirmed_identities").add(identity);
        call.state().list("identity_challenges").remove(challenge);
        return answer;
    }

    private static JsonElement updateDevice(Call call) {
        JsonObject device = SdkRoutes.ownDevice(call);
        device.add("push_reference", call.body().get("push_reference"));
        device.add("sw_version", call.body().get("sw_version"));
        return new JsonObject();
    }
}
